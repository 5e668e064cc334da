/*
 * Brings the local Realm data up to date from the server and from bundled assets. reset runs on an
 * IO thread and asks /datainfo for a checksum; if it differs from the stored one, saveData
 * downloads a zip and replaces every NewCategory row. Then checkDb compares the stored db_version
 * with DB_VERSION, and on a mismatch updateData reloads HuYi from the huyi.txt asset while
 * synchroData starts an async fetch of study history and collections. Each step opens its own
 * Realm from DataOperator and closes it when done.
 */
package com.valdaria.yyzst.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.valdaria.yyzst.base.BaseApplication;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.OKHttp;
import com.valdaria.yyzst.util.SharedPreferencesUtils;
import com.valdaria.yyzst.util.ZipUtils;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DataHelper {

    public Context mContext;
    /**
     * Compared with the stored db_version; once updateData saves it, reset skips the HuYi reload
     * until this constant changes.
     */
    public static final int DB_VERSION = 0; //是否需要拷贝数据库

    public DataHelper(Context context){
        this.mContext = context;
    }

    /**
     * Delivers one Boolean to sub on the main thread: true if the local database was rebuilt,
     * false if db_version already matched. A failed or non-zero /datainfo reply only skips the
     * download, while thrown exceptions go to onError.
     */
    public void reset(Subscriber<Boolean> sub){

        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> sub) {

                try {
                    Response response = OKHttp.getGetCall("/datainfo").execute();
                    if (response.isSuccessful()) {
                        JSONObject rst = JSON.parseObject(response.body().string());
                        int err = rst.getInteger("ret");
                        if (err == 0) {
                            String md5 = rst.getString("md5");
                            String olds = SharedPreferencesUtils.getParm(mContext, "md5", "string").toString();
                            // Only a changed checksum triggers the download, so an unchanged data
                            // set is not fetched again.
                            if (!TextUtils.equals(olds, md5)) {
                                String url = rst.getString("url");
                                saveData(url, md5);
                            }
                        }
                    }
                    response.close();
                    //数据库有内容判断
                    boolean nochange = checkDb();
                    // On first run the preference is missing, so ver reads -1, checkDb returns
                    // false and the rebuild branch runs.
                    if (!nochange) {
                        // true is emitted before updateData and synchroData run; onCompleted
                        // follows once updateData returns, while synchroData's request completes
                        // later on its own.
                        sub.onNext(true);
                        updateData();
                        synchroData();
                    }else{
                        sub.onNext(false);
                    }
                        sub.onCompleted();

                } catch (Exception e) {
                    sub.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sub);

    }

    /**
     * Saves the download as data/newCategory.zip under the app data path, unpacks it to data.txt
     * and swaps the whole NewCategory table for that JSON. An IOException is logged and leaves the
     * stored md5 as it was, so the next reset tries the download again.
     */
    private void saveData(String url, String md5){

        DataOperator dataOperator = new DataOperator(mContext);
        final Realm realm = dataOperator.getRealm();

        try{
            String path = BaseApplication.getInstance().getAppDataPath() + File.separator + "data";
            Call call = OKHttp.getGetCallAllUrl(url);
            Response response = call.execute();
            InputStream is = response.body().byteStream();

            //解压json文件
            File p= new File(path);
            if(!new File(path).exists()){
                p.mkdir();
            }
            File f = new File(path, "newCategory.zip");
            saveZip(is, new File(path, "newCategory.zip"));
            final String fpath = path + "/data.txt";
            ZipUtils.upZip(f.getAbsolutePath(), fpath);
            Logger.i("path %s", fpath);

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    File datafile = new File(fpath);
                    try{
                        // Deleting first leaves the table holding exactly the downloaded rows; md5
                        // is saved only after the import returns, so a failed parse keeps the old
                        // checksum.
                        realm.delete(NewCategory.class);
                        realm.createOrUpdateAllFromJson(NewCategory.class, FileUtils.openInputStream(datafile));
                        SharedPreferencesUtils.setParam(mContext, "md5",md5);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }catch (IOException e){
            e.printStackTrace();
        }
        realm.close();
    }

    /**
     * Copies ins to file in 2048-byte chunks until read returns -1, then closes both streams, so
     * the caller must not reuse ins.
     */
    public void saveZip(InputStream ins, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        int bytesRead = 0;
        byte[] buffer = new byte[2048];
        while ((bytesRead = ins.read(buffer)) != -1)
        {
            os.write(buffer, 0, bytesRead);
        }
        os.flush();
        os.close();
        ins.close();
    }

    /**
     * True only when db_version equals DB_VERSION; a missing key reads as -1 and counts as out of
     * date.
     */
    public boolean checkDb(){
        boolean same = false;
        SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        int ver = sp.getInt("db_version",-1);

        if (ver == DB_VERSION){
            same = true;
        }

        return same;
    }

    /**
     * The request is enqueued and handled on OkHttp's callback thread; failures, non-200 codes, a
     * non-zero ret and JSON errors are all dropped without telling reset's subscriber.
     */
    private void synchroData(){
        Message msg = new Message();
        Bundle data = new Bundle();
        //同步数据
        Call call = OKHttp.getGetCall("/synchroAllData");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200){
                    String content = response.body().string();
                    Log.i("onResponse", content);
                    if (content != null){
                        try {
                            org.json.JSONObject object = new org.json.JSONObject(content);
                            int retcode = object.getInt("ret");
                            if (retcode == 0){
                                org.json.JSONObject datas = object.getJSONObject("datas");
                                JSONArray stuhistoys = datas.getJSONArray("stuHistory");
                                JSONArray collections = datas.getJSONArray("collection");

                                DataOperator dataOperator = new DataOperator(mContext);
                                // The Realm is opened inside the callback because a Realm instance
                                // can only be used on the thread that opened it.
                                Realm realm = dataOperator.getRealm();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // createOrUpdate upserts by primary key, so rows already
                                        // stored locally are overwritten by the server copy rather
                                        // than duplicated.
                                        realm.createOrUpdateAllFromJson(StudyHistory.class, stuhistoys);
                                        realm.createOrUpdateAllFromJson(Ucollection.class, collections);
                                    }
                                });
                                realm.close();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces every HuYi row with the contents of the huyi.txt asset, then stores DB_VERSION as
     * db_version so checkDb reports no change next time.
     */
    public void updateData() throws Exception{

        DataOperator dataOperator = new DataOperator(mContext);
        final Realm realm = dataOperator.getRealm();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                InputStream in = null;
                try{

                    realm.delete(HuYi.class);
                    in = mContext.getResources().getAssets().open("huyi.txt");
                    // A plain insert relies on the delete above having emptied the table;
                    // otherwise an existing primary key would clash.
                    realm.createAllFromJson(HuYi.class, in);

                }catch (IOException e){
                    e.printStackTrace();
                }finally {
                    if (in != null){
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });

        realm.close();
        SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.putInt("db_version",DB_VERSION);
        editor.apply();
    }
}
