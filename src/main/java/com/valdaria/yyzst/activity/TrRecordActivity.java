/*
 * Records a spoken sentence in one of two translation directions, uploads it for recognition and
 * opens TrActivity with the recognized text. lid holds the direction: 1 for Mandarin to Cantonese,
 * 0 for Cantonese to Mandarin. change() flips lid together with the title, the highlighted button,
 * the visible panel and wavFilePath. The record button starts a RecordHelper and a rotating
 * background, and the stop button ends recording and queues wavFilePath on the shared UploadHelper
 * under lid. The ResultListener passes replies for the current lid to setResult, which parses the
 * JSON and starts TrActivity on success.
 */
package com.valdaria.yyzst.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.common.RecordHelper;
import com.valdaria.yyzst.common.UploadHelper;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 翻译录音
 */

public class TrRecordActivity extends BaseActivity {

    protected TextView mNavTitle;
    protected ImageView mNavBak;
    protected ImageView mNavChange;
    protected ImageView mToRecord;
    RecordHelper mRecordHelper;
    protected TextView mBtnRecord;
    protected ImageView mBtnStop;
    protected ImageView mBgRotate;
    protected ImageView imageChageView;
    protected LinearLayout changeLinearLayout;
    protected RelativeLayout layout;
    protected LinearLayout mand2cant;
    protected LinearLayout cant2mand;
    protected Button c2m;
    protected Button m2c;
    /**
     * Background that marks the active direction button; change() moves it between m2c and c2m.
     */
    protected Drawable btnBk;
    protected int category;
    protected DataOperator dataOperator;
    private ArrayList<ArrayList<String>> errInfo;
    protected Runnable update;
    /**
     * 1 while the Mandarin panel is shown and 0 for Cantonese; it is also the upload task key and
     * part of the recording name.
     */
    long lid;

    RotateAnimation animation;


