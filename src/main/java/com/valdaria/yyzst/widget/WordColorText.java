/*
 * Draws an array of strings in left-to-right rows of equal-width cells and colours each string by
 * its matching flag: 0 gives the normal text colour and any other value gives red. setText
 * replaces the strings and resets every flag to 0, setResultFlag replaces only the flags, and both
 * trigger a redraw.
 */
package com.valdaria.yyzst.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 文字颜色
 */
public class WordColorText extends View {
    public static final String PINYIN_COLOR = "#ff262d3f";
    public static final String TEXT_COLOR   = "#ff262d3f";
    public static final int PINYIN_SIZE     = 14;
    public static final int TEXT_SIZE       = 18;
    public static final int TITLE_MARGIN    = 20;
    public static final int AUTHOR_SPACE    = 10;
    protected String[] text = new String[]{
            "早", "发", "白", "帝", "城"
    };
    protected int[] resultFlag = new int[]{
            0, 0, 0, 0, 0
    };
    private Paint paint = new Paint();
    private Context mContext;

    public WordColorText(Context context) {
        super(context);
        mContext = context;
    }

    public WordColorText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public WordColorText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void setText(String[] textArray)
    {
        text = textArray;
        resultFlag = new int[textArray.length];
        for (int i = 0; i < textArray.length; i++)
        {
            resultFlag[i] = 0;
        }
        this.invalidate();
    }

    /**
     * The flags array must be at least as long as the text array, since onDraw reads one flag per
     * string.
     */
    public void setResultFlag(int[] flags)
    {
        resultFlag = flags;
        this.invalidate();
    }

    private int getTextColor(int resultFlag) {
        if (resultFlag == 0)
        {
            return Color.parseColor(TEXT_COLOR);
        } else
        {
            return Color.RED;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = this.getHeight();
        int width  = this.getWidth();
        int lastNum = 0;
        int line = 1;
        paint.setTypeface(Typeface.DEFAULT);
        paint.setAntiAlias(true);
        int textSize = sp2px(TEXT_SIZE);
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textH          = (fm.bottom - fm.top);
        // Cell width comes from the first string alone plus 5 pixels, so the text array must not
        // be empty, and longer strings can run into the next cell.
        float   w    = paint.measureText(text[0]) + 5;
        // sum is one less than the number of cells that fit; e.g. width 300 and cell width 59 fit
        // 5, so sum is 4.
        int sum      = (int) (width / w); sum--;
        for (int i = 0; i < text.length; i++)
        {
            paint.setColor(getTextColor(resultFlag[i]));
            float posX = getMargin() + lastNum * w;
            // Rows are spaced by the font's full height plus 2 pixels, and posY is the baseline of
            // the current row.
            float posY = line * (2 + textH);
            canvas.drawText(text[i], posX, posY, paint);
            lastNum++;
            // 当前行写满后换到下一行
            if (i >= (sum + 1) * line - 1){
                line++;
                lastNum = 0;
            }
        }

    }

    private int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px
     */
    private int sp2px(float spValue) {
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    private int getMargin() {
        return 0;
    }
}
