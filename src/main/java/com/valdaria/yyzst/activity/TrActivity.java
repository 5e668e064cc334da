/*
 * Shows a translated text, speaks it in Cantonese or Mandarin through the shared TTSHelper, and
 * lets the user record and replay their own reading of it. start passes lid and text as extras,
 * and onCreate binds the views. Each onStart runs initData, which wires the shared click listener
 * and derives wavFilePath from "tr" plus lid and the current user's name. Speech, replay and
 * recording each show progress by animating the icon of their button, and every playback first
 * calls stopPlayMy so that a running replay ends. onDestroy stops playback and recording and then
 * deletes the recording file.
 */
package com.valdaria.yyzst.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitra.tts.TextToSpeech;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.common.RecordHelper;
import com.valdaria.yyzst.common.TTSHelper;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;

import java.io.File;

/**
 * @desc: 翻译结果朗读与跟读录音
 */

public class TrActivity extends BaseActivity {

    /**
     * mHandler and update drive a loop that reposts update every 20 ms while isPlaying is true;
     * playMy creates both again on every call.
     */
    protected Handler mHandler;
    protected Runnable update;
    protected MediaPlayer mMediaPlayer;
    protected ImageView mNavBak;
    protected LinearLayout mFaYinFy;
    protected LinearLayout mFaYinPt;
    protected LinearLayout mFaYinWd;
    protected ImageView mFaYinFyIv;
    protected ImageView mFaYinPtIv;
    protected ImageView mFaYinWdIv;
    protected TextView mFaYinFyTv;
    protected TextView mFaYinPtTv;
    protected TextView mFaYinWdTv;
    protected TextView mReLoc;
    protected TextToSpeech tts;

    /**
     * Language id from the intent; it is part of the recording name, so lid 1 gives "tr1".
     */
    protected long lid;
    protected String text;
    protected TextView mBtnRecord;
    protected ImageView mBtnStop;
    protected ImageView mBgRotate;
    /**
     * Recorder for the current take; startRecord replaces it and stopRecord leaves it non-null.
     */
    RecordHelper mRecordHelper;
    /**
     * Loaded once in onCreate and reused by startProgress for every recording.
     */
    protected RotateAnimation animation;

    /**
     * The language id and the text to show and speak travel as intent extras, which onCreate reads
     * back.
     */
    public static void start(Context context, long lid, String text) {
        Intent intent = new Intent(context, TrActivity.class);
        intent.putExtra("lid", lid);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_tr_record);
        mNavBak = (ImageView) findViewById(R.id.nav_bak_btn);

        // A missing lid extra falls back to 0, which selects the "tr0" recording name.
        lid = getIntent().getLongExtra("lid", 0);
        text = getIntent().getStringExtra("text");

        mFaYinFy = (LinearLayout) findViewById(R.id.fayin_fy_btn);
        mFaYinPt = (LinearLayout) findViewById(R.id.fayin_pt_btn);
        mFaYinWd = (LinearLayout) findViewById(R.id.fayin_wd_btn);


        mFaYinFyIv = (ImageView) findViewById(R.id.fayin_fy_iv);
        mFaYinPtIv = (ImageView) findViewById(R.id.fayin_pt_iv);
        mFaYinWdIv = (ImageView) findViewById(R.id.fayin_wd_iv);
        mFaYinFyTv = (TextView) findViewById(R.id.fayin_fy_tv);
        mFaYinPtTv = (TextView) findViewById(R.id.fayin_pt_tv);
        mFaYinWdTv = (TextView) findViewById(R.id.fayin_wd_tv);
        mReLoc = (TextView) findViewById(R.id.record_loc);
        mReLoc.setText(text);

