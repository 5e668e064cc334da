/*
 * Drives the feedback screen under Robolectric against the in-process StubServer, each test
 * starting signed in, with the MyActivityTest.Media provider registered under the MediaStore
 * authority and a freshly opened FeedbackActivity in fb. The tests fill the form, attach pictures
 * through pick(), submit, then check the thanks dialog tagged "feedback", the toasts and what the
 * server recorded. feedback() reads the server's private list of received feedback, so tests
 * compare its size before and after a submit.
 */
package com.valdaria.yyzst.activity.feedback;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.MyActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    private FeedbackActivity fb;

    @Before
    public void openFeedback() throws Exception {
        // Registered before the activity opens, so the Uris that Media.add returns in pick()
        // belong to the authority the activity will query.
        Robolectric.setupContentProvider(MyActivityTest.Media.class, MediaStore.AUTHORITY);
        signIn();
        fb = open(FeedbackActivity.class);
    }

    @Test
    public void sendsTextPhoneAndPicturesThenThanks() throws Exception {
        type(fb, R.id.advisor_edit_text, "发音很清楚");
        type(fb, R.id.phone_et, "13800000000");
        pick("a.png");
        pick("b.png");
        click(fb, R.id.submit);
        // Submitting answers asynchronously, so the test polls for the dialog's fragment tag
        // instead of idling once.
        waitFor(() -> fb.getSupportFragmentManager().findFragmentByTag("feedback") != null);
        DialogFragment thanks = (DialogFragment) fb.getSupportFragmentManager().findFragmentByTag("feedback");
        assertEquals("[提交成功] [感谢您的反馈，我们会尽快处理！] ", text(thanks.getView()));
        // Only the part from the first "[请" is compared, which skips whatever the screen shows
        // above the form.
        assertEquals("[请输入您的意见或建议] [+] [图片(1/4)] [联系电话（选填）] ", text(fb).substring(text(fb).indexOf("[请")));
        // The server's list may hold sends from earlier tests, so the newest entry is the one just
        // made.
        JSONObject sent = feedback().get(feedback().size() - 1);
        assertEquals("发音很清楚", sent.getString("content"));
        assertEquals("13800000000", sent.getString("phone"));
        // Two pick() calls give two entries in "pictures".
        assertEquals(2, sent.getJSONArray("pictures").size());
        thanks.getView().findViewById(R.id.fb_close).performClick();
        idle();
        // The close button removes the dialog, so after idling no fragment has the tag.
        assertEquals(null, fb.getSupportFragmentManager().findFragmentByTag("feedback"));
    }

    @Test
    public void thanksOnReturnWhenTheAnswerCameWhileAway() throws Exception {
        // A separately built controller, so the test can pause, stop and restart this activity
        // itself.
        ActivityController<FeedbackActivity> away = Robolectric.buildActivity(FeedbackActivity.class).setup();
        int sent = feedback().size();
        type(away.get(), R.id.advisor_edit_text, "发音很清楚");
        away.get().findViewById(R.id.submit).performClick();
        away.pause().stop(); // the user goes to another app before the answer
        // Both conditions must hold: the server received the send, and the dialog was added while
        // the activity was stopped.
        waitFor(() -> feedback().size() > sent && away.get().getSupportFragmentManager().findFragmentByTag("feedback") != null);
        // Restarting and idling lets the pending dialog show its view before its text is read.
        away.start().resume();
        idle();
        DialogFragment thanks = (DialogFragment) away.get().getSupportFragmentManager().findFragmentByTag("feedback");
        assertEquals("[提交成功] [感谢您的反馈，我们会尽快处理！] ", text(thanks.getView()));
    }

    @Test
    public void refusesEmptyTextAndAFifthPictureAndTellsANetworkFailure() throws Exception {
        // Kept to prove that the failed send adds nothing to the server's list.
        int sent = feedback().size();
        click(fb, R.id.submit);
        // Empty text is refused with a toast, before anything is sent.
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

        View footer = ((FeedbackAdapter) ((RecyclerView) fb.findViewById(R.id.gallery_recyler)).getAdapter()).getFooterView();
        for (int i = 1; i <= 4; i++) pick(i + ".png");
        // With 4 pictures attached the add cell is hidden (INVISIBLE), so no fifth can be picked.
        assertEquals(View.INVISIBLE, footer.getVisibility());
        ((RecyclerView) fb.findViewById(R.id.gallery_recyler)).getChildAt(0).findViewById(R.id.cancel_iv).performClick();
        idle();
        // Removing the first picture leaves 3, and the add cell shows again.
        assertEquals(View.VISIBLE, footer.getVisibility());

        type(fb, R.id.advisor_edit_text, "没有网络");
        unreachable();
        click(fb, R.id.submit);
        waitFor(() -> "反馈失败".equals(ShadowToast.getTextOfLatestToast()));
        // After unreachable() the submit ends in the "反馈失败" toast, and the server's count is
        // unchanged.
        assertEquals(sent, feedback().size());
    }

    /** Taps the "add a picture" cell, chooses the gallery, and the gallery answers with a new picture. */
    private void pick(String name) throws Exception {
        // The footer view of this adapter is the "add a picture" cell.
        RecyclerView gallery = fb.findViewById(R.id.gallery_recyler);
        ((FeedbackAdapter) gallery.getAdapter()).getFooterView().performClick();
        idle();
        // The tap opens a popup window, and its gallery button starts the picker.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_photo_list).performClick();
        idle();
        // The activity started for a result is not run, so its intent is answered by hand below.
        Intent pick = shadowOf(fb).getNextStartedActivityForResult().intent;
        File pic = MyActivityTest.picture(new File(app.getCacheDir(), name));
        // The picture's path is added to the fake media provider, and the Uri it returns is sent
        // back as the chosen image.
        shadowOf(fb).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MyActivityTest.Media.add(pic.getPath())));
        idle();
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> feedback() throws Exception {
        // The received feedback is kept in a private field of StubServer, read here by reflection
        // from the shared server instance.
        Field f = StubServer.class.getDeclaredField("feedback");
        f.setAccessible(true);
        return (List<JSONObject>) f.get(server);
    }
}
