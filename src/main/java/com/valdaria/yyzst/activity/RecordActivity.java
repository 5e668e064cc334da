/*
 * Drives a practice screen for one dialect item, chosen by the lid extra and read from Realm as a
 * NewLocalism row. The screen shows the item's Mandarin text, plays the reference recording
 * (downloaded into the app's record folder when it is missing), speaks the Mandarin through
 * TTSHelper, records the user's own take, and sends it to UploadHelper for scoring. OkHttp
 * callbacks run off the main thread, so they pass their results as Bundles to three Handlers,
 * which update the UI. Two things together decide which reference file and TTS voice are used:
 * isShowNNSH (0 both voices, 1 male, 2 female, -1 none) and the drawable ids stored as tags on the
 * male and female icons. Most methods look up the row again by lid through a new DataOperator and
 * call destoryRealm when they are done.
 */
package com.valdaria.yyzst.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitra.tts.TextToSpeech;
import com.orhanobut.logger.Logger;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.base.BaseApplication;
import com.valdaria.yyzst.common.RecordHelper;
import com.valdaria.yyzst.common.TTSHelper;
import com.valdaria.yyzst.common.UploadHelper;
import com.valdaria.yyzst.model.Localism;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.model.StudyHistory;
import com.valdaria.yyzst.model.Ucollection;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.OKHttp;
import com.valdaria.yyzst.widget.DeDailog;
import com.valdaria.yyzst.widget.ProgressBar;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class RecordActivity extends BaseActivity {

    protected TextView mNavSchema;
    protected ImageView mNavBak;
    protected ImageView mNavFav;
    protected ImageView mBtnPre;
    protected ImageView mBtnNext;
    protected TextView mBtnRecord;
    protected TextView mBtnBg;
    protected TextView mBtnCancel;
    protected ImageView mToRecord;


    /**
     * Score widgets: mScore holds the number, mScoreText holds the feedback sentence, and mFen is
     * a label shown beside a stored grade.
     */
    protected TextView mScore;
    protected TextView mFen;
    protected TextView mScoreText;
    protected TextView mUploadText;
    protected GifImageView mUpload;

    /**
     * Comes from DataOperator in setShowNV and again in onStart; onDestroy closes it.
     */
    protected Realm mRealm;
    TextView mReLoc;

    protected ImageView mBtnStop;
    protected RelativeLayout layout;
    /**
     * Reassigned from Realm by almost every method, always by looking up the current lid, so it
     * follows lid after switchTo.
     */
    protected NewLocalism mLocalism;
    protected ImageView mBgRotate;
    protected ImageView imageChageView;
    protected LinearLayout changeLinearLayout;

    protected DataOperator dataOperator;
    RotateAnimation animation;
    private User user;
    protected TextToSpeech tts;
    RecordHelper mRecordHelper;
    /**
     * Id of the item on screen, from the "lid" extra with a default of 0. switchTo changes it, and
     * scoring results for any other id are ignored.
     */
    protected long lid;
    /**
     * Is -1 when the caller passed no category; switchTo then filters neighbours by schema only.
     */
    protected int category;
    /**
     * 0 means both male (record) and female (recordF) files exist, 1 means male only, 2 means
     * female only, and -1 (only from setShowNV) means neither. play, playM, isExitFile and
     * downRecordFile branch on it.
     */
    private int isShowNNSH;
    protected SeekBar mSeekBar;
    protected LinearLayout mFaYinFy;
    protected LinearLayout mFaYinPt;
    protected LinearLayout mFaYinWd;
    protected LinearLayout mFaYinNVlinear;
    protected ImageView mFaYinFyIv;
    protected ImageView mFaYinPtIv;
    protected ImageView mFaYinWdIv;
    protected TextView mFaYinFyTv;
    protected TextView mFaYinPtTv;
    protected TextView mFaYinWdTv;
    protected ImageView mFaYinNanIv;
    protected ImageView mFaYinNvIv;

    /**
     * Path of the user's own take for the current lid and user name, set in initData; upload sends
     * it and playMy plays it.
     */
    private String wavFilePath;
    /**
     * Feedback sentences grouped by error count: indexes 0 to 4 are exact counts, and index 5 is
     * the "many errors" group.
     */
    private ArrayList<ArrayList<String>> errInfo;
    /**
     * Request parameters for the /collectionLoc call, rebuilt on each switchFav.
     */
    Map<String, String> map = null;


    /**
     * Gives the three listen buttons pressed feedback: a blue background with white text on press,
     * then its own background drawable, black text and the speaker icon on release. Returning
     * false lets the view's normal touch handling run, so the click listener still fires after
     * release.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {// 如果按钮被按下
                view.setBackgroundColor(getResources().getColor(R.color.blue));
                if (view.getId() == R.id.fayin_fy_btn) {
                    mFaYinFyTv.setTextColor(getResources().getColor(R.color.white));
                } else if (view.getId() == R.id.fayin_pt_btn) {
                    mFaYinPtTv.setTextColor(getResources().getColor(R.color.white));
                } else if (view.getId() == R.id.fayin_wd_btn) {
                    mFaYinWdTv.setTextColor(getResources().getColor(R.color.white));
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {// 如果按钮被抬起
                view.setBackgroundColor(getResources().getColor(R.color.white));
                if (view.getId() == R.id.fayin_fy_btn) {
                    // The first button uses the top-edge drawable and the other two share the
                    // plain one, so each button gets its own drawable back after the flat colour
                    // set just above.
                    view.setBackground(getResources().getDrawable(R.drawable.ac_record_btn_top));
                    mFaYinFyTv.setTextColor(getResources().getColor(R.color.txt_black));
                    mFaYinFyIv.setImageResource(R.drawable.ac_fayin_lan);
                } else if (view.getId() == R.id.fayin_pt_btn) {
                    view.setBackground(getResources().getDrawable(R.drawable.ac_record_btn));
                    mFaYinPtTv.setTextColor(getResources().getColor(R.color.txt_black));
                    mFaYinPtIv.setImageResource(R.drawable.ac_fayin_lan);
                } else if (view.getId() == R.id.fayin_wd_btn) {
                    view.setBackground(getResources().getDrawable(R.drawable.ac_record_btn));
                    mFaYinWdTv.setTextColor(getResources().getColor(R.color.txt_black));
                    mFaYinWdIv.setImageResource(R.drawable.ac_fayin_lan);
                }
            }
            return false;
        }
    };

    /**
     * Routes every button on the screen. Both record entry points, and prev/next, call stopPlayMy
     * first so that no player or TTS keeps running into the new state.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.nav_bak_btn:
                    finish();
                    break;
                case R.id.nav_fav_btn:
                    switchFav();
                    break;
                case R.id.btn_record:
                    stopPlayMy();
                    recording();
                    break;
                case R.id.to_record_iv:
                    stopPlayMy();
                    recording();
                    break;

                case R.id.btn_pre:
                    stopPlayMy();
                    switchTo(false);
                    break;
                case R.id.btn_next:
                    stopPlayMy();
                    switchTo(true);
                    break;
                case R.id.btn_bg:
                    finish();
                    break;
                // Stopping a take does two things in order: uploading() ends the recording and
                // queues it for scoring, then uploadHistory() posts a study-history entry for the
                // same lid.
                case R.id.btn_stop:
                    uploading();
                    uploadHistory();
                    break;
                case R.id.btn_cancel:
                    cancel();
                    break;
                // The three listen buttons: fy plays the reference dialect recording, pt speaks
                // the Mandarin text through TTS, and wd plays the user's own wav.
                case R.id.fayin_fy_btn:
                    play();
                    break;
                case R.id.fayin_pt_btn:
                    playM();
                    break;
                case R.id.fayin_wd_btn:
                    playMy();
                    break;
                // Both voice icons share one handler, which tells them apart by view id.
                case R.id.fayin_nan_imgv:
                case R.id.fayin_nv_imgv:
                    changeFaYinImage(view);
                    break;

            }
        }
    };

    /**
     * Handles results on the main thread for switchFav's /collectionLoc call and for a JSON
     * (non-audio) reply to play()'s download. ret 0 opens a dialog whose confirm button sets the
     * star icon from isFav. ret 1001 opens LoginActivity with isToast and finishes. Any other
     * value opens an error dialog and stops the fy animation.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DeDailog.Builder builder = new DeDailog.Builder(RecordActivity.this);
            super.handleMessage(msg);
            String msgStr = "";
            Bundle data = msg.getData();
            int ret = data.getInt("ret");
            // Only switchFav puts isFav; Bundle.getBoolean gives false when the key is absent, as
            // it is for failures and for play()'s messages.
            final boolean isFav = data.getBoolean("isFav");//收藏的按钮的的值
            Log.i("收藏的按钮的的值", String.valueOf(isFav));
            msgStr = data.getString("msg");
            // Every request that reports here showed the progress dialog first, so it is closed
            // before any branch runs.
            ProgressBar.closeProgress();
            if (ret == 0) {
                builder.setTitle(RecordActivity.this.getResources().getText(R.string.dialog_title).toString())
                        .setMessage(msgStr)
                        .setPositiveButton(RecordActivity.this.getResources().getText(R.string.dialog_btn_confirm).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mNavFav.setImageDrawable(getResources().getDrawable(isFav ? R.drawable.icon_15_sel : R.drawable.icon_15_nor));
                                dialog.dismiss();

                            }
                        });
                // Skips the dialog while the activity is finishing, because a window cannot be
                // shown for a closing activity.
                if (!RecordActivity.this.isFinishing()) {
                    builder.create().show();
                }
            } else if (ret == 1001) {
                Intent intent = new Intent(RecordActivity.this, LoginActivity.class);
                intent.putExtra("isToast", true);
                startActivity(intent);
                finish();
            } else {
                builder.setTitle(RecordActivity.this.getResources().getText(R.string.dialog_title).toString())
                        .setMessage(msgStr)
                        .setPositiveButton(RecordActivity.this.getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                if (!RecordActivity.this.isFinishing()) {
                    builder.create().show();
                }
                voiceAnimationStop(mFaYinFyIv);
            }
        }
    };

    /**
     * Handles the /studyHistory result on the main thread. On ret 0 with isAdd equal to 1, it
     * stores the returned datas JSON as a StudyHistory object inside a Realm transaction; ret 1001
     * goes to login, and other values show an error dialog.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerSt = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String msgStr = "";
            DeDailog.Builder builder = new DeDailog.Builder(RecordActivity.this);
            Bundle data = msg.getData();
            int ret = data.getInt("ret");
            msgStr = data.getString("msg");
            ProgressBar.closeProgress();
            if (ret == 0) {
                // uploadHistory puts datas and isAdd only when ret is 0, so they are read only in
                // this branch.
                final String datas = data.getString("datas");
                int isAdd = data.getInt("isAdd");
                if (isAdd == 1) {
                    dataOperator.getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.createObjectFromJson(StudyHistory.class, datas);
                        }
                    });
                }
            } else if (ret == 1001) {
                Intent intent = new Intent(RecordActivity.this, LoginActivity.class);
                intent.putExtra("isToast", true);
                startActivity(intent);
                finish();
            } else {
                builder.setTitle(RecordActivity.this.getResources().getText(R.string.dialog_title).toString())
                        .setMessage(msgStr)
                        .setPositiveButton(RecordActivity.this.getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        }
    };

    /**
     * Plays the reference recording once play() has a local file, whether it was just downloaded
     * or already on disk. When the file finishes, the completion listener clears isPlaying,
     * releases the player and stops the fy animation. A failure (ret not 0) stops the animation
     * and disables the fy button until checkFile or downRecordFile enables it again.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerRecord = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int ret = 0;
            String msgStr = "";
            Bundle data = msg.getData();
            ret = data.getInt("ret");
            ProgressBar.closeProgress();
            if (ret == 0) {
                // An absolute path: the record root plus "record/" plus the file name.
                String recrodPath = data.getString("recrodPath");
                try {
                    // Replaces mMediaPlayer; play() has already called stopPlayMy, which released
                    // the old instance.
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(recrodPath);
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            isPlaying = false;
                            RecordActivity.this.stopPlayMy();
                            voiceAnimationStop(mFaYinFyIv);
                        }
                    });
                    // Prepares synchronously on the main thread; the source is a local file.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    isPlaying = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    voiceAnimationStop(mFaYinFyIv);
                }
            } else {
                voiceAnimationStop(mFaYinFyIv);
                msgStr = data.getString("msg");
                mFaYinFy.setClickable(false);
            }

        }
    };

    /**
     * Opens the screen without a category, so onCreate reads -1 and prev/next move through the
     * whole schema.
     */
    public static void start(Context context, long lid) {
        Intent intent = new Intent(context, RecordActivity.class);
        intent.putExtra("lid", lid);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with a category, which limits prev/next to items of that category within
     * the user's schema.
     */
    public static void start(Context context, long lid, int category) {
        Intent intent = new Intent(context, RecordActivity.class);
        intent.putExtra("lid", lid);
        intent.putExtra("category", category);
        context.startActivity(intent);
    }

    /**
     * Binds the views, reads the extras, and hides voice icons from a first look at the row.
     * onStart repeats the lookup and fills in the rest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_record_new);
        mNavBak = (ImageView) findViewById(R.id.nav_bak_btn);
        mNavFav = (ImageView) findViewById(R.id.nav_fav_btn);
        mBtnPre = (ImageView) findViewById(R.id.btn_pre);
        mBtnNext = (ImageView) findViewById(R.id.btn_next);
        mBtnRecord = (TextView) findViewById(R.id.btn_record);
        mToRecord = (ImageView) findViewById(R.id.to_record_iv);
        mBtnStop = (ImageView) findViewById(R.id.btn_stop);

        mNavSchema = (TextView) findViewById(R.id.nav_title);
        mBgRotate = (ImageView) findViewById(R.id.bg_rotate);
        // The cast works only if the voice_rotate resource's root element is a rotate animation,
        // since loadAnimation returns that root.
        animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.voice_rotate);
        mReLoc = (TextView) findViewById(R.id.record_loc);
        mBtnBg = (TextView) findViewById(R.id.btn_bg);
        mBtnCancel = (TextView) findViewById(R.id.btn_cancel);

        mScore = (TextView) findViewById(R.id.score);
        mFen = (TextView) findViewById(R.id.fen);
        mScoreText = (TextView) findViewById(R.id.score_result);
        mUploadText = (TextView) findViewById(R.id.loading_text);
        mUpload = (GifImageView) findViewById(R.id.loading);
        mSeekBar = (SeekBar) findViewById(R.id.replay_seek);
        imageChageView = (ImageView) findViewById(R.id.image_change);
        changeLinearLayout = (LinearLayout) findViewById(R.id.change_layout);
        // Lets long Mandarin text scroll inside the TextView instead of being cut off.
        mReLoc.setMovementMethod(ScrollingMovementMethod.getInstance());

        lid = getIntent().getLongExtra("lid", 0L);
        category = getIntent().getIntExtra("category", -1);


        mFaYinFy = (LinearLayout) findViewById(R.id.fayin_fy_btn);
        mFaYinPt = (LinearLayout) findViewById(R.id.fayin_pt_btn);
        mFaYinWd = (LinearLayout) findViewById(R.id.fayin_wd_btn);

        mFaYinNVlinear = (LinearLayout) findViewById(R.id.fanyinLinear);
        mFaYinFyIv = (ImageView) findViewById(R.id.fayin_fy_iv);
        mFaYinPtIv = (ImageView) findViewById(R.id.fayin_pt_iv);
        mFaYinWdIv = (ImageView) findViewById(R.id.fayin_wd_iv);
        mFaYinFyTv = (TextView) findViewById(R.id.fayin_fy_tv);
        mFaYinPtTv = (TextView) findViewById(R.id.fayin_pt_tv);
        mFaYinWdTv = (TextView) findViewById(R.id.fayin_wd_tv);

        mFaYinNanIv = (ImageView) findViewById(R.id.fayin_nan_imgv);
        mFaYinNvIv = (ImageView) findViewById(R.id.fayin_nv_imgv);


        // A missing row for lid gives -1 here and the toast in onStart. 1 hides the female icon, 2
        // hides the male icon, -1 hides both.
        isShowNNSH = setShowNV();
        if (isShowNNSH == 1) {
            mFaYinNvIv.setVisibility(View.GONE);
        } else if (isShowNNSH == 2) {
            mFaYinNanIv.setVisibility(View.GONE);
        } else if (isShowNNSH == -1) {
            mFaYinNvIv.setVisibility(View.GONE);
            mFaYinNanIv.setVisibility(View.GONE);
        }

    }


    /**
     * Besides choosing the icons, this also sets dataOperator, user, mRealm and mLocalism for the
     * rest of onCreate. Returns 0 when both male (record) and female (recordF) files are named, 1
     * for male only, 2 for female only, -1 for neither or when the item is missing.
     */
    private int setShowNV() {

        dataOperator = new DataOperator(this.getApplicationContext());
        user = dataOperator.getCurrentUser();
        mRealm = dataOperator.getRealm();
        mLocalism = mRealm.where(NewLocalism.class).equalTo("id", lid).findFirst();
        if (null == mLocalism) {
            return -1;
        }
        // TextUtils.isEmpty treats null and "" alike, so a field that was never set counts as
        // missing.
        if (!TextUtils.isEmpty(mLocalism.getRecord()) && !TextUtils.isEmpty(mLocalism.getRecordF())) {
            return 0;
        }
        if (!TextUtils.isEmpty(mLocalism.getRecord())) {
            return 1;
        }
        if (!TextUtils.isEmpty(mLocalism.getRecordF())) {
            return 2;
        }
        return -1;
    }

    /**
     * Runs each time the screen becomes visible and rebuilds it from the current lid. If the row
     * is missing it shows a toast and returns early, so no button listeners are attached. Order
     * matters: showNaNV sets isShowNNSH before initData uses it for the icons, and checkFile comes
     * last because, when isShowNNSH is 0, isExitFile reads the icon tags that initData sets.
     */
    @Override
    protected void onStart() {
        super.onStart();

        dataOperator = new DataOperator(this.getApplicationContext());
        user = dataOperator.getCurrentUser();
        mRealm = dataOperator.getRealm();
        mLocalism = mRealm.where(NewLocalism.class).equalTo("id", lid).findFirst();

        if (null == mLocalism) {
            Toast.makeText(this, getResources().getString(R.string.search_count_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        showNaNV();
        initNav();

        initData();
        initResultString();
        // dataOperator at this point is the instance initData assigned most recently.
        dataOperator.destoryRealm();

        checkFile();
    }

    /**
     * Makes the fy button clickable when the reference file for the chosen voice is already on
     * disk. Otherwise it starts a background download whose result sets clickability through
     * showFyBtn.
     */
    public void checkFile() {
        File file = isExitFile();
        if (file.exists())
            mFaYinFy.setClickable(true);
        else
           downRecordFile();
    }

    private void showNaNV() {
        Log.i("mLocalism.getSchema", "" + mLocalism.getSchema());
        // Uses the same 0/1/2 codes as setShowNV but never yields -1: both fields blank ends up as
        // 2. A null field counts as blank, as in setShowNV.
        if (!TextUtils.isEmpty(mLocalism.getRecord())
                && !TextUtils.isEmpty(mLocalism.getRecordF())) {
            isShowNNSH = 0;
        } else if (!TextUtils.isEmpty(mLocalism.getRecord())
                && TextUtils.isEmpty(mLocalism.getRecordF())) {
            isShowNNSH = 1;
        } else {
            isShowNNSH = 2;
        }

    }

    /**
     * Sets the title from the user's schema and the star icon from the Ucollection row for this
     * user name and lid. A missing row or a row with isFav false shows the unselected star.
     */
    private void initNav() {
        dataOperator = new DataOperator(RecordActivity.this);
        user = dataOperator.getCurrentUser();
        String schema = NewLocalism.getSchema(RecordActivity.this, user.getSchema());
        mNavSchema.setText(schema);
        imageChageView.setVisibility(View.INVISIBLE);

        mNavBak.setVisibility(View.VISIBLE);
        mNavBak.setOnClickListener(mOnClickListener);

        boolean isFav = false;
        Ucollection ucollection = dataOperator.getRealm().where(Ucollection.class).equalTo("uname", user.getUname()).equalTo("lid", lid).findFirst();
        if (null != ucollection && ucollection.isFav()) {
            isFav = true;
        }
        mNavFav.setImageDrawable(getResources().getDrawable(isFav ? R.drawable.icon_15_sel : R.drawable.icon_15_nor));
        mNavFav.setVisibility(View.VISIBLE);
        mNavFav.setOnClickListener(mOnClickListener);
        dataOperator.destoryRealm();
    }

    // 将字符串拆分为单个字符，并放到数组中
    public static String[] getStr(String str) {
        List<String> reList = new ArrayList<String>();
        byte[] strBytes = str.replaceAll(" ", "").getBytes();
        for (int i = 0; i < strBytes.length; ) {
            if ((strBytes[i] & 0xFF) > 128) { // 如果是汉字（中日韩统一表意符号）
                reList.add(new String(strBytes, i, 3)); // 则将3个字节转换为一个Unicode
                i += 3;
            } else {

                reList.add(new String(strBytes, i, 1)); // 否则为一个ASCII（半角效果）
                i += 1;
            }
        }
        String[] strArray = reList
                .toArray(new String[reList.size()]);
        return strArray;
    }

    /**
     * Fills the screen for the current row: the indented Mandarin text, every listener, the
     * record/upload state, the voice icons and fy label for the user's schema, wavFilePath, and
     * whether the wd button shows.
     */
    private void initData() {
        mReLoc.setText("        " + mLocalism.getMandarin());
        mBtnPre.setOnClickListener(mOnClickListener);
        mBtnNext.setOnClickListener(mOnClickListener);
        mBtnRecord.setOnClickListener(mOnClickListener);
        mBtnStop.setOnClickListener(mOnClickListener);
        mBtnCancel.setOnClickListener(mOnClickListener);
        mBtnBg.setOnClickListener(mOnClickListener);
        mToRecord.setOnClickListener(mOnClickListener);

        mFaYinFy.setOnClickListener(mOnClickListener);
        mFaYinPt.setOnClickListener(mOnClickListener);
        mFaYinWd.setOnClickListener(mOnClickListener);
        mFaYinFy.setOnTouchListener(mOnTouchListener);
        mFaYinPt.setOnTouchListener(mOnTouchListener);
        mFaYinWd.setOnTouchListener(mOnTouchListener);

        mFaYinNanIv.setOnClickListener(mOnClickListener);
        mFaYinNvIv.setOnClickListener(mOnClickListener);


        // If UploadHelper still holds a task for this lid, the screen enters the uploading state
        // through uploading(), which also calls stopRecord and upload(). Otherwise it goes to the
        // idle state.
        if (UploadHelper.getInstance().isUploading(lid)) {
            uploading();
        } else {
            prepare();
        }

        dataOperator = new DataOperator(this);
        User users = dataOperator.getCurrentUser();
        String faYinSchema = "";

        // Hidden by default. Only the schemas listed below show it, through showNNIcon, and any
        // other schema leaves both the icon row and the fy label empty.
        mFaYinNVlinear.setVisibility(View.GONE);
        switch (users.getSchema()) {
            // Yueyu first marks male as selected, then showNNIcon can switch to female when
            // isShowNNSH is 2.
            case NewLocalism.SCHEMA_YUEYU:
                mFaYinNvIv.setImageResource(R.drawable.icon_16_2_nor);
                mFaYinNanIv.setImageResource(R.drawable.icon_16_1_sel);
                mFaYinNvIv.setTag(R.drawable.icon_16_2_nor);
                mFaYinNanIv.setTag(R.drawable.icon_16_1_sel);
                mFaYinNVlinear.setVisibility(View.VISIBLE);
                mFaYinNanIv.setTag(R.drawable.icon_16_1_sel);
                showNNIcon();

                faYinSchema = "听粤语发音";
                break;
            case NewLocalism.SCHEMA_SHANXI_GZ:
                showNNIcon();
                faYinSchema = "听关中话发音";
                break;
            case NewLocalism.SCHEMA_SHANGHAI:
                showNNIcon();
                faYinSchema = "听上海话发音";
                break;
            case NewLocalism.SCHEMA_SHANXI_SB:
                showNNIcon();
                faYinSchema = "听陕北话发音";
                break;
        }
        mFaYinFyTv.setText(faYinSchema);

        wavFilePath = RecordHelper.getWavPath(String.valueOf(lid), users.getUname());
        File file = new File(wavFilePath);
        // The wd button is visible only once a take exists at the path for this lid and user.
        if (file.exists()) {
            mFaYinWd.setVisibility(View.VISIBLE);
        } else {
            mFaYinWd.setVisibility(View.INVISIBLE);
        }

        dataOperator.destoryRealm();
    }

    /**
     * Shows the voice icons that match isShowNNSH and marks one as selected: male by default for
     * 0, male for 1, female for 2. The tags mirror the images because getTag, not the image, is
     * what play, playM and isExitFile read, and they read it only when isShowNNSH is 0.
     */
    private void showNNIcon() {
        if (isShowNNSH == 0) {
            mFaYinNvIv.setImageResource(R.drawable.icon_16_2_nor);
            mFaYinNanIv.setImageResource(R.drawable.icon_16_1_sel);
            mFaYinNvIv.setTag(R.drawable.icon_16_2_nor);
            mFaYinNanIv.setTag(R.drawable.icon_16_1_sel);
            mFaYinNVlinear.setVisibility(View.VISIBLE);
        } else if (isShowNNSH == 1) {
            mFaYinNvIv.setVisibility(View.GONE);
            mFaYinNanIv.setImageResource(R.drawable.icon_16_1_sel);
            mFaYinNanIv.setVisibility(View.VISIBLE);
            mFaYinNvIv.setTag(R.drawable.icon_16_2_nor);
            mFaYinNanIv.setTag(R.drawable.icon_16_1_sel);
            mFaYinNVlinear.setVisibility(View.VISIBLE);
        } else if (isShowNNSH == 2) {
            mFaYinNvIv.setImageResource(R.drawable.icon_16_2_sel);
            mFaYinNanIv.setVisibility(View.GONE);
            mFaYinNvIv.setVisibility(View.VISIBLE);
            mFaYinNvIv.setTag(R.drawable.icon_16_2_sel);
            mFaYinNVlinear.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stops every kind of playback and all three animations, unselects both icons, then selects
     * the one tapped. checkFile then updates the fy button for the newly chosen voice's file.
     */
    private void changeFaYinImage(View view) {
        stopPlayMy();
        voiceAnimationStop(mFaYinFyIv);
        voiceAnimationStop(mFaYinPtIv);
        voiceAnimationStop(mFaYinWdIv);

        mFaYinNvIv.setImageResource(R.drawable.icon_16_2_nor);
        mFaYinNanIv.setImageResource(R.drawable.icon_16_1_nor);
        mFaYinNvIv.setTag(R.drawable.icon_16_2_nor);
        mFaYinNanIv.setTag(R.drawable.icon_16_1_nor);
        if (view.getId() == R.id.fayin_nv_imgv) {
            mFaYinNvIv.setImageResource(R.drawable.icon_16_2_sel);
            mFaYinNvIv.setTag(R.drawable.icon_16_2_sel);
        } else {
            mFaYinNanIv.setImageResource(R.drawable.icon_16_1_sel);
            mFaYinNanIv.setTag(R.drawable.icon_16_1_sel);
        }
        checkFile();
    }

    /**
     * Speaks the item's Mandarin text with TTSHelper in the voice that isShowNNSH and the icon
     * tags select. stopPlayMy always clears isPlaying, so a sound that is already playing is
     * stopped rather than blocking this one.
     */
    void playM() {
        stopPlayMy();
        if (isPlaying == true)
            return;

        dataOperator = new DataOperator(this);
        user = dataOperator.getCurrentUser();
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();

        // When both voices exist but neither tag shows selected, no setLangMode call is made and
        // the previous mode stays.
        if (isShowNNSH == 0) {
            if ((int) mFaYinNanIv.getTag() == R.drawable.icon_16_1_sel) {
                TTSHelper.getInstance().setLangMode(TextToSpeech.OKV_MANDARIN_MALE);
            } else if ((int) mFaYinNvIv.getTag() == R.drawable.icon_16_2_sel) {
                TTSHelper.getInstance().setLangMode(TextToSpeech.OKV_MANDARIN_FEMALE);
            }
        } else if (isShowNNSH == 1) {
            TTSHelper.getInstance().setLangMode(TextToSpeech.OKV_MANDARIN_MALE);
        } else if (isShowNNSH == 2) {
            TTSHelper.getInstance().setLangMode(TextToSpeech.OKV_MANDARIN_FEMALE);
        }
        voiceAnimationStart(mFaYinPtIv);
        TTSHelper mTTSHelper = TTSHelper.getInstance();
        // The animation is stopped through runOnUiThread so the view is changed on the main thread
        // whatever thread TTSHelper calls back on.
        mTTSHelper.setSpeakEndListener(new TTSHelper.SpeakEndListener() {
            @Override
            public void onComp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        voiceAnimationStop(mFaYinPtIv);
                    }
                });
                Logger.i("speak end");
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        voiceAnimationStop(mFaYinPtIv);
                    }
                });
                Logger.i("speak error");
            }
        });
        mTTSHelper.speak(mLocalism.getMandarin());
        // Marking TTS as playing lets the next stopPlayMy close TTSHelper, which it does only
        // while isPlaying is true.
        isPlaying = true;
        dataOperator.destoryRealm();
    }

    /**
     * Toggles the favourite in Realm first, then reports the new value to /collectionLoc; the star
     * icon changes only when the user confirms the success dialog in handler. The one-element
     * array lets the anonymous Transaction hand its result back, and executeTransaction runs
     * synchronously, so isFav[0] is set before the map is built.
     */
    private void switchFav() {


        final Date date = new Date();
        final boolean[] isFav = new boolean[1];
        dataOperator = new DataOperator(RecordActivity.this);
        user = dataOperator.getCurrentUser();
        dataOperator.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Ucollection ucollection = realm.where(Ucollection.class).equalTo("uname", user.getUname()).equalTo("lid", lid).findFirst();
                // The first tap creates the row already marked as favourite, with id set to the
                // lid as text.
                if (null == ucollection) {
                    Ucollection newUcollection = new Ucollection();
                    newUcollection.setCreate_time(date);
                    newUcollection.setLid(lid);
                    newUcollection.setId("" + lid);
                    newUcollection.setSchema(user.getSchema());
                    newUcollection.setUname(user.getUname());
                    isFav[0] = true;
                    newUcollection.setFav(isFav[0]);
                    realm.copyToRealm(newUcollection);
                } else {
                    // An existing row just flips: true becomes false and false becomes true.
                    isFav[0] = ucollection.isFav() ? false : true;
                    ucollection.setFav(isFav[0]);
                }
            }
        });


        map = new HashMap<String, String>();
        map.put("sessid", user.getSessid());
        map.put("lid", "" + lid);
        map.put("schema", "" + user.getSchema());
        map.put("isFav", String.valueOf(isFav[0]));
        ProgressBar.showProgress(RecordActivity.this, null, null);
        // A single Message and Bundle serve both callbacks. A JSON error re-enters onFailure only
        // before anything has been sent, so the message is sent once.
        final Message sendMsg = new Message();

        final Bundle data = new Bundle();

        OKHttp.getPostCall("/collectionLoc", map).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                int ret = -1;
                Log.i("onFailure", call.toString());
                data.putInt("ret", ret);
                String msgStr = RecordActivity.this.getResources().getText(R.string.sys_net_error).toString();
                data.putString("msg", msgStr);
                sendMsg.setData(data);
                handler.sendMessage(sendMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-200 status closes the body and reuses the failure path, which shows the
                // network-error text.
                if (response.code() == 200) {
                    String str = response.body().string();
                    Log.i("onResponse", str);
                    if (null != str) {
                        try {
                            JSONObject json = new JSONObject(str);

                            int ret = json.getInt("ret");
                            String msg = json.getString("msg");

                            data.putInt("ret", ret);
                            data.putBoolean("isFav", isFav[0]);//收藏按钮的值
                            data.putString("msg", msg);

                            sendMsg.setData(data);
                            handler.sendMessage(sendMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailure(call, new IOException(e));
                        }

                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });

        dataOperator.destoryRealm();
    }

    /**
     * Moves to the neighbouring item within the user's schema, and within category when it is not
     * -1. Next takes the smallest id above lid; previous takes the largest id below it. Example:
     * with ids 8, 12 and 15 and lid 10, next gives 12 and previous gives 8. With no neighbour it
     * shows a toast and keeps the current item; otherwise it updates lid and rebuilds the nav bar
     * and content.
     */
    private void switchTo(boolean next) {
        Log.i("当前的lid的值", "" + lid);
        NewLocalism newLocalism = null;
        dataOperator = new DataOperator(this);
        RealmResults<NewLocalism> rs;
        if (next) {
            if (this.category == -1) {
                rs = dataOperator.getRealm().where(NewLocalism.class).greaterThan("id", lid).equalTo("schema", dataOperator.getCurrentUser().getSchema()).findAllSorted("id", Sort.ASCENDING);
            } else {
                rs = dataOperator.getRealm().where(NewLocalism.class).greaterThan("id", lid).equalTo("schema", dataOperator.getCurrentUser().getSchema()).equalTo("category", this.category).findAllSorted("id", Sort.ASCENDING);
            }
        } else {
            if (this.category == -1) {
                rs = dataOperator.getRealm().where(NewLocalism.class)
                        .lessThan("id", lid).equalTo("schema", dataOperator.getCurrentUser().getSchema())
                        .findAllSorted("id", Sort.DESCENDING);
            } else {
                rs = dataOperator.getRealm().where(NewLocalism.class)
                        .lessThan("id", lid).equalTo("schema", dataOperator.getCurrentUser().getSchema())
                        .equalTo("category", this.category).findAllSorted("id", Sort.DESCENDING);
            }
        }
        if (null != rs && rs.size() != 0) {
            newLocalism = rs.first();
            Log.i("上一下下一个lid的值", "" + newLocalism.getId());


        }
        if (null == newLocalism) {
            Toast.makeText(this, getResources().getString(R.string.search_count_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        mLocalism = newLocalism;
        lid = newLocalism.getId();

        showNaNV();
        initNav();
        initData();

        dataOperator.destoryRealm();

    }

    /**
     * Idle state: the record button shows and the stop button, upload indicator and rotation are
     * hidden. The stored grade decides whether the score label shows.
     */
    private void prepare() {
        mBtnBg.setVisibility(View.INVISIBLE);
        mBtnCancel.setVisibility(View.INVISIBLE);
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        mUpload.setVisibility(View.GONE);
        mUploadText.setVisibility(View.GONE);
        dataOperator = new DataOperator(this);
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();
        setGrade(mLocalism.getGrade());
        stopProgress();
        dataOperator.destoryRealm();
    }

    /**
     * Recording state: the large record icon gives way to the stop button, a new take starts, and
     * the rotating ring runs until uploading() stops it.
     */
    private void recording() {
        mBtnBg.setVisibility(View.INVISIBLE);
        mToRecord.setVisibility(View.GONE);
        mBtnCancel.setVisibility(View.INVISIBLE);
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.VISIBLE);
        mUpload.setVisibility(View.GONE);
        mUploadText.setVisibility(View.GONE);
        dataOperator = new DataOperator(this);
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();
        setGrade(mLocalism.getGrade());
        this.startRecord();
        this.startProgress();
        dataOperator.destoryRealm();
    }

    /**
     * Stops recording and the progress ring, sends the take for scoring, then shows the "mine"
     * button, since a wav should now exist.
     */
    private void uploading() {
        mBtnCancel.setVisibility(View.INVISIBLE);
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        mUpload.setVisibility(View.INVISIBLE);
        mUploadText.setVisibility(View.INVISIBLE);
        stopProgress();
        setGrade(0);
        stopRecord();
        upload();
        mFaYinWd.setVisibility(View.VISIBLE);
    }

    /**
     * Posts a study-history entry for this lid with its category as sub_cate; handlerSt handles
     * the result on the main thread. It runs right after uploading() when the user stops a take.
     */
    private void uploadHistory() {

        stopProgress();
        dataOperator = new DataOperator(this);
        final User user = dataOperator.getCurrentUser();
        NewLocalism localism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();
        Map map = new HashMap<String, String>();
        map.put("sessid", user.getSessid());
        map.put("lid", "" + lid);
        map.put("sub_cate", "" + localism.getCategory());
        map.put("schema", "" + user.getSchema());
        final Message sendMsg = new Message();
        final Bundle data = new Bundle();
        ProgressBar.showProgress(RecordActivity.this, null, null);
        OKHttp.getPostCall("/studyHistory", map).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                int ret = -1;
                Log.i("onFailure", call.toString());
                data.putInt("ret", ret);
                String msgStr = RecordActivity.this.getResources().getText(R.string.sys_net_error).toString();
                data.putString("msg", msgStr);
                sendMsg.setData(data);
                handlerSt.sendMessage(sendMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same status handling as switchFav: a non-200 status or bad JSON falls through to
                // onFailure, which reports ret -1 with the network-error text.
                if (response.code() == 200) {
                    String str = response.body().string();
                    Log.i("onResponse", str);
                    if (null != str) {
                        try {
                            JSONObject json = new JSONObject(str);
                            int ret = json.getInt("ret");
                            data.putInt("ret", ret);
                            String msgStr = json.getString("msg");
                            if (ret == 0) {
                                String datas = json.getString("datas");
                                data.putString("datas", datas);
                                int isAdd = json.getInt("isAdd");
                                data.putInt("isAdd", isAdd);
                            }
                            data.putString("msg", msgStr);
                            sendMsg.setData(data);
                            handlerSt.sendMessage(sendMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailure(call, new IOException(e));
                        }
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });

        dataOperator.destoryRealm();
    }

    /**
     * A grade above 0 shows only the fen label; 0 or less hides the score, the feedback text and
     * the label. uploading() passes 0 to clear the old result before a new score arrives.
     */
    private void setGrade(int grade) {
        if (grade > 0) {
            mFen.setVisibility(View.VISIBLE);
        } else {
            mScore.setVisibility(View.GONE);
            mScoreText.setVisibility(View.GONE);
            mFen.setVisibility(View.GONE);
        }
    }

    /**
     * 方言音效的动画渲染
     */
    public void voiceAnimationStart(ImageView imageView) {
        // The voice_frame resource must be an animation-list for the cast to AnimationDrawable to
        // work.
        imageView.setImageResource(R.drawable.voice_frame);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
        frameAnimation.start();
    }

    /**
     * 停止动画渲染
     */
    public void voiceAnimationStop(ImageView imageView) {
        imageView.setImageResource(R.drawable.voice_frame);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
        frameAnimation.stop();
        // Ends on the static speaker icon, so the button looks idle once the frames stop.
        imageView.setImageResource(R.drawable.icon_14_3);
    }

    /**
     * Builds the File for the reference recording of the chosen voice: the record root plus
     * "record/" plus record or recordF. It does not check that the file exists. When isShowNNSH is
     * 0 and neither tag shows selected, str stays empty and the File points at the record root
     * itself.
     */
    public File isExitFile() {
        dataOperator = new DataOperator(this);
        user = dataOperator.getCurrentUser();
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();

        String str = "";
        Log.i("record", "" + mLocalism.getRecord());
        Log.i("recordF", "" + mLocalism.getRecord());
        if (isShowNNSH == 0) {
            if ((int) mFaYinNanIv.getTag() == R.drawable.icon_16_1_sel) {
                str = "record/" + mLocalism.getRecord();
            } else if ((int) mFaYinNvIv.getTag() == R.drawable.icon_16_2_sel) {
                str = "record/" + mLocalism.getRecordF();
            }
        } else {
            // Codes other than 1 and 2 fall back to the male file name.
            if (isShowNNSH == 1) {
                str = "record/" + mLocalism.getRecord();
            } else if (isShowNNSH == 2) {
                str = "record/" + mLocalism.getRecordF();
            } else {
                str = "record/" + mLocalism.getRecord();
            }
        }
        String story_path = BaseApplication.getInstance().getRecordPath();
        File faYinFile = new File(story_path + str);
        return faYinFile;
    }

    /**
     * Plays the reference recording, downloading it first when it is missing. The path is chosen
     * by the same rules as isExitFile. Both the cached and the downloaded cases end in a
     * handlerRecord message carrying the absolute path, so playback starts in one place.
     */
    private void play() {
        voiceAnimationStart(mFaYinFyIv);

        stopPlayMy();
        if (isPlaying == true)
            return;

        dataOperator = new DataOperator(this);
        user = dataOperator.getCurrentUser();
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();
        String recrodPath = null;
        Log.i("record", "" + mLocalism.getRecord());
        Log.i("recordF", "" + mLocalism.getRecord());
        if (isShowNNSH == 0) {
            if ((int) mFaYinNanIv.getTag() == R.drawable.icon_16_1_sel) {
                recrodPath = "record/" + mLocalism.getRecord();
            } else if ((int) mFaYinNvIv.getTag() == R.drawable.icon_16_2_sel) {
                recrodPath = "record/" + mLocalism.getRecordF();
            }
        } else {
            if (isShowNNSH == 1) {
                recrodPath = "record/" + mLocalism.getRecord();
            } else if (isShowNNSH == 2) {
                recrodPath = "record/" + mLocalism.getRecordF();
            } else {
                recrodPath = "record/" + mLocalism.getRecord();
            }
        }

        String story_path = BaseApplication.getInstance().getRecordPath();
        File faYinFile = new File(story_path + recrodPath);
        if (!faYinFile.exists()) {
            //去下载
            ProgressBar.showProgress(RecordActivity.this, null, null);
            // The server receives the relative path, "record/" plus the file name, and stores the
            // file under the same relative path locally.
            Map<String, String> params = new HashMap<String, String>();
            params.put("recordPath", recrodPath);
            Call call = OKHttp.getPostCall("/downloadFyFile", params);
            final Message sendMsg = new Message();
            final Bundle data = new Bundle();
            final String finalRecrodPath = recrodPath;
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    int ret = -1;
                    data.putInt("ret", ret);
                    String msgStr = RecordActivity.this.getResources().getText(R.string.sys_net_error).toString();
                    data.putString("msg", msgStr);
                    sendMsg.setData(data);
                    handlerRecord.sendMessage(sendMsg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int ret = response.code();
                    InputStream is = null;
                    // The body is copied to disk in 2048-byte chunks.
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    response.body().contentType();
                    response.body().source();
                    Log.i("contenttype", response.body().contentType().toString());
                    Log.i("source", response.body().source().toString());
                    if (ret == 200) {
                        String contentType = response.body().contentType().toString();

                        // Only an exact audio/mpeg media type, with no parameters, counts as the
                        // file; any other 200 body is read as a JSON error reply.
                        if ("audio/mpeg".equalsIgnoreCase(contentType)) {
                            try {
                                is = response.body().byteStream();
                                response.body().contentLength();
                                String story_path = BaseApplication.getInstance().getRecordPath();
                                String fileName = story_path + finalRecrodPath;
                                // Keeps everything up to and including the last slash. For example
                                // ".../record/a1.mp3" gives ".../record/", which is created when
                                // it does not exist yet.
                                String filePath = fileName.substring(0, fileName.lastIndexOf("/") + 1);
                                File file = new File(filePath);
                                Log.i("文件存放目录", filePath);
                                if (file.exists() == false) {
                                    file.mkdirs();
                                }
                                File path = new File(fileName);
                                fos = new FileOutputStream(path);
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                                fos.flush();

                                data.putInt("ret", 0);
                                data.putString("msg", "文件下载成功");
                                data.putString("recrodPath", story_path + finalRecrodPath);
                                sendMsg.setData(data);
                                handlerRecord.sendMessage(sendMsg);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Deletes any partial file so that a later exists() check does not
                                // treat a cut-off download as cached.
                                new File(BaseApplication.getInstance().getRecordPath() + finalRecrodPath).delete();

                                Log.d("error", "文件下载失败");
                                data.putInt("ret", -1);
                                data.putString("msg", "文件下载失败");
                                sendMsg.setData(data);
                                handlerRecord.sendMessage(sendMsg);
                            } finally {
                                try {
                                    if (is != null)
                                        is.close();
                                    if (fos != null)
                                        fos.close();
                                } catch (IOException e) {
                                    data.putInt("ret", -1);
                                    data.putString("msg", "文件下载失败");
                                    sendMsg.setData(data);
                                    handlerRecord.sendMessage(sendMsg);
                                }
                            }
                        } else {
                            // A 200 reply that is not audio carries ret and msg. It goes to
                            // handler, which shows them in a dialog instead of trying to play.
                            String str = response.body().string();

                            try {
                                JSONObject json = new JSONObject(str);

                                int ret1 = json.getInt("ret");
                                data.putInt("ret", ret1);
                                String msg = json.getString("msg");
                                data.putString("msg", msg);

                                sendMsg.setData(data);
                                handler.sendMessage(sendMsg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onFailure(call, new IOException(e));
                            }
                        }
                    } else {
                        // A non-200 status closes the body and reports ret -1 to handlerRecord,
                        // which disables the fy button.
                        response.close();
                        onFailure(call, new IOException("HTTP " + ret));
                    }
                }
            });

        } else {
            //播放
            Message message = new Message();
            Bundle data = new Bundle();
            data.putInt("ret", 0);
            data.putString("msg", "文件下载成功");
            // Uses the same message shape as a finished download, so handlerRecord treats a cached
            // file and a downloaded one alike.
            data.putString("recrodPath", story_path + recrodPath);
            message.setData(data);
            handlerRecord.sendMessage(message);
        }
        dataOperator.destoryRealm();
    }

    /**
     * Root folder for downloaded reference recordings; relative "record/..." paths are added to
     * it.
     */
    public String getStoryPath() {
        return BaseApplication.getInstance().getRecordPath();
    }

    /**
     * Prefetches the reference file for the chosen voice so the fy button can be enabled. It uses
     * the same path rules and write logic as play(), but the only result is a change in the
     * button's clickability through showFyBtn; no dialog or message is shown. A non-200 status
     * leaves the button as it was.
     */
    public void downRecordFile() {
        String recrodPath = "";
        dataOperator = new DataOperator(this);
        user = dataOperator.getCurrentUser();
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();

        Log.i("record", "" + mLocalism.getRecord());
        Log.i("recordF", "" + mLocalism.getRecord());
        if (isShowNNSH == 0) {
            if ((int) mFaYinNanIv.getTag() == R.drawable.icon_16_1_sel) {
                recrodPath = "record/" + mLocalism.getRecord();
            } else if ((int) mFaYinNvIv.getTag() == R.drawable.icon_16_2_sel) {
                recrodPath = "record/" + mLocalism.getRecordF();
            }
        } else {
            if (isShowNNSH == 1) {
                recrodPath = "record/" + mLocalism.getRecord();
            } else if (isShowNNSH == 2) {
                recrodPath = "record/" + mLocalism.getRecordF();
            } else {
                recrodPath = "record/" + mLocalism.getRecord();
            }
        }

        //去下载
        Map<String, String> params = new HashMap<String, String>();
        params.put("recordPath", recrodPath);
        Call call = OKHttp.getPostCall("/downloadFyFile", params);
        final Message sendMsg = new Message();
        final Bundle data = new Bundle();
        final String finalRecrodPath = recrodPath;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFyBtn(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int ret = response.code();
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                response.body().contentType();
                response.body().source();
                Log.i("contenttype", response.body().contentType().toString());
                Log.i("source", response.body().source().toString());
                if (ret == 200) {
                    String contentType = response.body().contentType().toString();

                    if ("audio/mpeg".equalsIgnoreCase(contentType)) {
                        try {
                            is = response.body().byteStream();
                            response.body().contentLength();
                            String story_path = getStoryPath();
                            String fileName = story_path + finalRecrodPath;
                            String filePath = fileName.substring(0, fileName.lastIndexOf("/") + 1);
                            File file = new File(filePath);
                            Log.i("文件存放目录", filePath);
                            if (file.exists() == false) {
                                file.mkdirs();
                            }
                            File path = new File(fileName);
                            fos = new FileOutputStream(path);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();

                            data.putInt("ret", 0);
                            data.putString("msg", "文件下载成功");
                            data.putString("recrodPath", getStoryPath() + finalRecrodPath);
                            sendMsg.setData(data);
                            showFyBtn(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Deletes any partial file so that checkFile does not treat it as
                            // present on a later visit.
                            new File(getStoryPath() + finalRecrodPath).delete();

                            Log.d("error", "文件下载失败");
                            showFyBtn(false);
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                                if (fos != null)
                                    fos.close();
                            } catch (IOException e) {
                                showFyBtn(false);
                            }
                        }
                    } else {
                        String str = response.body().string();

                        try {
                            JSONObject json = new JSONObject(str);

                            int ret1 = json.getInt("ret");
                            data.putInt("ret", ret1);
                            String msg = json.getString("msg");
                            data.putString("msg", msg);

                            sendMsg.setData(data);
                            showFyBtn(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Used from OkHttp callback threads, so the clickability change is posted to the main thread.
     */
    public void showFyBtn(final boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag) {
                    mFaYinFy.setClickable(true);
                } else {
                    mFaYinFy.setClickable(false);
                }
            }
        });
    }

    /**
     * UploadHelper is a singleton, so a task added here can still be running after the screen is
     * reopened; initData checks for that through isUploading.
     */
    private UploadHelper mUploadHelper = UploadHelper.getInstance();
    /**
     * Gets the scoring result for a take. A result for another lid (for example after prev/next)
     * is dropped. A matching result is scored by setResult, the idle buttons come back, and the
     * score and feedback text are shown. An error only stops the rotation.
     */
    private UploadHelper.ResultListener mResultListener = new UploadHelper.ResultListener() {
        @Override
        public void onResult(long lid, String result) {
            if (RecordActivity.this.lid != lid) return;
            dataOperator = new DataOperator(RecordActivity.this);
            mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();
            RecordActivity.this.lid = mLocalism.getId();
            setResult(result);
            mBtnBg.setVisibility(View.INVISIBLE);
            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnRecord.setVisibility(View.VISIBLE);
            mBtnStop.setVisibility(View.INVISIBLE);
            mUpload.setVisibility(View.GONE);
            mUploadText.setVisibility(View.GONE);
            stopProgress();
            mScore.setVisibility(View.VISIBLE);
            mScoreText.setVisibility(View.VISIBLE);
            mFen.setVisibility(View.INVISIBLE);
            dataOperator.destoryRealm();
        }

        @Override
        public void onError(String msg) {
            stopProgress();

        }
    };

    /**
     * Queues the take at wavFilePath under the item's id, sets this screen's listener and starts
     * sending. wavFilePath must already be set by initData.
     */
    private void upload() {
        dataOperator = new DataOperator(RecordActivity.this);
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();

        mUploadHelper.addTask(mLocalism.getId(), wavFilePath);
        mUploadHelper.setResultListener(mResultListener);
        mUploadHelper.upload();
        dataOperator.destoryRealm();
    }

    /**
     * Removes any queued upload for this item and returns to the idle state.
     */
    private void cancel() {
        dataOperator = new DataOperator(RecordActivity.this);
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();

        mUploadHelper.removeTask(mLocalism.getId());
        prepare();
        dataOperator.destoryRealm();
    }


    /**
     * The rotating ring shows during recording; stopProgress clears it.
     */
    public void startProgress() {
        mBgRotate.setVisibility(View.VISIBLE);
        mBgRotate.startAnimation(animation);
    }

    /**
     * set the progress normal
     */
    protected void stopProgress() {
        mBgRotate.clearAnimation();
        mBgRotate.invalidate();
        mBgRotate.setVisibility(View.GONE);
    }

    /**
     * Each take gets a new RecordHelper keyed by item id and user name, the same pair initData
     * passes to RecordHelper.getWavPath.
     */
    protected void startRecord() {
        dataOperator = new DataOperator(RecordActivity.this);
        user = dataOperator.getCurrentUser();
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();
        mRecordHelper = new RecordHelper(null, null, String.valueOf(mLocalism.getId()), user.getUname());
        mRecordHelper.startRecord();
        dataOperator.destoryRealm();
    }

    /**
     * mRecordHelper is null until the first take on this screen, so stopping without a take does
     * nothing.
     */
    protected void stopRecord() {
        if (null != mRecordHelper) {
            mRecordHelper.clearRecord();
            mRecordHelper.stopRecord();
        }
    }


    /**
     * Releases any player or TTS, then closes the Realm taken in setShowNV and onStart.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayMy();
        if (null != mRealm) mRealm.close();
    }

    /**
     * Rebuilt on each onStart. The six lists must stay in this order, because getResultString
     * indexes them by error count.
     */
    private void initResultString() {
        errInfo = new ArrayList<ArrayList<String>>();
        ArrayList<String> info0 = new ArrayList<String>();

        info0.add(new String("恭喜，您读的非常好，完全正确！"));
        info0.add(new String("您读的太好了，全对了！"));
        errInfo.add(info0);

        ArrayList<String> info1 = new ArrayList<String>();
        info1.add(new String("恭喜您，您的朗读很准确，只错了1个哦!"));
        info1.add(new String("您的朗读已经快接近完美了，加油！"));
        info1.add(new String("再加把油，马上就全对了哦！"));
        errInfo.add(info1);

        ArrayList<String> info2 = new ArrayList<String>();
        info2.add(new String("您读的很不错，继续加油！"));
        info2.add(new String("您的朗读只有2处错误，加油！"));
        errInfo.add(info2);

        ArrayList<String> info3 = new ArrayList<String>();
        info3.add(new String("您的朗读整体不错，请继续努力！"));
        info3.add(new String("您的朗读有3处错误，期待下次能全对！"));
        errInfo.add(info3);

        ArrayList<String> info4 = new ArrayList<String>();
        info4.add(new String("有4处错误哦，还需加油哦！"));
        info4.add(new String("您的朗读还有提高的空间哦!"));
        errInfo.add(info4);

        ArrayList<String> info = new ArrayList<String>();
        info.add(new String("您的朗读错误偏多，还需要继续努力哦！"));
        info.add(new String("您的朗读错误偏多，期待下次能更好哦"));
        errInfo.add(info);
    }

    // errNum: the number of the error
    private String getResultString(int errNum) {
        ArrayList<String> tmp;
        if (errNum <= 5) {
            tmp = errInfo.get(errNum);
        } else {
            tmp = errInfo.get(errInfo.size() - 1);
        }
        int len = tmp.size();
        Random random = new Random();
        int posInfo = random.nextInt(len);
        return tmp.get(posInfo);
    }

    /**
     * Scores a comma-separated reply from UploadHelper. A null reply shows a network-failure
     * message, and a first token of "2" shows that the schema cannot be scored. Otherwise tokens
     * are matched in order to the characters of the item's localism text, skipping the full-width
     * comma '，', and each "0" counts as an error. The score is written to the Localism row with
     * the same id through the default Realm.
     */
    public void setResult(String reply) {
        dataOperator = new DataOperator(RecordActivity.this);
        mLocalism = dataOperator.getRealm().where(NewLocalism.class).equalTo("id", lid).findFirst();
        if (reply != null) {
            String[] result = reply.split(",");
            if (!result[0].equals("2")) {
                String mandarin = mLocalism.getLocalism();
                int len = mandarin.length();
                int[] flag = new int[len];
                for (int i = 0; i < len; i++) {
                    flag[i] = 0;
                }
                int curLen = 0;
                int curErr = 0;
                // Stops at the end of the text or the end of the tokens, whichever comes first, so
                // extra tokens or extra characters are ignored.
                for (int i = 0; (i < len) && (curLen < result.length); i++) {
                    if (mandarin.charAt(i) == '，') continue;
                    if (result[curLen].equals("0")) {
                        flag[i] = 1;
                        curErr++;
                    }
                    curLen++;
                }

                int score = 0;
                int resultLen = result.length;
                // A clean read scores 99. Otherwise the score is 50 + (int)(50 × (tokens − errors)
                // / tokens). Example: 8 tokens with 2 errors gives 0.75, then 37.5, truncated to
                // 37, for 87. Every token wrong gives 50.
                if (0 == curErr) {
                    score = 99;
                } else {
                    double tmp = (double) (resultLen - curErr) / (double) resultLen;
                    score = 50 + (int) (50.0 * tmp);
                }

                mScore.setText(String.valueOf(score));
                mScoreText.setText(getResultString(curErr));
                // A separate default Realm instance with its own transaction. When no Localism row
                // exists, an empty transaction is committed and closed.
                Realm realm = Realm.getDefaultInstance();
                Localism localism = realm.where(Localism.class).equalTo("id", mLocalism.getId()).findFirst();
                realm.beginTransaction();
                if (null != localism) {
                    localism.setGrade(score);
                    localism.setGrade_time(System.currentTimeMillis());
                }
                realm.commitTransaction();
                realm.close();
            } else {
                mScore.setText("");
                mScoreText.setText("暂时不支持" + Localism.getSchema(this, mLocalism.getSchema()) + "的评测！");
            }
        } else {
            mScore.setText("");
            mScoreText.setText("测试失败，请检查网络是否畅通！");
        }
        dataOperator.destoryRealm();
    }

    /**
     * One player serves both the reference recording (handlerRecord) and the user's own take
     * (playMy). isPlaying covers these and TTS, so stopPlayMy can stop whichever one is active.
     */
    protected MediaPlayer mMediaPlayer;
    private boolean isPlaying = false;
    protected Handler mHandler;
    protected Runnable update;

    /**
     * Plays the user's take from wavFilePath and moves the seek bar every 20 ms. The bar's maximum
     * is the duration in milliseconds and its progress is the current position. Any setup failure
     * is printed and passed to stopPlayMy.
     */
    protected void playMy() {
        try {
            voiceAnimationStart(mFaYinWdIv);

            stopPlayMy();
            if (isPlaying == true)
                return;
            mSeekBar.setProgress(0);
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(RecordActivity.this, Uri.parse(wavFilePath));
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    RecordActivity.this.stopPlayMy();
                    voiceAnimationStop(mFaYinWdIv);
                }
            });

            mHandler = new Handler();
            update = new Runnable() {
                @Override
                public void run() {
                    // The loop stops posting itself once isPlaying is false, so it ends on
                    // completion or after stopPlayMy.
                    if (!isPlaying) return;
                    try {
                        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                        mHandler.postDelayed(update, 20);
                    } catch (Exception e) {
                        return;
                    }
                }
            };
            mHandler.postDelayed(update, 20);
            mSeekBar.setMax(mMediaPlayer.getDuration());
            mMediaPlayer.start();
            isPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayMy();
        }
    }

    /**
     * Stops the player only if it is playing, always releases it, and ignores any exception.
     * mMediaPlayer keeps its reference after release, so a later call releases it again and that
     * failure is ignored too. TTS is closed only while isPlaying is true, and isPlaying is then
     * cleared.
     */
    protected void stopPlayMy() {
        if (null != mMediaPlayer) {
            try {
                if (isPlaying) {
                    mSeekBar.setProgress(0);
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            } catch (Exception e) {
            }
        }

        if (TTSHelper.getInstance().getTts() != null && isPlaying) {
            TTSHelper.getInstance().close();
        }

        isPlaying = false;
    }

    /**
     * Only calls the superclass; playback keeps running until onDestroy or a user action stops it.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

}