        mBtnRecord = (TextView) findViewById(R.id.btn_record);
        mBtnStop = (ImageView) findViewById(R.id.btn_stop);
        mBgRotate = (ImageView) findViewById(R.id.bg_rotate);
        // The cast requires voice_rotate to define a rotate animation; any other animation type
        // throws ClassCastException here.
        animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.voice_rotate);


    }

    /**
     * initData runs on every start, not once, so coming back to the screen re-checks whether a
     * recording file exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mNavBak.setVisibility(View.VISIBLE);
        mNavBak.setOnClickListener(mOnClickListener);
        initData();
    }

    private void initData() {
        mFaYinFy.setOnClickListener(mOnClickListener);
        mFaYinPt.setOnClickListener(mOnClickListener);
        mFaYinWd.setOnClickListener(mOnClickListener);
        mBtnRecord.setOnClickListener(mOnClickListener);
        mBtnStop.setOnClickListener(mOnClickListener);

        DataOperator dataOperator = new DataOperator(this);
        User user = dataOperator.getCurrentUser();
        // getWavPath combines the recording name, such as "tr1" for lid 1, with the user name.
        // TrRecordActivity builds its upload path the same way.
        wavFilePath = RecordHelper.getWavPath("tr" + String.valueOf(lid), user.getUname());
        File file = new File(wavFilePath);
        if (file.exists()) {
            // INVISIBLE rather than GONE keeps the replay button's place in the layout while there
            // is no recording.
            mFaYinWd.setVisibility(View.VISIBLE);
        } else {
            mFaYinWd.setVisibility(View.INVISIBLE);
        }
        // The user name has already gone into wavFilePath, so nothing from the DataOperator is
        // used after destoryRealm.
        dataOperator.destoryRealm();
    }

    /**
     * One listener serves all buttons and dispatches on view id; ids not listed are ignored.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nav_bak_btn:
                    finish();
                    break;
                case R.id.fayin_fy_btn:
                    play();
                    break;
                case R.id.fayin_pt_btn:
                    playM();
                    break;
                case R.id.fayin_wd_btn:
                    playMy();
                    break;
                case R.id.btn_record:
                    recording();
                    break;
                case R.id.btn_stop:
                    stopRecord();
                    break;

            }
        }
    };

    /**
     * Uses the Mandarin male voice. The icon starts first and any replay is stopped; the language
     * mode and end listener are set before speak, so either callback stops this button's icon.
     */
    void playM() {
        voiceAnimationStart(mFaYinPtIv);
        stopPlayMy();
        TTSHelper.getInstance().setLangMode(TextToSpeech.OKV_MANDARIN_MALE);
        TTSHelper.getInstance().setSpeakEndListener(new TTSHelper.SpeakEndListener() {
            @Override
            public void onComp() {
                // Both callbacks go through runOnUiThread, so the ImageView is changed on the main
                // thread whatever thread calls them.
                TrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        voiceAnimationStop(mFaYinPtIv);
                    }
                });
            }

            @Override
            public void onError() {
                TrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        voiceAnimationStop(mFaYinPtIv);
                    }
                });
            }
        });
        TTSHelper.getInstance().speak(text);
    }

    /**
     * The cast assumes voice_frame is an animation-list drawable; setting it again each time gives
     * a frame animation to start.
     */
    public void voiceAnimationStart(ImageView view) {
        view.setImageResource(R.drawable.voice_frame);
        AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
        animationDrawable.start();
    }

    /**
     * Stops the frame animation and then shows the static icon_14_3, so each stopped play button
     * ends on that icon.
     */
    public void voiceAnimationStop(ImageView view) {
        view.setImageResource(R.drawable.voice_frame);
        AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
        animationDrawable.stop();
        view.setImageResource(R.drawable.icon_14_3);
    }

    /**
     * Same flow as playM, but with the Cantonese male voice and the icon of the fy button.
     */
    private void play() {
        voiceAnimationStart(mFaYinFyIv);
        stopPlayMy();
        TTSHelper.getInstance().setLangMode(TextToSpeech.OKV_CANTONESE_MALE);
        TTSHelper.getInstance().setSpeakEndListener(new TTSHelper.SpeakEndListener() {
            @Override
            public void onComp() {
                TrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        voiceAnimationStop(mFaYinFyIv);
                    }
                });
            }

            @Override
            public void onError() {
                TrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        voiceAnimationStop(mFaYinFyIv);
                    }
                });
            }
        });
        TTSHelper.getInstance().speak(text);
    }

    /**
     * Because the file is deleted when the screen closes, a take stays only while this activity
     * exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayMy();
        // A recording still running is stopped before its file is deleted.
        stopRecord();
        File file = new File(wavFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Set in initData and shared by recording, replay and deletion.
     */
    private String wavFilePath;

    /**
     * Set to true only after mMediaPlayer.start in playMy, and cleared by stopPlayMy or on
     * completion; TTS speech never sets it.
     */
    private boolean isPlaying = false;

    /**
     * Plays the user's recording from wavFilePath. If setDataSource or prepare fails, for example
     * because the file is gone, the catch releases the player and stops the icon.
     */
    protected void playMy() {
        try {
            voiceAnimationStart(mFaYinWdIv);
            // stopPlayMy releases the previous player and resets isPlaying to false before a new
            // player is built.
            stopPlayMy();
            if (isPlaying) return;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(TrActivity.this, Uri.parse(wavFilePath));
            // prepare is synchronous, so a file that can't be read fails here and lands in the
            // catch.
            mMediaPlayer.prepare();
            // On a natural end isPlaying is cleared first, so stopPlayMy then only releases the
            // player and neither calls stop nor closes TTS.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    stopPlayMy();
                    voiceAnimationStop(mFaYinWdIv);

                }
            });

            mHandler = new Handler();
            // The runnable only reschedules itself, and the loop ends at the first run that finds
            // isPlaying false.
            update = new Runnable() {
                public void run() {
                    if (!isPlaying) {
                        return;
                    }
                    try {
                        mHandler.postDelayed(update, 20);
                    } catch (Exception e) {
                    }
                }
            };
            mHandler.postDelayed(update, 20);
            mMediaPlayer.start();
            isPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayMy();
            voiceAnimationStop(mFaYinWdIv);
        }

    }

    /**
     * Calls stop only while isPlaying is true, then releases the player either way, and swallows
     * any exception from either call. The TTS engine is closed only when isPlaying is true and
     * TTSHelper has one. isPlaying ends false on every path.
     */
    protected void stopPlayMy() {
        if (mMediaPlayer != null) {
            try {
                if (isPlaying) {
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

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Shows both buttons, then starts the recorder and the rotating background; stopRecord undoes
     * all three.
     */
    private void recording() {
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.VISIBLE);
        startRecord();
        startProgress();
    }


    /**
     * clearAnimation ends the rotation started by startProgress, and the view stays GONE until the
     * next recording.
     */
    protected void stopProgress() {
        mBgRotate.clearAnimation();
        mBgRotate.invalidate();
        mBgRotate.setVisibility(View.GONE);
    }

    protected void startRecord() {
        // Records straight into wavFilePath, the file that playMy plays and onDestroy deletes. A
        // recorder still running is stopped before the new one replaces it.
        if (mRecordHelper != null) {
            mRecordHelper.clearRecord();
            mRecordHelper.stopRecord();
        }
        mRecordHelper = new RecordHelper(null, null, wavFilePath);
        mRecordHelper.startRecord();
    }

    /**
     * Also runs from onDestroy when nothing was recorded; a null mRecordHelper skips the recorder
     * calls. Showing the replay button here lets the user play the take just made.
     */
    protected void stopRecord() {
        mBtnRecord.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        stopProgress();
        mFaYinWd.setVisibility(View.VISIBLE);
        if (mRecordHelper != null) {
            mRecordHelper.clearRecord();
            mRecordHelper.stopRecord();
        }
    }

    public void startProgress() {

        mBgRotate.setVisibility(View.VISIBLE);
        mBgRotate.startAnimation(animation);
    }
}
