// Stands in for Realm's io.realm.RealmConfiguration (Realm's AAR needs Android-only native code and
// a bytecode transformer): names the store; the store itself lives in memory.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final String path;

    RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {

        /** The default store, named default.realm in the files folder of the context Realm.init got. */
        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.context.getFilesDir(), "default.realm").getPath());
        }
    }
}
