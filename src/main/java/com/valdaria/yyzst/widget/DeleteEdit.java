/*
 * EditText with a right-side compound drawable: the search icon while the text is empty, the clear
 * icon once it has text, and no icon while unfocused. A text watcher and the focus listener both
 * call setDrawable to keep the icon in step with the text. onTouchEvent treats a release over the
 * icon area as a tap that empties the field, which fires the watcher and swaps back to the search
 * icon.
 */
package com.valdaria.yyzst.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valdaria.yyzst.R;

/**
 * 带右边删除图标的EditText
 */
public class DeleteEdit extends EditText
        implements View.OnFocusChangeListener {
    private Context  context;
    private Drawable search;
    private Drawable clear;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public DeleteEdit(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DeleteEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public DeleteEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    // 初始化，给内部变量赋默认值
    private void init() {
        search = context.getResources().getDrawable(
                R.drawable.icon_search);
        clear = context.getResources().getDrawable(
                R.drawable.icon_clear);

        // Only afterTextChanged acts, so the icon is checked again after every edit, including
        // setText calls.
        addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setDrawable();
            }
        });
        setOnFocusChangeListener(this);
        setDrawable();
    }

    /**
     * The clear icon comes first and the search icon second; the shown icon is refreshed at once.
     */
    public void setDrawable (Drawable clearD, Drawable searchD) {
        search = searchD;
        clear  = clearD;
        setDrawable();
    }

    // 用于设置图标是search还是clear
    private void setDrawable() {
        if (length() == 0)
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, search,
                    null);
        else
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, clear,
                    null);
    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件
     * 当我们按下的位置 在 EditText的宽度 - 图标到控件右边的间距 - 图标的宽度 和 EditText的宽度 -
     * 图标到控件右边的间距之间，并且竖直方向在图标的范围内时，我们就算点击了图标
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clear != null)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_UP:
                    boolean isInnerWidth;
                    int x = (int) event.getX();
                    // getTotalPaddingRight includes the drawable and its padding, so the range
                    // covers just the icon; e.g. width 400, padding 10 and total padding 60 give x
                    // between 340 and 390.
                    isInnerWidth = (x > (getWidth() - getTotalPaddingRight())) && (x < (getWidth() - getPaddingRight()));
                    int imageHeight = clear.getBounds().height();
                    int y = (int) event.getY();
                    // With view height 100 and icon height 40, distance is 30 and y must fall
                    // between 30 and 70.
                    int distance = (getHeight() - imageHeight) / 2;
                    boolean isInnerHeight = y > distance && y < (distance + imageHeight);
                    if (isInnerWidth && isInnerHeight)
                    {
                        this.setText("");
                    }
            }
        }
        // The event is still passed on, so normal cursor and selection handling runs even after
        // clearing.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
        {
            setDrawable();
        } else
        {
            // With no drawable set, total right padding equals plain right padding, so the width
            // test in onTouchEvent cannot pass and a touch cannot clear the field.
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    null);
        }

    }

}
