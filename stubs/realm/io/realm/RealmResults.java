// Stands in for Realm's io.realm.RealmResults (Realm's AAR needs Android-only native code and a
// bytecode transformer): the objects a query found, the stored objects themselves. A result with
// change listeners is re-run on the main looper after each commit, then its listeners are told.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String field;
    private final Sort sort;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> rows;

    RealmResults(RealmQuery<E> query, String field, Sort sort) {
        this.query = query;
        this.field = field;
        this.sort = sort;
        rows = query.run(field, sort);
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        return rows.get(0);
    }

    /** False once the Realm that ran the query is closed. */
    public boolean isValid() {
        return query.realm == null || !query.realm.isClosed();
    }

    /** The same query run again, sorted by field. */
    public RealmResults<E> sort(String field, Sort sort) {
        return new RealmResults<>(query, field, sort);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        synchronized (Realm.STORE) {
            Realm.LISTENED.add(this);
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        synchronized (Realm.STORE) {
            Realm.LISTENED.remove(this);
        }
    }

    /** On the main looper: runs the query again and tells the listeners, while the Realm is open. */
    void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isValid()) return;
            rows = query.run(field, sort);
            for (RealmChangeListener<RealmResults<E>> listener : listeners) listener.onChange(this);
        });
    }
}
