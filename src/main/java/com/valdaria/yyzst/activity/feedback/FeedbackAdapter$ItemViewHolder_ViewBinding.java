/*
 * Fills an item holder's background text view and cancel icon from its item view, and clears both
 * in unbind. Unbinding twice throws because target is nulled at the end.
 */
package com.valdaria.yyzst.activity.feedback;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdaria.yyzst.R;

public class FeedbackAdapter$ItemViewHolder_ViewBinding<T extends FeedbackAdapter.ItemViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public FeedbackAdapter$ItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // bg_iv is looked up as a TextView, so the layout must declare it as one or castView fails
    // here.
    target.bgIv = Utils.findRequiredViewAsType(source, R.id.bg_iv, "field 'bgIv'", TextView.class);
    target.cancle = Utils.findRequiredViewAsType(source, R.id.cancel_iv, "field 'cancle'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.bgIv = null;
    target.cancle = null;

    this.target = null;
  }
}
