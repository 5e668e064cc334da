/*
 * RecyclerView that reports a pull-down gesture: a scroll listener records whether the first item
 * is fully visible, and onTouchEvent compares the heights where the finger was pressed and
 * released to decide whether to call the registered RefreshListener.
 */
package com.valdaria.yyzst.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyRecycler extends RecyclerView {
    public float mPosY;
    public float mCurY;

    /**
     * Starts false and changes only in onScrolled, and only when the layout manager is a
     * LinearLayoutManager or a subclass of it.
     */
    public boolean isOnTop;

    public MyRecycler(Context context) {
        super(context);
        initMyRecycler();
    }

    public MyRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initMyRecycler();
    }

    public MyRecycler(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMyRecycler();
    }

    public void initMyRecycler () {
        this.addOnScrollListener(mScrollListener);
    }

    // 滚动的时候看是不是在顶部
    private OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null && layoutManager instanceof LinearLayoutManager)
            {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                isOnTop = linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
            }
        }
    };

    // 监听用户的手势，从而判断用户是不是想要刷新
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            mPosY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            mCurY = event.getY();
            // The release must be more than 25 raw pixels below the press; e.g. pressed at 100 and
            // released at 140 gives 40, which calls onRefresh when the list is at its top.
            if (mRefreshListener != null && isOnTop && mCurY - mPosY > 25)
            {
                mRefreshListener.onRefresh();
            }
        }
        // Events still reach the superclass, so normal scrolling runs alongside the check.
        return super.onTouchEvent(event);
    }

    // 事件
    public RefreshListener mRefreshListener;
    public void setRefreshListener(RefreshListener refreshListener) {
        this.mRefreshListener = refreshListener;
    }
    public void removeRefreshListener() {
        mRefreshListener = null;
    }
    public interface RefreshListener {
        void onRefresh();
    }
}
