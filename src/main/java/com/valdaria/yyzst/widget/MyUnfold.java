/*
 * UnfoldableView whose only change is to never intercept touches, so they go to child views first
 * and reach this view's own touch handling only when no child consumes them.
 */
package com.valdaria.yyzst.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alexvasilkov.foldablelayout.UnfoldableView;

public class MyUnfold extends UnfoldableView {


    public MyUnfold(Context context) {
        super(context);
    }

    public MyUnfold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyUnfold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 不拦截触摸事件
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
