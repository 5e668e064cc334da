package com.valdaria.yyzst.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * One bottom popup per instance: the first getPopupWondow inflates the layout, later calls show
 * the same views again (callers keep the listeners they set on them).
 */
public class PopupWindowUtils {

    private Context context;
    private PopupWindow popupWindow;
    private View contentView;

    public PopupWindowUtils(Context context) {
        this.context = context;
    }

    public PopupWindow getPopupWondow(View parent, int layout) {
        if (popupWindow == null) {
            contentView = LayoutInflater.from(context).inflate(layout, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);
        }
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        return popupWindow;
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
