/*
 * Lazily creates one helper per process, which wraps a TextToSpeech, keeps the language mode
 * across engine restarts and forwards end and error callbacks to a single SpeakEndListener. When
 * close has dropped the engine, speak builds a new one with the Context saved by the last init.
 */
package com.valdaria.yyzst.common;

import android.content.Context;
import android.media.AudioManager;

import com.ralvitra.tts.TextToSpeech;

/**
 * The app's one TextToSpeech. close() releases the engine; the next speak starts a new one in the
 * last language mode set.
 */
public class TTSHelper {

    private static TTSHelper instance;

    private Context context;
    private TextToSpeech tts;
    /**
     * The mode used for the first engine; setLangMode keeps it current for any engine created
     * later.
     */
    private int langMode = TextToSpeech.OKV_MANDARIN_MALE;
    private SpeakEndListener speakEndListener;

    public interface SpeakEndListener {
        void onComp();

        void onError();
    }

    /**
     * Only read-end and error reach speakEndListener; a stop or synthesized data is not passed on
     * to it.
     */
    private TextToSpeech.OnTTSListener ttsListener = new TextToSpeech.OnTTSListener() {
        @Override
        public void onStop() {
        }

        @Override
        public void onReadEnd(boolean isSpeaking) {
            if (speakEndListener != null) speakEndListener.onComp();
        }

        @Override
        public void onError(int errorCode) {
            if (speakEndListener != null) speakEndListener.onError();
        }

        @Override
        public void onData(byte[] datas) {
        }
    };

    public static synchronized TTSHelper getInstance() {
        if (instance == null) {
            instance = new TTSHelper();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        tts = new TextToSpeech(context, ttsListener);
        tts.init(langMode, AudioManager.STREAM_MUSIC);
    }

    public void setLangMode(int mode) {
        langMode = mode;
        if (tts != null) {
            tts.setLangMode(mode);
        }
    }

    public void setSpeakEndListener(SpeakEndListener listener) {
        speakEndListener = listener;
    }

    public void speak(String text) {
        if (tts == null) {
            init(context);
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH);
    }

    public TextToSpeech getTts() {
        return tts;
    }

    /**
     * Stops the speech and releases the engine.
     */
    public void close() {
        if (tts != null) {
            tts.shutdown();
            // Setting tts to null lets speak() detect the closed state and start a fresh engine.
            tts = null;
        }
    }
}
