/*
 * Dialog shown after a feedback submit succeeds. It uses a light no-title theme, a transparent
 * window background and the dlg_feedback layout, and it closes when its close image is tapped.
 */
package com.valdaria.yyzst.activity.feedback;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.valdaria.yyzst.R;

public class FeedBackSucDialoag extends DialogFragment implements View.OnClickListener {
    public ImageView close;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clears the default window background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dlg_feedback, container);

        close = (ImageView) view.findViewById(R.id.fb_close);
        close.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the close image registers this listener, so any call here dismisses the dialog.
        dismiss();
    }
}
