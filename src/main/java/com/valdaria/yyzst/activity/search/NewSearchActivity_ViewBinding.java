/*
 * Connects a NewSearchActivity to its layout. search_edit and search_cancel are each both a field
 * and an event source, so each is looked up once, type-checked with castView and then given a
 * listener that forwards to the activity. unbind() clears the fields and listeners and throws if
 * it is called twice.
 */
package com.valdaria.yyzst.activity.search;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valdaria.yyzst.R;

public class NewSearchActivity_ViewBinding<T extends NewSearchActivity> implements Unbinder {
    protected T target;

    private View view2131230963;

    private View view2131230960;

    @UiThread
    public NewSearchActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // One lookup serves both the field and the listener, and castView then checks that the
        // view really is an EditText.
        view = Utils.findRequiredView(source, R.id.search_edit, "field 'searchEdit' and method 'onEditorAction'");
        target.searchEdit = Utils.castView(view, R.id.search_edit, "field 'searchEdit'", EditText.class);
        view2131230963 = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
                return target.onEditorAction(p0, p1, p2);
            }
        });
        // search_voice is bound as a field only and has no handler.
        target.searchVoice = Utils.findRequiredViewAsType(source, R.id.search_voice, "field 'searchVoice'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.search_cancel, "field 'searchCancel' and method 'onClick'");
        target.searchCancel = Utils.castView(view, R.id.search_cancel, "field 'searchCancel'", TextView.class);
        view2131230960 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws here because target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.searchEdit = null;
        target.searchVoice = null;
        target.searchCancel = null;

        ((TextView) view2131230963).setOnEditorActionListener(null);
        view2131230963 = null;
        view2131230960.setOnClickListener(null);
        view2131230960 = null;

        this.target = null;
    }
}
