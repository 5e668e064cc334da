package com.valdaria.yyzst.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdaria.yyzst.R;

/**
 * Binds the avatar image; its click listener is set by MyActivity itself, so unbind() only clears
 * the field.
 */
public class MyActivity_ViewBinding<T extends MyActivity> implements Unbinder {
    protected T target;

    @UiThread
    public MyActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.headImg = Utils.findRequiredViewAsType(source, R.id.head_pic_iv, "field 'headImg'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.headImg = null;

        this.target = null;
    }
}
