// Stands in for Realm's io.realm.RealmObject (Realm's AAR needs Android-only native code and a
// bytecode transformer): the base class of the stored model classes. The store keeps the objects
// themselves, so a stored object needs nothing more.
package io.realm;

public abstract class RealmObject {
}
