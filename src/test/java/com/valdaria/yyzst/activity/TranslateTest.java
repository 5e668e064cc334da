/*
 * Robolectric tests of translation by voice. TrRecordActivity records a take under a key such as
 * "tr0" or "tr1", sends it, and opens TrActivity with the result. TrActivity can speak the text in
 * Cantonese or Mandarin and play back the user's own take. record() and assertStill watch the
 * take's wav file on disk. Its length past the 44-byte header shows how much audio has been
 * written, and a length that holds for 300 ms shows that no recorder is still writing.
 */
package com.valdaria.yyzst.activity;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.ralvitra.tts.TextToSpeech;
import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.common.RecordHelper;
import com.valdaria.yyzst.common.TTSHelper;
import com.valdaria.yyzst.util.DataOperator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Translate by voice (TrRecordActivity) and its result screen (TrActivity). */
public class TranslateTest extends AppTest {

    @Test
    public void aSpokenTakeIsTranslated() throws Exception {
        TrRecordActivity tr = openTranslate();
        click(tr, R.id.c2m);
        assertTrue(text(tr), text(tr).contains("[粤语->普通话] [普通话->粤语] [粤语->普通话] [请按录音键说一句粤语\n说完按停止，翻译成普通话]"));
        voice();
        // After c2m the take is written under "tr0"; the tests that do not switch direction use
        // "tr1".
        record(tr, "tr0");
        TrActivity result = follow(TrActivity.class);
        // The default of -1 shows that the lid extra was actually set, to 0.
        assertEquals(0, result.getIntent().getLongExtra("lid", -1));
        // The result text states, to one decimal, how many seconds of speech were heard and how
        // long the whole take was.
        assertTrue(text(result), text(result).matches("\\[翻译结果\\] \\[听到 \\d\\.\\d 秒的语音（录音共 \\d\\.\\d 秒）\\] .*"));
    }

    @Test
    public void aSilentTakeIsNotRecognised() throws Exception {
        TrRecordActivity tr = openTranslate();
        voice(0); // a quiet room, at the microphone's pace
        record(tr, "tr1");
        waitFor(() -> "识别失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the record button is shown again, so another take can start.
        assertEquals(View.VISIBLE, tr.findViewById(R.id.btn_record).getVisibility());

        // no reply (record server unreachable; NetUtil waits 3 x 30 s for one, too long here): the result is null
        tr.setResult(null);
        assertEquals("查询失败，请检查网络是否畅通！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileRecordingStopsTheMicrophone() throws Exception {
        signIn();
        // The activity is built with a controller rather than open(), so the test can drive pause,
        // stop and destroy itself.
        ActivityController<TrRecordActivity> screen = Robolectric.buildActivity(TrRecordActivity.class).setup();
        voice();
        File wav = new File(RecordHelper.getWavPath("tr1", new DataOperator(app).getCurrentUser().getUname()));
        click(screen.get(), R.id.btn_record);
        waitFor(() -> wav.length() > 44 + 16000);
        click(screen.get(), R.id.nav_bak_btn);
        // The activity is torn down while the take is still running; the wav must stop growing
        // afterwards.
        screen.pause().stop().destroy();
        assertStill(wav);
    }

    @Test
    public void aSecondTapOnRecordStopsTheFirstRecorder() throws Exception {
        TrRecordActivity tr = openTranslate();
        voice();
        click(tr, R.id.btn_record);
        // record() taps record again on top of the running take and then taps stop. If the first
        // recorder were still running, the file would keep growing.
        assertStill(record(tr, "tr1"));
    }

    @Test
    public void theResultIsSpokenInBothVoicesAndOnesOwnTakePlaysBack() throws Exception {
        TrActivity.start(openTranslate(), 1, "早上好");
        TrActivity tr = follow(TrActivity.class);
        assertEquals("[翻译结果] [早上好] [听粤语发音] [听普通话发音] [录音] ", text(tr));
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.addAndGet(data.length));
        // Audio listeners are static in ShadowAudioTrack, so resetTest in finally removes this one
        // even when an assertion fails.
        try {
            speaks(tr, R.id.fayin_fy_btn, R.id.fayin_fy_iv, heard);
            // Each button sets the engine's language mode before speaking: Cantonese male here,
            // and Mandarin male below.
            assertEquals(TextToSpeech.OKV_CANTONESE_MALE, TTSHelper.getInstance().getTts().getLangMode());
            speaks(tr, R.id.fayin_pt_btn, R.id.fayin_pt_iv, heard);
            assertEquals(TextToSpeech.OKV_MANDARIN_MALE, TTSHelper.getInstance().getTts().getLangMode());
        } finally {
            ShadowAudioTrack.resetTest();
        }

        voice();
        File take = record(tr, "tr1");
        assertEquals(View.VISIBLE, tr.findViewById(R.id.fayin_wd_btn).getVisibility());
        // At 32,000 bytes per second, each millisecond is 32 bytes, so a take of 16,044 bytes
        // reports (16,044 − 44) / 32 = 500 ms. Playback then lasts as long as the recording.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) (take.length() - 44) / 32, 0));
        click(tr, R.id.fayin_wd_btn);
        ImageView icon = tr.findViewById(R.id.fayin_wd_iv);
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);
        waitFor(() -> !(icon.getDrawable() instanceof AnimationDrawable)); // played to its end
    }

    private TrRecordActivity openTranslate() throws Exception {
        click(signIn(), R.id.translate);
        return follow(TrRecordActivity.class);
    }

    /** Taps record, lets half a second of sound in, taps stop; returns the take's wav. */
    private File record(android.app.Activity screen, String key) throws Exception {
        File wav = new File(RecordHelper.getWavPath(key, new DataOperator(app).getCurrentUser().getUname()));
        click(screen, R.id.btn_record);
        // 16,000 bytes past the header is the half second named above, which implies 32,000 bytes
        // per second.
        waitFor(() -> wav.length() > 44 + 16000);
        click(screen, R.id.btn_stop);
        return wav;
    }

    /** No recorder writes to the wav any more. */
    private static void assertStill(File wav) throws Exception {
        long length = wav.length();
        // If the length is unchanged after 300 ms, nothing is writing to the file.
        Thread.sleep(300);
        assertEquals(length, wav.length());
    }

    /** Taps a voice button: its icon turns while the engine's speech plays, and rests again at its end. */
    private static void speaks(TrActivity tr, int button, int iconId, AtomicInteger heard) throws Exception {
        int before = heard.get();
        ImageView icon = tr.findViewById(iconId);
        tr.findViewById(button).performClick();
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);
        waitFor(() -> !(icon.getDrawable() instanceof AnimationDrawable));
        // Each voice must add more than 16,000 bytes of audio, so an earlier button's speech
        // cannot count for this one.
        assertTrue("speech heard: " + (heard.get() - before) + " bytes", heard.get() - before > 16000);
    }
}
