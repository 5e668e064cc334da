// Stands in for Realm's io.realm.Sort (Realm's AAR needs Android-only native code and a bytecode
// transformer): the order of a sorted query.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
