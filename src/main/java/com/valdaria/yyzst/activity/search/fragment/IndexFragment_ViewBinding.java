/*
 * Stores the rec_recommend RecyclerView and the history_tv TextView in an IndexFragment's fields.
 * unbind() nulls them and clears target, so a second call throws; no listeners are involved.
 */
package com.valdaria.yyzst.activity.search.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdaria.yyzst.R;

public class IndexFragment_ViewBinding<T extends IndexFragment> implements Unbinder {
    protected T target;

    @UiThread
    public IndexFragment_ViewBinding(T target, View source) {
        this.target = target;

        // Required lookups throw if the id is missing or the view has the wrong type.
        target.recRecommend = Utils.findRequiredViewAsType(source, R.id.rec_recommend, "field 'recRecommend'", RecyclerView.class);
        target.historyTv = Utils.findRequiredViewAsType(source, R.id.history_tv, "field 'historyTv'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.recRecommend = null;
        target.historyTv = null;

        // With target cleared, any further unbind hits the guard above.
        this.target = null;
    }
}
