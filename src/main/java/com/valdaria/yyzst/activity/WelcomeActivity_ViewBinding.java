/*
 * Assigns WelcomeActivity's bg from the inflated view tree when constructed, and clears it again
 * through the Unbinder contract.
 */
package com.valdaria.yyzst.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdaria.yyzst.R;

/**
 * Binds the background image; it has no listener, so unbind() only clears the field.
 */
public class WelcomeActivity_ViewBinding<T extends WelcomeActivity> implements Unbinder {
    protected T target;

    @UiThread
    public WelcomeActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Throws if no view with bg_iv exists or if it is not an ImageView; the description string
        // names the field in that error.
        target.bg = Utils.findRequiredViewAsType(source, R.id.bg_iv, "field 'bg'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind() is refused rather than ignored.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.bg = null;

        this.target = null;
    }
}
