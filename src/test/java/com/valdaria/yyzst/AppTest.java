package com.valdaria.yyzst;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdaria.yyzst.activity.MainActivity;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.model.DataHelper;
import com.valdaria.yyzst.util.MD5Util;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import rx.Subscriber;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: stubs/server on free loopback ports (the app's settings point at it), the
 * storage and microphone permissions granted, and ways to drive the app's screens and wait for its
 * background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;
    private static int users;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(Files.createTempDirectory("stubserver").toFile());
        server.start(0, 0);
        System.setProperty("yyzst.http.url", server.httpUrl());
        System.setProperty("yyzst.record.url", server.recordUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
    }

    /** Points the app's base URL back at the server, after a test pointed it elsewhere. */
    @After
    public void backEnd() {
        System.setProperty("yyzst.http.url", server.httpUrl());
    }

    /** Points the app's base URL at a loopback port that nothing listens on. */
    protected static void unreachable() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("yyzst.http.url", "http://127.0.0.1:" + s.getLocalPort());
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, 20 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Lets queued work and short delays run, e.g. after a click. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    protected static <A extends Activity> A open(Class<A> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected <A extends Activity> A open(Class<A> cls) {
        return open(cls, new Intent(app, cls));
    }

    /** Waits until the app starts an activity of that class, then brings it up. */
    protected <A extends Activity> A follow(Class<A> cls) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        return open(cls, next[0]);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Every visible text of the view tree, in order. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence t = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (t != null && t.length() > 0) sb.append('[').append(t).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    protected static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The app's own start-up import (DataHelper.reset, as WelcomeActivity runs it). */
    protected void loadData() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        ((com.valdaria.yyzst.base.BaseApplication) app).createStoragePath();
        new DataHelper(app).reset(new Subscriber<Boolean>() {
            public void onCompleted() { done.set(true); }
            public void onError(Throwable e) { throw new AssertionError(e); }
            public void onNext(Boolean b) { }
        });
        waitFor(done::get);
    }

    /** A new user registered on the server (the test's own request), password "secret1". */
    protected static String newUser() throws Exception {
        String uname = "user" + (++users) + "_" + (System.nanoTime() % 100000);
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.httpUrl() + "/register")
                .post(new FormBody.Builder().add("uname", uname).add("pwd", MD5Util.md5("secret1"))
                        .add("email", uname + "@example.com").build()).build()).execute().body().string();
        assertTrue(body, body.contains("\"ret\":0"));
        return uname;
    }

    /** After the start-up import, logs a new user in through the log-in screen; returns the main screen. */
    protected MainActivity signIn() throws Exception {
        loadData();
        String uname = newUser();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, uname);
        type(login, R.id.password, "secret1");
        click(login, R.id.login);
        MainActivity main = follow(MainActivity.class);
        assertEquals(1, new com.valdaria.yyzst.util.DataOperator(app).getCurrentUser().getState());
        return main;
    }

    /** A microphone that hears a steady voice, delivered at its real pace. */
    protected static void voice() {
        voice(Long.MAX_VALUE);
    }

    /** A microphone that hears a voice for its first voicedBytes, then silence, at its real pace. */
    protected static void voice(long voicedBytes) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long t;
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2, t++) {
                    short s = 2 * t >= voicedBytes ? 0 : (short) (8000 * Math.sin(t * 2 * Math.PI * 220 / 16000));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }
}
