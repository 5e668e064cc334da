/*
 * Draws a horizontal divider under each visible RecyclerView child, spanning the list's width
 * between its left and right padding.
 */
package com.valdaria.yyzst.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdaria.yyzst.R;

public class LineItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public  LineItemDecoration(Context context) {
        mDivider = context.getResources().getDrawable(R.drawable.recycler_line_divider);
    }
    /**
     * onDrawOver runs after the children are drawn, so the divider paints on top of any item
     * content it overlaps.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left  = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            int top    = view.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
