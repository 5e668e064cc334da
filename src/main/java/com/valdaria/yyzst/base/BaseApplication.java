/*
 * Application subclass that sets up process-wide services at start. It obtains the account
 * singleton, initialises Realm with a default configuration, adds a logger adapter, picks a data
 * directory, points RecordHelper at it and initialises TTS. The data directory is on external
 * storage when that is mounted, and in the app's internal files directory otherwise. Static
 * getters expose the instance, which is assigned only at the end of onCreate. createStoragePath
 * creates the directories, but onCreate does not call it.
 */
package com.valdaria.yyzst.base;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.valdaria.yyzst.common.AccountHelper;
import com.valdaria.yyzst.common.RecordHelper;
import com.valdaria.yyzst.common.TTSHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

public class BaseApplication extends Application {
    private static Context context;
    private static BaseApplication sInstance = null;

    public static Context getContext() {
        return sInstance;
    }

    public AccountHelper mAccountHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        mAccountHelper = AccountHelper.getInstance();

        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        Realm.setDefaultConfiguration(config);

        Logger.addLogAdapter(new AndroidLogAdapter());

        // For example, an external root of "/storage/emulated/0" gives
        // "/storage/emulated/0/valdaria_yyzst/".
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().exists()
                ) {
            appDataPath = Environment.getExternalStorageDirectory().getPath() + "/valdaria_yyzst/";
        } else {
            appDataPath = context.getFilesDir().getAbsolutePath() + "/valdaria_yyzst/";
        }

        // appDataPath already ends in "/", so this yields ".../valdaria_yyzst//record/".
        // java.io.File collapses the doubled separator.
        recordPath = appDataPath + "/record/";

        RecordHelper.setFilePath(appDataPath);
        TTSHelper.getInstance().init(context);

        // Assigned last, so getInstance and getContext return null during the earlier init steps.
        sInstance = this;
    }

    public static BaseApplication  getInstance(){
        return sInstance;
    }

    private String appDataPath;

    public String getAppDataPath() {
        return this.appDataPath;
    }

    private String recordPath;

    public String getRecordPath() {
        return this.recordPath;
    }


    public void createStoragePath(String path) {
        File file = new File(path);
        // mkdirs also creates missing parents. An existing path is left as is.
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void createStoragePath() {
        // Relies on the paths set in onCreate. On external storage, writing needs the write
        // permission.
        createStoragePath(appDataPath);
        createStoragePath(recordPath);
        createStoragePath(appDataPath + "/data/");
    }
}
