package com.valdaria.yyzst.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaria.yyzst.R;

/**
 * Dialog built from the dg_normal layout, filled in by Builder.
 */
public class DeDailog extends Dialog {
    public DeDailog(Context context) {
        super(context);
    }

    protected DeDailog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public DeDailog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        /**
         * A null field means "not set". For buttons, that hides the button in create().
         */
        private String                           title;
        private String                           message;
        private String                           positiveButtonText;
        private String                           negativeButtonText;
        private View                             contentView;
        private DialogInterface.OnClickListener  positiveButtonClickListener;
        private DialogInterface.OnClickListener  negativeButtonClickListener;
        private Context                          context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         * @return
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         * @return
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence (styled when the resource has markup), kept as its text.
            this.message = context.getText(message).toString();
            return this;
        }

        /**
         * Set the Dialog title from resource
         * @return
         */
        public Builder setTitle(int title) {
            // Same rule as setMessage(int): a styled string resource gives its text.
            this.title = context.getText(title).toString();
            return this;
        }

        /**
         * Set the Dialog title from String
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog. If a message is set, the
         * contentView is not
         * added to the Dialog...
         * @param v
         * @return
         */
        public Builder setContentView(View v) {
            // Used only when no message is set, because the message takes precedence in create().
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         * @param positiveButtonText
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = context.getText(positiveButtonText).toString();
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }
        /**
         * Set the negative button resource and it's listener
         * @param negativeButtonText
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getText(negativeButtonText).toString();
            this.negativeButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }
        /**
         * Each call inflates a new layout and builds a new dialog from the current builder fields.
         * A null title leaves the title view empty.
         */
        public DeDailog create() {
            // instantiate the dialog with the custom Theme
            final DeDailog dialog = new DeDailog(context, R.style.Dialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dg_normal, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            ((TextView)layout.findViewById(R.id.dlg_title_text)).setText(title);
            // set the confirm button
            if (positiveButtonText != null)
            {
                ((Button)layout.findViewById(R.id.dlg_confirm)).setText(positiveButtonText);
                // When there is no listener, the button is still shown, but tapping it does
                // nothing and does not close the dialog.
                if (positiveButtonClickListener != null)
                {
                    ((Button)layout.findViewById(R.id.dlg_confirm)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The dialog is not dismissed here. The listener has to call dismiss()
                            // itself if the dialog should close.
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else
            {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.dlg_confirm).setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null)
            {
                ((Button)layout.findViewById(R.id.dlg_cancel)).setText(negativeButtonText);

                if (negativeButtonClickListener != null)
                {
                    ((Button)layout.findViewById(R.id.dlg_cancel)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // As with the positive button, closing the dialog is left to the
                            // listener.
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else
            {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.dlg_cancel).setVisibility(View.GONE);
            }
            // set the content message
            if (message != null)
            {
                ((TextView)layout.findViewById(R.id.dlg_mess_text)).setText(message);
            } else if (contentView != null)
            {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout)layout.findViewById(R.id.llay_content)).removeAllViews();
                ((LinearLayout)layout.findViewById(R.id.llay_content)).addView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            dialog.setContentView(layout);
            // Touching outside does not close the dialog, but the back key still cancels it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
