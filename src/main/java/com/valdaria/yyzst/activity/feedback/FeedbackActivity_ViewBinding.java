/*
 * Binds the feedback screen's views to fields on the activity and sends clicks on the back button
 * and the submit text to the activity's one onClick method. unbind undoes that work. The
 * constructor needs the inflated layout as source. Each lookup is required, so a missing id fails
 * here rather than later. The two clickable views are kept in fields so unbind can detach their
 * listeners.
 */
package com.valdaria.yyzst.activity.feedback;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valdaria.yyzst.R;

public class FeedbackActivity_ViewBinding<T extends FeedbackActivity> implements Unbinder {
  protected T target;

  private View view2131230899;

  private View view2131230993;

  @UiThread
  public FeedbackActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.nav_bak_btn, "field 'navBakBtn' and method 'onClick'");
    target.navBakBtn = Utils.castView(view, R.id.nav_bak_btn, "field 'navBakBtn'", ImageView.class);
    view2131230899 = view;
    // DebouncingOnClickListener ignores a click that follows another before the main thread has
    // moved on, so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.submit, "field 'submit' and method 'onClick'");
    target.submit = Utils.castView(view, R.id.submit, "field 'submit'", TextView.class);
    view2131230993 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.contentet = Utils.findRequiredViewAsType(source, R.id.advisor_edit_text, "field 'contentet'", EditText.class);
    target.galleryRecyler = Utils.findRequiredViewAsType(source, R.id.gallery_recyler, "field 'galleryRecyler'", RecyclerView.class);
    target.phoneEt = Utils.findRequiredViewAsType(source, R.id.phone_et, "field 'phoneEt'", EditText.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.navBakBtn = null;
    target.submit = null;
    target.contentet = null;
    target.galleryRecyler = null;
    target.phoneEt = null;

    // Removing the listeners stops the views from holding on to the activity through the anonymous
    // listeners that capture target.
    view2131230899.setOnClickListener(null);
    view2131230899 = null;
    view2131230993.setOnClickListener(null);
    view2131230993 = null;

    this.target = null;
  }
}
