/*
 * Lazily created singleton that keeps the current account in memory as MyAccount, mirrors it to
 * Realm Account rows, and stores the current id under "current" in the "config" preferences. reset
 * loads the row for the stored id on an io thread, or creates a placeholder row with id -1, and
 * reports true or false on the main thread. signin clears the grade and favourite fields of
 * Localism rows, builds the account via doSignin, then saves the account and its id. mAccount is
 * written on the io thread and read elsewhere. setSchema and doSignin read it directly, so reset
 * must have completed first.
 */
package com.valdaria.yyzst.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdaria.yyzst.model.Account;
import com.valdaria.yyzst.model.Localism;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.InputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AccountHelper {

    private AccountHelper() {
    }

    /**
     * JVM class initialisation creates INSTANCE once, on the first getInstance call, even with
     * concurrent callers.
     */
    private static class AccountHelperHolder {
        private static final AccountHelper INSTANCE = new AccountHelper();
    }

    public static AccountHelper getInstance() {
        return AccountHelperHolder.INSTANCE;
    }

    /**
     * Null until reset or signin has finished.
     */
    private MyAccount mAccount;

    public MyAccount getAccount() {
        return mAccount;
    }

    public boolean isSignin() {
        // Id -1 marks the placeholder created by reset, so it counts as not signed in.
        return mAccount != null && mAccount.id != -1;
    }

    /**
     * Runs on the calling thread with that thread's Realm. copyToRealmOrUpdate replaces the row
     * with the same id using a fresh copy built by toRaw.
     */
    public void setSchema(int schema) {
        Realm realm = Realm.getDefaultInstance();

        mAccount.schema = schema;
        Account account = mAccount.toRaw();

        realm.beginTransaction();
        realm.copyToRealmOrUpdate(account);
        realm.commitTransaction();
        realm.close();
    }

    public void reset(final Context context, Action1<Boolean> action) {
        // Work runs on Schedulers.io and the Boolean is delivered on the main thread, through
        // onNext only. For example, with no stored id getCurrentId returns -1. If no row with id
        // -1 exists, one is created with schema 0 and -1 is saved.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                try {
                    Account db_account = realm.where(Account.class).equalTo("id", getCurrentId(context)).findFirst();
                    if (db_account == null) {
                        db_account = new Account();
                        db_account.setId(-1);
                        db_account.setSchema(0);
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(db_account);
                        realm.commitTransaction();
                        setCurrentId(context, -1);
                    }

                    // MyAccount copies the fields out, so it stays usable after realm.close.
                    mAccount = new MyAccount(db_account);
                    subscriber.onNext(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onNext(false);
                } finally {
                    // A Realm instance must be closed on the thread that opened it, and finally
                    // does this on both the success and the failure path.
                    realm.close();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    private long getCurrentId(Context context) {
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return config.getLong("current", -1);
    }

    private void setCurrentId(Context context, long id) {
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putLong("current", id);
        editor.apply();
    }

    public void signin(final Context context, final Subscriber<Boolean> subscriber, final String username, final String password) {

        // The outcome reaches the caller only as onCompleted or onError, with no onNext.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                try {

                    // clear history
                    RealmResults<Localism> locals = realm.where(Localism.class).greaterThan("grade", 0).or().equalTo("fav", true).findAll();
                    realm.beginTransaction();
                    for (Localism localism : locals) {
                        localism.setGrade(0);
                        localism.setGrade_time(0);
                        localism.setFav(false);
                        localism.setFav_time(0);
                    }
                    realm.commitTransaction();

                    // sign in
                    Account account = doSignin(context, realm, username, password);

                    // The in-memory account and the stored id are updated before the account row
                    // is written.
                    mAccount = new MyAccount(account);
                    setCurrentId(context, mAccount.id);

                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(account);
                    realm.commitTransaction();

                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                } finally {
                    realm.close();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Builds a fixed Account (id 123) without reading username or password. It copies the schema
     * from mAccount, so reset must have run first. It then imports Localism rows from the asset
     * "test_account.txt" inside the caller's Realm.
     */
    public Account doSignin(Context context, Realm realm, String username, String password) throws IOException {

        // login
        Account account = new Account();
        account.setId(123);
        account.setToken("YSDKKSFOCAU===");
        account.setName("DemoUser");
        account.setSignup_time(1447948800000L);
        account.setSchema(mAccount.schema);


        InputStream inputStream = context.getResources().getAssets().open("test_account.txt");

        realm.beginTransaction();
        // Rows whose primary key already exists are updated, and the others are inserted.
        realm.createOrUpdateAllFromJson(Localism.class, inputStream);
        realm.commitTransaction();

        return account;
    }

    private boolean signOut() {
        return true;
    }

    public boolean update(Context context) {
        return true;
    }

    /**
     * Plain copy of Account's fields. Unlike a managed Realm object, it can be read on any thread
     * and after the Realm is closed.
     */
    public class MyAccount {

        public long id;
        public String token;
        public String name;
        public long signup_time;
        public int schema;

        public MyAccount(Account account) {
            this.id = account.getId();
            this.token = account.getToken();
            this.name = account.getName();
            this.signup_time = account.getSignup_time();
            this.schema = account.getSchema();
        }
        /**
         * Returns an unmanaged Account, ready for copyToRealmOrUpdate.
         */
        public Account toRaw() {
            Account account = new Account();
            account.setId(id);
            account.setToken(token);
            account.setName(name);
            account.setSignup_time(signup_time);
            account.setSchema(schema);
            return account;
        }
    }
}
