/*
 * Robolectric tests of RecordActivity, where a signed-in user studies one dialect entry chosen by
 * its lid extra. They cover moving between entries, favouriting, playing the cached dialect
 * recordings and the Mandarin speech, and recording a take that the server scores. study() opens
 * the screen for an entry. take() records until the wav holds enough bytes past its 44-byte
 * header, then waits for the score panel. assertScore checks the score and that the message is one
 * of the allowed texts. Failures come from pointing the app elsewhere through the yyzst.http.url
 * system property: either a path the server doesn't serve, or a local server that cuts a download
 * short.
 */
package com.valdaria.yyzst.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.base.BaseApplication;
import com.valdaria.yyzst.common.RecordHelper;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.model.StudyHistory;
import com.valdaria.yyzst.model.Ucollection;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.widget.DeDailog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTest {

    /** The app's cache of the dialect recordings, as "yue_<lid>_<m|f>.wav" names them. */
    private static String cached(String name) {
        // For example, cached("yue_1002_m.wav") gives the record path followed by
        // "record/yue_1002_m.wav".
        return BaseApplication.getInstance().getRecordPath() + "record/" + name;
    }

    /** Points the app at a path the server doesn't know, so each later request gets a 404. */
    private static void answer404() {
        System.setProperty("yyzst.http.url", server.httpUrl() + "/none");
    }

    private static void assertNetError() throws Exception {
        // The error dialog appears only after the request fails, so the check waits for a DeDailog
        // before reading its text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeDailog);
        assertEquals("[提示] [网络连接失败，请检查网络是否畅通！] [取消] ", text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    private RecordActivity study(long lid) {
        return open(RecordActivity.class, new Intent(app, RecordActivity.class).putExtra("lid", lid));
    }

    private static String shown(RecordActivity rec, int id) {
        return ((TextView) rec.findViewById(id)).getText().toString();
    }

    /** Records until the take holds more than that many bytes, stops, and waits for the score. */
    private void take(RecordActivity rec, int bytes) throws Exception {
        click(rec, R.id.btn_record);
        // The path is built from the entry's lid and the user's name, the same inputs RecordHelper
        // takes for the app's own take.
        File wav = new File(RecordHelper.getWavPath("" + rec.lid, new DataOperator(app).getCurrentUser().getUname()));
        // 44 is the WAV header size, so with bytes = 16000 the wait ends once more than 16,000
        // bytes of audio follow the header.
        waitFor(() -> wav.length() > 44 + bytes);
        click(rec, R.id.btn_stop);
        waitFor(() -> rec.findViewById(R.id.score_result).isShown());
    }

    private static void assertScore(RecordActivity rec, String score, String... messages) {
        assertEquals(score, shown(rec, R.id.score));
        // Several texts can go with the same score, so any listed one is accepted. The failure
        // message shows the text actually found.
        assertTrue(shown(rec, R.id.score_result), Arrays.asList(messages).contains(shown(rec, R.id.score_result)));
    }

    @Test
    public void studyAnEntry() throws Exception {
        signIn();
        // Every media source reports a 300 ms duration and no preparation delay, so playback can
        // run in Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        RecordActivity rec = study(1001);
        // Next moves from 1001 to the entry showing 你好, and previous returns to 早上好. Both texts
        // carry eight leading spaces.
        click(rec, R.id.btn_next);
        assertEquals("        你好", shown(rec, R.id.record_loc));
        click(rec, R.id.btn_pre);
        assertEquals("        早上好", shown(rec, R.id.record_loc));

        // favourite: stored, and the server's answer shown
        click(rec, R.id.nav_fav_btn);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeDailog);
        assertEquals("[提示] [收藏成功] [确定] ", text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // Besides the dialog, the favourite is written to Realm as a Ucollection for lid 1001 with
        // isFav set.
        assertTrue(new DataOperator(app).getRealm().where(Ucollection.class).equalTo("lid", 1001L).findFirst().isFav());

        // the dialect recording, male then female, each fetched into the cache and played from there
        String path = BaseApplication.getInstance().getRecordPath() + "record/yue_1001_";
        // Each file must be larger than its header before the tap, so playing finds it cached. The
        // player's source must then be that file's path.
        for (String voice : new String[]{"m", "f"}) {
            if (voice.equals("f")) click(rec, R.id.fayin_nv_imgv);
            waitFor(() -> new File(path + voice + ".wav").length() > 44);
            click(rec, R.id.fayin_fy_btn);
            assertEquals(DataSource.toDataSource(path + voice + ".wav"), shadowOf(rec.mMediaPlayer).getDataSource());
        }

        // the Mandarin voice: heard, and its icon animated until the speech ends
        AtomicInteger heard = new AtomicInteger();
        // Bytes written to any AudioTrack are counted, to prove that the Mandarin speech produced
        // sound.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.addAndGet(data.length));
        ImageView mandarin = rec.findViewById(R.id.fayin_pt_iv);
        rec.findViewById(R.id.fayin_pt_btn).performClick();
        assertTrue(mandarin.getDrawable() instanceof AnimationDrawable);
        // The icon animates while the speech plays and returns to a still image at its end.
        waitFor(() -> !(mandarin.getDrawable() instanceof AnimationDrawable));
        assertTrue(heard.get() > 0);

        // a take: scored, and the entry goes into the study history
        voice();
        // After voice(), a take with more than 16,000 bytes of audio is expected to score 99.
        take(rec, 16000);
        assertScore(rec, "99", "恭喜，您读的非常好，完全正确！", "您读的太好了，全对了！");
        // The history row is written after scoring, so the test polls Realm for it.
        waitFor(() -> new DataOperator(app).getRealm().where(StudyHistory.class).equalTo("lid", 1001L).findFirst() != null);

        // and played back
        click(rec, R.id.fayin_wd_btn);
        String wav = RecordHelper.getWavPath("1001", new DataOperator(app).getCurrentUser().getUname());
        // The user's own take is given to the player as a Uri, unlike the cached recordings, which
        // are given by path. The expected DataSource is built the same way.
        assertEquals(DataSource.toDataSource(app, Uri.parse(wav)), shadowOf(rec.mMediaPlayer).getDataSource());
    }

    @Test
    public void scoreAndMessageFollowTheMarks() throws Exception {
        signIn();
        // a silent take: both characters marked "0"
        RecordActivity rec = study(1001);
        take(rec, 0);
        assertScore(rec, "50", "您读的很不错，继续加油！", "您的朗读只有2处错误，加油！");

        // a voice for the first quarter second only: "1,0"
        voice(8000);
        rec = study(2002);
        // 24,000 bytes lets the take run past the first quarter second of voice, so part of it is
        // silent.
        take(rec, 24000);
        assertScore(rec, "75", "恭喜您，您的朗读很准确，只错了1个哦!", "您的朗读已经快接近完美了，加油！", "再加把油，马上就全对了哦！");

        // an entry of a schema the server doesn't score: "2"
        rec = study(1006);
        take(rec, 0);
        assertScore(rec, "", "暂时不支持上海话的评测！");

        // no reply (NetUtil waits 3 x 30 s for one, too long here): the result is null
        rec.setResult(null);
        assertScore(rec, "", "测试失败，请检查网络是否畅通！");
    }

    @Test
    public void anEntryNotInTheDataIsReported() throws Exception {
        signIn();
        // lid 99999 is not in the loaded data, so only the toast is expected.
        study(99999);
        assertEquals("没有找到相关内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEntryWithOnlyAFemaleRecordingPlaysThat() throws Exception {
        signIn();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Clearing entry 1002's record field leaves only the female recording, so the cache gets
        // yue_1002_f.wav and a tap plays that file.
        new DataOperator(app).getRealm().executeTransaction(realm ->
                realm.where(NewLocalism.class).equalTo("id", 1002L).findFirst().setRecord(null));
        RecordActivity rec = study(1002);
        waitFor(() -> new File(cached("yue_1002_f.wav")).length() > 44);
        click(rec, R.id.fayin_fy_btn);
        assertEquals(DataSource.toDataSource(cached("yue_1002_f.wav")), shadowOf(rec.mMediaPlayer).getDataSource());
    }

    @Test
    public void aTapFetchesTheRecordingAndClosesTheProgress() throws Exception {
        signIn();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // the fetch at the start gets a 404, so each tap fetches: first with a 404 again, then from the server
        answer404();
        RecordActivity rec = study(1002);
        for (int i = 0; i < 2; i++) {
            click(rec, R.id.fayin_fy_btn);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Each tap shows a ProgressDialog while it fetches. The test waits for it to close
            // whether the fetch failed or succeeded.
            assertTrue(progress instanceof ProgressDialog);
            waitFor(() -> !progress.isShowing());
            backEnd();
        }
        // The second tap's fetch reached the server, so the cached male file is what plays.
        assertEquals(DataSource.toDataSource(cached("yue_1002_m.wav")), shadowOf(rec.mMediaPlayer).getDataSource());
    }

    @Test
    public void aDownloadCutShortIsNotKept() throws Exception {
        signIn();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", ex -> {
            // The request body is read fully before replying. The reply then declares a
            // Content-Length of 4000 but sends only 1000 bytes and closes, so the download ends
            // early.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 4000);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            ex.close();
        });
        cut.start();
        System.setProperty("yyzst.http.url", "http://127.0.0.1:" + cut.getAddress().getPort());
        View fy = study(1002).findViewById(R.id.fayin_fy_btn);
        // The test waits until the play button is no longer clickable before it stops the server
        // and checks the cache.
        waitFor(() -> !fy.isClickable());
        cut.stop(0);
        // The truncated download must not be left in the cache under the recording's name.
        assertFalse(new File(cached("yue_1002_m.wav")).exists());
    }

    @Test
    public void repliesOtherThan200AreReported() throws Exception {
        signIn();
        RecordActivity rec = study(1001);
        // The property is changed after the screen has opened, so only the favourite and scoring
        // requests below get the 404.
        answer404();
        click(rec, R.id.nav_fav_btn);
        assertNetError();
        ShadowDialog.getLatestDialog().dismiss();
        take(rec, 0);
        assertNetError();
    }
}
