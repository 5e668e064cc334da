// Stands in for Realm's io.realm.RealmChangeListener (Realm's AAR needs Android-only native code
// and a bytecode transformer): told on the main looper when a RealmResults is loaded or re-run.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
