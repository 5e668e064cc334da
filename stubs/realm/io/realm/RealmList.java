// Stands in for Realm's io.realm.RealmList (Realm's AAR needs Android-only native code and a
// bytecode transformer): the list a model object holds of other model objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /** A query over the elements of this list. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(null, null, this);
    }
}
