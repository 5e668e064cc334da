/*
 * Stores the search_count TextView, the search_result RecyclerView and the search_line view in a
 * SearchFragment's fields. unbind() nulls all three and clears target, so a second call throws.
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

public class SearchFragment_ViewBinding<T extends SearchFragment> implements Unbinder {
    protected T target;

    @UiThread
    public SearchFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.searchCount = Utils.findRequiredViewAsType(source, R.id.search_count, "field 'searchCount'", TextView.class);
        target.searchResult = Utils.findRequiredViewAsType(source, R.id.search_result, "field 'searchResult'", RecyclerView.class);
        // searchLine is declared as a plain View, so no type check is needed beyond the presence
        // of the id.
        target.searchLine = Utils.findRequiredView(source, R.id.search_line, "field 'searchLine'");
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Clearing target below makes this guard reject any repeated unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.searchCount = null;
        target.searchResult = null;
        target.searchLine = null;

        this.target = null;
    }
}
