package com.valdaria.yyzst.util;

import android.content.Context;

import com.valdaria.yyzst.model.User;

import io.realm.Realm;

/**
 * Holds one default Realm for its caller (opened on first use, opened again after a close) and
 * finds the user of this device.
 */
public class DataOperator {

    private Realm realm;

    public DataOperator(Context context) {
    }

    public Realm getRealm() {
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    /**
     * 当前已登录的用户，没有时为 null
     */
    public User getCurrentUser() {
        return getCurrentUser(true);
    }

    /**
     * With signedIn false a stored user that has signed out is given when none is signed in.
     */
    public User getCurrentUser(boolean signedIn) {
        User user = getRealm().where(User.class).equalTo("state", 1).findFirst();
        if (user == null && !signedIn) {
            user = getRealm().where(User.class).findFirst();
        }
        return user;
    }

    public void closeRealm() {
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    public void destoryRealm() {
        closeRealm();
    }
}
