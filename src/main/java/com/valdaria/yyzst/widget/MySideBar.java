/*
 * Vertical index bar that draws a column of labels and maps a finger's height to one of them.
 * onDraw lays out the labels and stores the top and bottom of the label column in start and end.
 * dispatchTouchEvent uses those two values to turn a touch position into a label index, so touch
 * mapping follows the last draw. When the chosen index changes, the view notifies the
 * LetterListener, shows the label in the optional TextView and redraws with that label
 * highlighted. Releasing, cancelling or moving outside the column clears the choice.
 */
package com.valdaria.yyzst.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class MySideBar extends View {

    public static final String LABEL_COLOR_CHOOSE = "#31c5ef";
    public static final String LABEL_BG_COLOR     = "#80808080";
    public static final String LABEL_BG_COLOR_CHOOSE = "#00000000";
    public static final String LABEL_COLOR        = "#ffffff";
    public static final int    PADDING            = 50;
    public static final int    TEXT_SIZE          = 12;
    private String[] label = new String[]{};
    private Paint    paint = new Paint();
    /**
     * -1 means no label is chosen; any other value is an index into label.
     */
    private int      choose = -1;

    private float start;
    private float end;
    private TextView mTextDialog;

    public MySideBar(Context context) {
        super(context);
    }

    public MySideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The new labels are not drawn until something else triggers a redraw.
     */
    public void setLabel(String[] label)
    {
        this.label = label;
    }

    public void setTextView(TextView textView)
    {
        mTextDialog = textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int havePadding = dp2px(PADDING * 2);
        int height      = getHeight() - havePadding;
        int width       = getWidth();
        if (label == null || label.length == 0)
        {
            return;
        }
        // The free height is split evenly and each cell is capped at the view width, so cells are
        // never taller than wide; e.g. density 2, a 1200 by 60 px view and 26 labels give free
        // height 1000, cell 38, column 988, start 106 and end 1094.
        int crossHeight = height / label.length;
        if (crossHeight >= width)
        {
            crossHeight = width;
        }
        float needH = crossHeight * label.length;
        float startX = width / 2;
        float startY = (height - needH) / 2 + dp2px(PADDING);

        start = startY;
        end   = (height + needH) / 2 + dp2px(PADDING);
        for (int i = 0; i < label.length; i++)
        {
            paint.setColor(Color.parseColor(LABEL_COLOR));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            int textSize = dp2px(TEXT_SIZE);
            paint.setTextSize(textSize);
            if (i == choose)
            {
                paint.setColor(Color.parseColor(LABEL_COLOR_CHOOSE));
                paint.setFakeBoldText(true);
            }

            float posX = startX - (paint.measureText(label[i]) / 2);
            // The baseline sits at the bottom of cell i.
            float posY = startY + i * crossHeight + crossHeight;

            canvas.drawText(label[i], posX, posY, paint);
            // reset clears the highlight colour and fake bold, which is why every paint attribute
            // is set again on each pass.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        int action   = event.getAction();
        float posY   = event.getY();
        int oldChoose = choose;
        LetterListener listener = mLetterListener;
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
        {
            if (posY < start || posY > end)
            {
                chooseNone();
            } else
            {
                // The touch's fraction of the column times the label count; e.g. start 106, end
                // 1094, 26 labels and y 600 give 494/988*26 = 13. A touch exactly at end yields
                // 26, which the range check below rejects.
                int index = (int) ((posY - start) / (end - start) * label.length);
                setBackgroundColor(Color.parseColor(LABEL_BG_COLOR));
                if (oldChoose != index && index >= 0 && index < label.length)
                {
                    if (listener != null)
                    {
                        listener.onLetterChanged(label[index]);
                    }

                    if (mTextDialog != null)
                    {
                        mTextDialog.setText(label[index]);
                        mTextDialog.setVisibility(VISIBLE);
                    }

                    choose = index;
                    invalidate();
                }
            }
        } else
        {
            chooseNone();
        }

        // Every event is consumed, so the view keeps receiving the whole gesture.
        return true;
    }


    public int dp2px(int dip) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics()
        );
    }

    public void refreshSelf() {
        chooseNone();
    }

    public void chooseNone() {
        setBackgroundColor(Color.parseColor(LABEL_BG_COLOR_CHOOSE));
        choose = -1;
        invalidate();
        if (mTextDialog != null)
        {
            mTextDialog.setVisibility(INVISIBLE);
        }
    }

    private LetterListener mLetterListener;
    public void setLetterListener(LetterListener letterListener) {
        this.mLetterListener = letterListener;
    }
    public void removeLetterListener() {
        this.mLetterListener = null;
    }
    public interface LetterListener {
        void onLetterChanged(String s);
    }
}