    public TrRecordActivity() {
        lid = 0;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, TrRecordActivity.class);
        context.startActivity(intent);
    }


    //setBackground 需要 API 16 及以上
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //普通话为 1

        lid = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_record_tr);
        mNavBak = (ImageView) findViewById(R.id.nav_bak_btn);
        mNavChange = (ImageView) findViewById(R.id.nav_change_btn);
        mNavTitle = (TextView) findViewById(R.id.nav_title);
        mBtnRecord = (TextView) findViewById(R.id.btn_record);
        mToRecord = (ImageView) findViewById(R.id.to_record_iv);
        mBtnStop = (ImageView) findViewById(R.id.btn_stop);
        mBgRotate = (ImageView) findViewById(R.id.bg_rotate);
        animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.voice_rotate);
        imageChageView = (ImageView) findViewById(R.id.image_change);
        changeLinearLayout = (LinearLayout) findViewById(R.id.change_layout);
        mand2cant = (LinearLayout) findViewById(R.id.mand2cant);
        cant2mand = (LinearLayout) findViewById(R.id.cant2mand);
        m2c = (Button) findViewById(R.id.m2c);
        c2m = (Button) findViewById(R.id.c2m);
        btnBk = getResources().getDrawable(R.drawable.tr_btn);
        // The screen opens with lid 1, so c2m starts without a background.
        c2m.setBackground(null);



    }


    /**
     * initData runs on every start, so if an upload for lid is still running, returning to the
     * screen shows the uploading state again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initData();
    }

    /**
     * Removes spaces, then splits the default-charset bytes into one string per character. Any
     * byte above 128 starts a group of 2, 3 or 4 bytes, as its leading bits tell, and every other
     * byte is a single character. With UTF-8, "你 a" becomes bytes E4 BD A0 61, which gives
     * ["你", "a"].
     */
    public static String[] getStr(String str) {
        final List<String> list = new ArrayList<String>();
        str = str.replaceAll(" ", "");
        byte[] b;
        for (int i = 0, len = (b = str.getBytes()).length; i < len; i++) {
            // Masking with 0xFF makes the byte unsigned: (byte)0xE4 is -28 and becomes 228.
            int tmp = b[i] & 0x00FF;
            if (tmp > 128) {   //如果大于128，那说明是多字节字符（中文为3字节）
                // Lead bytes from 0xF0 start 4-byte groups, from 0xE0 3-byte groups, and other
                // values above 128 2-byte groups, so 0xE4 gives 3.
                int n = tmp >= 0xF0 ? 4 : tmp >= 0xE0 ? 3 : 2;
                list.add(new String(b, i, n));
                // Adding n - 1 plus the loop's own i++ lands on the next lead byte: from i = 0
                // with n = 3, the next pass reads index 3.
                i += n - 1;
            } else {
                list.add(new String(b, i, 1));
            }
        }
        return list.toArray(new String[list.size()]);
    }


    /**
     * If UploadHelper reports an upload for lid, the screen goes straight to the uploading state,
     * otherwise to the idle state. userName is kept so that change() can rebuild wavFilePath
     * without opening the DataOperator again.
     */
    private void initData() {
        mBtnRecord.setOnClickListener(mOnClickListener);
        mBtnStop.setOnClickListener(mOnClickListener);
        mToRecord.setOnClickListener(mOnClickListener);
        mNavBak.setOnClickListener(mOnClickListener);
        mNavChange.setOnClickListener(mOnClickListener);
        m2c.setOnClickListener(mOnClickListener);
        c2m.setOnClickListener(mOnClickListener);

        if (UploadHelper.getInstance().isUploading(lid)) {
            uploading();
        } else {
            prepare();
        }

        dataOperator = new DataOperator(this);

        User user = dataOperator.getCurrentUser();
        userName = user.getUname();
        wavFilePath = RecordHelper.getWavPath("tr" + String.valueOf(lid), user.getUname());

        dataOperator.destoryRealm();
    }


    /**
     * Each branch sets lid, the title, which button carries btnBk, which panel is visible, and
     * wavFilePath for the new lid. lid 1 goes to 0 ("tr0"), and any other value goes to 1 ("tr1").
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void change() {
        //当前界面是普通话
        if (lid == 1) {
            mNavTitle.setText("粤语->普通话");
            lid = 0;
            m2c.setBackground(null);
            c2m.setBackground(btnBk);
            mand2cant.setVisibility(View.GONE);
            cant2mand.setVisibility(View.VISIBLE);
            wavFilePath = RecordHelper.getWavPath("tr" + String.valueOf(lid), userName);
        }

        //当前界面为粤语
        else {
            m2c.setBackground(btnBk);
            c2m.setBackground(null);
            mand2cant.setVisibility(View.VISIBLE);
            cant2mand.setVisibility(View.GONE);
            lid = 1;
            mNavTitle.setText("普通话->粤语");
            wavFilePath = RecordHelper.getWavPath("tr" + String.valueOf(lid), userName);
        }
    }


    private String wavFilePath;
    private String userName;
    /**
     * nav_change_btn, m2c and c2m all call change(), so each tap toggles the direction.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nav_bak_btn:
                    finish();
                    break;
                case R.id.btn_record:
                    recording();
                    break;
                case R.id.btn_stop:
                    uploading();
                    break;
                case R.id.nav_change_btn:
                    change();
                    break;
                case R.id.m2c:
                    change();
                    break;
                case R.id.c2m:
                    change();
                    break;
            }
        }
    };

    private UploadHelper mUploadHelper = UploadHelper.getInstance();

    private UploadHelper.ResultListener mResultListener = new UploadHelper.ResultListener() {

        @Override
        public void onResult(long uid, String path) {
            // Results for another lid are ignored, for example a take uploaded as lid 0 after the
            // user has switched to lid 1.
            if (lid != uid) return;
            setResult(path);
            mBtnRecord.setVisibility(View.VISIBLE);
            mBtnStop.setVisibility(View.INVISIBLE);
        }

        // Only the rotation stops, and the buttons keep their current visibility.
        @Override
        public void onError(String error) {
            stopProgress();
        }
    };

    private void prepare() {
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
    }

    private void recording() {
        mToRecord.setVisibility(View.GONE);
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.VISIBLE);
        startRecord();
        startProgress();

    }

    /**
     * The recorder is stopped before upload, so it is no longer writing when the file is queued.
     */
    private void uploading() {
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        stopProgress();
        stopRecord();
        upload();
    }

    /**
     * The task is keyed by lid, the same value that onResult compares and isUploading checks.
     */
    private void upload() {
        mUploadHelper.addTask(lid, wavFilePath);    //上传文件
        mUploadHelper.upload();
        mUploadHelper.setResultListener(mResultListener);
    }

    public void startProgress() {
        mBgRotate.setVisibility(View.VISIBLE);
        mBgRotate.startAnimation(animation);
    }

    protected void stopProgress() {
        mBgRotate.clearAnimation();
        mBgRotate.invalidate();
        mBgRotate.setVisibility(View.GONE);
    }

    protected void startRecord() {
        // A recorder still running is stopped before the new one replaces it.
        stopRecord();
        dataOperator = new DataOperator(this);
        User user = dataOperator.getCurrentUser();
        // This constructor takes the name "tr" + lid and the user name rather than wavFilePath.
        mRecordHelper = new RecordHelper(null, null, "tr" + String.valueOf(lid), user.getUname());
        mRecordHelper.startRecord();
        dataOperator.destoryRealm();
    }

    /**
     * A null mRecordHelper skips both calls; the helper is kept afterwards, so later calls stop it
     * again.
     */
    protected void stopRecord() {
        if (mRecordHelper != null) {
            mRecordHelper.clearRecord();
            mRecordHelper.stopRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording still running is stopped, and the upload helper drops this screen's listener.
        stopRecord();
        mUploadHelper.setResultListener(null);
    }

    /**
     * A null result is treated as a network failure and shows a toast. On success the same lid
     * goes to TrActivity, which then builds the same path as wavFilePath and can replay the
     * uploaded take.
     */
    public void setResult(String result) {
        if (null == result) {
            Toast.makeText(TrRecordActivity.this, "查询失败，请检查网络是否畅通！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);

            // ret 0 means recognition succeeded. getInt and getString throw JSONException on
            // missing fields; that reply counts as a failed recognition.
            if (jsonObject.getInt("ret") == 0) {
                TrActivity.start(TrRecordActivity.this, lid, jsonObject.getString("message"));
            } else {
                Toast.makeText(TrRecordActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(TrRecordActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
