package com.ralvitra.tts;

import android.media.AudioManager;

import com.valdaria.yyzst.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ralvitra.tts.TextToSpeech.*;
import static org.junit.Assert.*;

public class TextToSpeechTest extends AppTest {

    private static final String LONG = "今天天气很好，我们一起去公园散步吧。";
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final AtomicInteger heard = new AtomicInteger();
    private final AtomicBoolean loud = new AtomicBoolean();
    private TextToSpeech tts;

    @Before
    public void create() throws Exception {
        // the track plays at its real pace (16-bit mono, 16000 Hz)
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            heard.addAndGet(pcm.length);
            for (byte b : pcm) if (b != 0) loud.set(true);
            try {
                Thread.sleep(pcm.length / 32);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        tts = new TextToSpeech(app, new OnTTSListener() {
            public void onStop() { events.add("stop"); }
            public void onReadEnd(boolean isSpeaking) { events.add("end"); }
            public void onError(int errorCode) { events.add("error " + errorCode); }
            public void onData(byte[] datas) { data.write(datas, 0, datas.length); }
        });
        // its threads make their handlers once running; a call before that fails
        waitFor(() -> field(field(tts, "playThread"), "messageHandler") != null
                && field(field(tts, "synthesizeThread"), "handler") != null);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private String next(long ms) throws InterruptedException {
        return events.poll(ms, TimeUnit.MILLISECONDS);
    }

    /** Speaks the text to its end; returns the bytes played. */
    private int say(String text) throws Exception {
        heard.set(0);
        loud.set(false);
        assertTrue(tts.speak(text, QUEUE_FLUSH));
        assertEquals("end", next(10000));
        return heard.get();
    }

    @Test
    public void speaksAndSynthesizesChinese() throws Exception {
        assertEquals(0, tts.init(OKV_MANDARIN_MALE, AudioManager.STREAM_MUSIC));
        int played = say("你好");
        assertTrue(played + " bytes", played > 10000 && loud.get());
        // the same speech as data, none of it played (paused until synthesize has set data mode:
        // it sets it only after starting its threads)
        tts.pauseAudio();
        assertTrue(tts.synthesize("你好", QUEUE_FLUSH));
        tts.restartAudio();
        assertEquals("end", next(10000));
        assertEquals(played, data.size(), played / 5);
        assertEquals(played, heard.get());
    }

    @Test
    public void queueAddsAndRecycles() throws Exception {
        tts.init(OKV_MANDARIN_MALE, AudioManager.STREAM_MUSIC);
        int one = say("你好");
        int whole = say(LONG);
        // a text added while one is spoken follows it, and the end is told once, after both
        heard.set(0);
        assertTrue(tts.speak("你好", QUEUE_FLUSH));
        assertTrue(tts.speak(LONG, QUEUE_ADD));
        assertEquals("end", next(20000));
        assertEquals(one + whole, heard.get(), one / 4);
        assertNull(next(300));
        // recycled, the text is said again until stopped
        heard.set(0);
        assertTrue(tts.speak("你好", QUEUE_RECYCLE));
        waitFor(() -> heard.get() > 2 * one);
        assertNull(events.poll());
        tts.stopPlay();
        assertEquals("stop", next(5000));
    }

    @Test
    public void errorsAreReported() throws Exception {
        // a language mode that does not exist: init fails, and speaking reports it
        assertEquals(-1, tts.init(OKV_MAX_LANGMODE_NUM, AudioManager.STREAM_MUSIC));
        assertFalse(tts.speak("你好", QUEUE_FLUSH));
        assertEquals("error " + OnTTSListener.ERROR_TTS_INIT_FAILED, next(2000));
        assertEquals("不支持的语言模式！", tts.getLangDesc(OKV_MAX_LANGMODE_NUM));
        // a later unknown mode leaves the working engine as it was
        assertEquals(0, tts.setLangMode(OKV_CANTONESE_MALE));
        assertEquals(-1, tts.setLangMode(12));
        assertEquals(OKV_CANTONESE_MALE, tts.getLangMode());

        try {
            tts.speak(null, QUEUE_FLUSH);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals("error " + OnTTSListener.ERROR_TEXTNULL, next(2000));
        assertFalse(tts.synthesize("你好", 3));
        assertEquals("error " + OnTTSListener.ERROR_NOSUCHMODE, next(2000));

        // it still speaks; data mode is refused while it does
        assertTrue(tts.speak("你好", QUEUE_FLUSH));
        assertFalse(tts.synthesize("你好", QUEUE_FLUSH));
        assertEquals("end", next(10000));
        assertTrue(heard.get() > 0);
        assertEquals(0, data.size());
        assertNull(next(300));
    }

    @Test
    public void controlsChangeWhatIsHeard() throws Exception {
        tts.init(OKV_MANDARIN_MALE, AudioManager.STREAM_MUSIC);
        // faster speech is shorter; volume 0 is silent, as is playSilence (500 ms)
        int normal = say("你好");
        assertEquals(0, tts.setSpeed(20));
        assertTrue(say("你好") < normal * 3 / 4);
        assertEquals(0, tts.setVolume(0));
        assertTrue(say("你好") > 0 && !loud.get());
        tts.setVolume(10);
        heard.set(0);
        tts.playSilence(500, QUEUE_FLUSH);
        assertEquals("end", next(10000));
        assertEquals(16000, heard.getAndSet(0), 4);
        assertFalse(loud.get());

        // paused, nothing is played until restarted
        tts.pauseAudio();
        assertTrue(tts.speak("你好", QUEUE_FLUSH));
        assertNull(next(500));
        assertEquals(0, heard.get());
        tts.restartAudio();
        assertEquals("end", next(10000));
        assertTrue(heard.getAndSet(0) > 0);

        // stopPlay cuts a long text short and tells the listener; so does shutdown, without telling
        tts.speak(LONG, QUEUE_FLUSH);
        waitFor(() -> heard.get() > 0);
        tts.stopPlay();
        assertEquals("stop", next(5000));
        assertFalse(tts.isSpeaking());
        heard.set(0);
        tts.speak(LONG, QUEUE_FLUSH);
        waitFor(() -> heard.get() > 0);
        tts.shutdown();
        int played = heard.get();
        assertNull(next(1000));
        assertEquals(played, heard.get());
    }
}
