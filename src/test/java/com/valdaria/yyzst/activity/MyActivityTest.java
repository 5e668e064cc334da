/*
 * Robolectric tests of My page (MyActivity): its history, favourite and setting tabs, log-out, and
 * the avatar upload, each run against the test server, which the tests also call directly over
 * HTTP with OkHttp. Every test starts from openMyPage. It creates a fresh account, posts one
 * studied entry and one favourite straight to the server, logs in through LoginActivity and
 * follows the main screen to My page. setUser rewrites one field of the stored current user in
 * Realm, and the tests use it to backdate the sign-up or to make the account type 1. The Media
 * provider, registered under MediaStore's authority, turns picked and shot pictures into real
 * files. uploaded() then compares those files byte for byte with what the server serves.
 */
package com.valdaria.yyzst.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.feedback.FeedbackActivity;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.MD5Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyActivityTest extends AppTest {

    @Test
    public void showsTheAccountHistoryFavouritesAndSettings() throws Exception {
        MyActivity my = openMyPage();
        User user = new DataOperator(app).getCurrentUser();
        // Texts are compared in the bracketed "[a] [b] " form that text() returns, as the asserted
        // strings show. "3天" follows from the createdate that openMyPage backdates by three days
        // and an hour.
        assertTrue(text(my), text(my).contains("[" + user.getUname() + "] [3天] [学习天数] [学习方言：] [粤语]"));
        row(my, "你好").performClick();
        // The history row opens RecordActivity with the entry's lid as its extra; 1002 is the
        // studied entry posted in openMyPage.
        assertStarted(RecordActivity.class, 1002);

        click(my, R.id.my_top_fav);
        // The favourite tab fills its list after the click, so the test polls for the favourite
        // row instead of checking at once.
        waitFor(() -> row(my, "喝茶") != null); // entry 1011, a favourite
        // The history row must be gone, which shows that the tab replaced the list rather than
        // adding to it.
        assertEquals(null, row(my, "你好"));
        row(my, "喝茶").performClick();
        assertStarted(RecordActivity.class, 1011);

        click(my, R.id.my_top_setting);
        assertTrue(text(my), text(my).endsWith("[意见反馈] [修改密码] [退出登录] "));
        row(my, "意见反馈").findViewById(R.id.item_btn).performClick();
        // Settings items pass no lid, so assertStarted compares with 0, the default that
        // getLongExtra returns.
        assertStarted(FeedbackActivity.class, 0);
        row(my, "修改密码").findViewById(R.id.item_btn).performClick();
        assertStarted(UpdatePWActivity.class, 0);

        // A WeChat user (type 1) has neither the password item nor the avatar chooser.
        setUser("type", 1);
        // A new MyActivity is opened so that it reads the changed user type from Realm.
        MyActivity wx = open(MyActivity.class);
        click(wx, R.id.my_top_setting);
        assertTrue(text(wx), text(wx).endsWith("[意见反馈] [退出登录] "));
        // The latest popup is captured before the tap so the test can prove that no new popup
        // opened for a type 1 user.
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        click(wx, R.id.head_pic_iv);
        assertEquals(before, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void logOutAsksThenSignsOutOrShowsTheNetworkError() throws Exception {
        MyActivity my = openMyPage();
        // The session id is kept before log-out so it can be checked on the server after the app
        // has cleared it locally.
        String sessid = new DataOperator(app).getCurrentUser().getSessid();
        click(my, R.id.my_top_setting);
        // From here the test expects the log-out request to fail.
        unreachable();
        View confirm = logOutDialog(my);
        confirm.performClick();
        // The wait ends once the latest dialog is no longer the confirmation, that is, once the
        // error dialog has replaced it.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm) != confirm);
        assertEquals("[提示] [网络连接失败，请检查网络是否畅通！] [取消] ",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // With the back end restored, the user must still be signed in (state 1), because the
        // failed log-out must not clear anything locally.
        backEnd();
        assertEquals(1, new DataOperator(app).getCurrentUser().getState());

        logOutDialog(my).performClick();
        // The second confirmation succeeds: LoginActivity starts and My page finishes.
        follow(LoginActivity.class);
        assertTrue(my.isFinishing());
        // The stored user is still returned, but marked signed out, with an empty session id.
        User user = new DataOperator(app).getCurrentUser(false);
        assertEquals(0, user.getState());
        assertEquals("", user.getSessid());
        assertEquals(1001, (int) post("/synchroAllData", "sessid", sessid).getInteger("ret")); // gone on the server too
    }

    @Test
    public void avatarFromGalleryOrCameraIsUploaded() throws Exception {
        // Registering Media under MediaStore.AUTHORITY sends the app's media queries and scans in
        // this test to the Media class below.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MyActivity my = openMyPage();
        // An 8x8 PNG in the cache directory serves as the gallery picture.
        File pic = picture(new File(app.getCacheDir(), "gallery.png"));
        choose(my, R.id.btn_photo_list);
        Intent pick = shadowOf(my).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries the content URI from Media.add, whose query yields the file's
        // path. With no previous URL, any non-empty stored avatar ends the wait.
        shadowOf(my).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.add(pic.getPath())));
        String first = uploaded(pic, null);

        choose(my, R.id.btn_camera_list);
        Intent shot = shadowOf(my).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The capture intent's output URI ends in an index into Media.paths, so the test writes
        // the camera picture to that path before delivering the result.
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = picture(new File(Media.paths.get(Integer.parseInt(out.getLastPathSegment())))); // the camera's shot
        shadowOf(my).receiveResult(shot, Activity.RESULT_OK, null);
        // Passing the first URL makes uploaded() wait for a different one, so the gallery upload's
        // value cannot satisfy it.
        uploaded(photo, first);

        choose(my, R.id.btn_photo_list);
        // A cancelled pick is expected to end in the upload-failure toast.
        shadowOf(my).receiveResult(shadowOf(my).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logs a new user in through the log-in screen, with one studied entry (1002) and one favourite
     * (1011) already on the server, signed up 3 days ago; then opens My page from the main screen, once the
     * studied entry has been synced.
     */
    private MyActivity openMyPage() throws Exception {
        loadData();
        String uname = newUser();
        // The login is done directly over HTTP with the MD5 of the password to get a session for
        // seeding server data. The app's form below is given the plain password.
        String sessid = post("/login", "uname", uname, "pwd", MD5Util.md5("secret1")).getJSONObject("datas").getString("sessid");
        post("/studyHistory", "sessid", sessid, "lid", "1002", "sub_cate", "101", "schema", "0");
        post("/collectionLoc", "sessid", sessid, "lid", "1011", "schema", "0", "isFav", "true");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, uname);
        type(login, R.id.password, "secret1");
        click(login, R.id.login);
        MainActivity main = follow(MainActivity.class);
        // Backdating works as now − 259,200,000 ms − 3,600,000 ms. The extra hour keeps the gap
        // above three whole days at whatever moment it is measured.
        setUser("createdate", System.currentTimeMillis() - 3 * 86400000L - 3600000L);
        click(main, R.id.user_center);
        MyActivity my = follow(MyActivity.class);
        // The log-in's sync stores entry 1002; until it has, its commit would put the history back on any tab.
        waitFor(() -> row(my, "你好") != null);
        return my;
    }

    private void setUser(String field, Object value) {
        DataOperator data = new DataOperator(app);
        // fastjson turns the user into a map and one field is replaced.
        // createOrUpdateObjectFromJson needs an org.json object, hence the round trip through a
        // string. It updates the existing row by its primary key.
        JSONObject json = (JSONObject) JSON.toJSON(data.getCurrentUser());
        json.put(field, value);
        data.getRealm().executeTransaction(realm -> {
            try {
                realm.createOrUpdateObjectFromJson(User.class, new org.json.JSONObject(json.toJSONString()));
            } catch (org.json.JSONException e) {
                // The transaction callback cannot throw a checked exception, so a parse error is
                // rethrown as an AssertionError and fails the test.
                throw new AssertionError(e);
            }
        });
        data.destoryRealm();
    }

    /** The row of My page's list that shows the text. */
    private static View row(Activity my, String t) {
        RecyclerView list = my.findViewById(R.id.my_recycler);
        // Only the RecyclerView's attached children are searched, so a row scrolled out of view
        // gives null. The match needs the whole bracketed text, so "你好" does not match a row
        // showing "[你好吗]".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains("[" + t + "]")) return list.getChildAt(i);
        }
        return null;
    }

    private void assertStarted(Class<?> cls, long lid) {
        // idle() runs pending work first so the click's start is recorded. getNextStartedActivity
        // consumes it, so each call checks the next start in order.
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        assertEquals(lid, next.getLongExtra("lid", 0));
    }

    private static View logOutDialog(Activity my) {
        row(my, "退出登录").findViewById(R.id.item_btn).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is checked to be the log-out confirmation before its confirm button is handed
        // back; each call opens a new dialog.
        assertEquals("[提示] [是否退出?] [取消] [确定] ", text(dialog.getWindow().getDecorView()));
        return dialog.findViewById(R.id.dlg_confirm);
    }

    /** Taps the avatar, then the popup's button. */
    private void choose(Activity my, int button) {
        click(my, R.id.head_pic_iv);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        idle();
    }

    /** Waits for the stored avatar URL to change from the previous one, and checks the server serves the picture. */
    private String uploaded(File pic, String previous) throws Exception {
        // When previous is null, p.equals(null) is false, so any non-empty URL passes. Otherwise
        // the wait lasts until the URL differs from the earlier upload's.
        waitFor(() -> {
            String p = new DataOperator(app).getCurrentUser().getUser_pic();
            return p != null && !p.isEmpty() && !p.equals(previous);
        });
        String url = new DataOperator(app).getCurrentUser().getUser_pic();
        assertTrue(url, url.startsWith(server.httpUrl() + "/pic/"));
        // The picture is downloaded from the stored URL and must equal the local file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(pic.toPath()),
                new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes());
        return url;
    }

    public static File picture(File f) throws Exception {
        // A default 8x8 RGB image written as PNG gives a small, valid picture file.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    /** The media store as the gallery and camera apps use it: a file scanned in gets a content URI, whose _data is its path. */
    public static class Media extends ContentProvider {
        /**
         * The list is static, so the test and the provider instance that Robolectric creates share
         * it. A URI's id is the path's index in it.
         */
        public static final List<String> paths = new ArrayList<>();

        public static Uri add(String path) {
            paths.add(path);
            // The first path added gets id 0 and the URI EXTERNAL_CONTENT_URI/0; the second gets
            // id 1.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size() - 1);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) { // MediaStore.scanFile: arg is the path
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its projection or selection, returns one row whose DATA column
            // holds the path at the URI's id. An id past the list's end throws
            // IndexOutOfBoundsException.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{paths.get((int) ContentUris.parseId(uri))});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static JSONObject post(String path, String... kv) throws Exception {
        FormBody.Builder b = new FormBody.Builder();
        // kv is read as key, value, key, value. An odd count throws on kv[i + 1]. The reply body
        // is parsed with fastjson.
        for (int i = 0; i < kv.length; i += 2) b.add(kv[i], kv[i + 1]);
        return JSON.parseObject(new OkHttpClient().newCall(new Request.Builder().url(server.httpUrl() + path)
                .post(b.build()).build()).execute().body().string());
    }
}
