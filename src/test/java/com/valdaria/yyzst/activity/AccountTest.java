/*
 * Drives the account screens against the stub server through AppTest's helpers (open, type, click,
 * follow), then checks the app's answer: a DeDailog message, a toast, or the next activity
 * started. dialog waits for the latest showing DeDailog, asserts its visible text and presses its
 * confirm button, so each step only goes on once the app has answered. refused builds on dialog
 * for the form checks. logIn is the test's own request beside the app's, used to see which
 * password the server now accepts. Tests that need an existing account call newUser, and signIn
 * also runs the start-up import first.
 */
package com.valdaria.yyzst.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.MD5Util;
import com.valdaria.yyzst.widget.DeDailog;
import com.valdaria.yyzst.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in's checks, WeChat log in, register, forgotten and changed password. */
public class AccountTest extends AppTest {

    /** Waits for the app's dialog, checks its text, then presses its button. */
    private static void dialog(String expected) throws Exception {
        // waitFor keeps running the main looper until this holds. The instanceof check passes over
        // other dialogs, and isShowing passes over a latest dialog that is already dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeDailog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        String text = text(d.getWindow().getDecorView());
        assertTrue(text, text.contains(expected));
        // Pressing confirm and then idling lets the app's handler for that button run, such as
        // finishing the screen, before the caller's next check.
        d.findViewById(R.id.dlg_confirm).performClick();
        idle();
    }

    /** Types the fields (id, text, ...), presses the button, and expects the refusal. */
    private void refused(Activity a, int button, int message, Object... fields) throws Exception {
        // fields alternate an Integer view id with a String text. Fields that are not named keep
        // what an earlier call typed, so each refusal in a sequence only changes what it needs.
        for (int i = 0; i < fields.length; i += 2) type(a, (Integer) fields[i], (String) fields[i + 1]);
        click(a, button);
        dialog(app.getString(message));
    }

    private static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** The test's own log-in request; the server's answer. */
    private static String logIn(String uname, String pwd) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(server.httpUrl() + "/login")
                .post(new FormBody.Builder().add("uname", uname).add("pwd", MD5Util.md5(pwd)).build())
                .build()).execute().body().string();
    }

    @Test
    public void logInShowsTheServersMessageANetworkErrorAndLeavesOnASecondBack() throws Exception {
        // The account has password "secret1", so "secret2" makes the server refuse the log-in with
        // its own message.
        String uname = newUser();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, uname);
        type(login, R.id.password, "secret2");
        click(login, R.id.login);
        dialog("用户名或密码错误");

        // Nothing listens on the new port, so the same click now fails in the network. backEnd
        // restores the URL after the test.
        unreachable();
        click(login, R.id.login);
        dialog(app.getString(R.string.sys_net_error));

        // The first back press only shows the toast and leaves the screen open; the second,
        // straight after it, finishes the screen.
        login.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInShowsAServerErrorReply() throws Exception {
        String uname = newUser();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, uname);
        type(login, R.id.password, "secret1");
        System.setProperty("yyzst.http.url", server.httpUrl() + "/gone"); // the server answers 404
        click(login, R.id.login);
        dialog("服务器异常");
    }

    @Test
    public void weChatLogInAsksForTheAppThenTakesTheSdksAnswerToTheMainScreen() throws Exception {
        // No log-in happens before the SDK's answer, but the import is run because the main screen
        // opened at the end reads its data.
        loadData();
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.webChatLoginBtn);
        // Robolectric has no WeChat installed, so the button only shows a toast, and the test
        // delivers the SDK's reply itself.
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());

        // The reply is built the way the WeChat SDK sends one: send starts an activity of the
        // target package, which follow then picks up as WXEntryActivity.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        resp.state = "webChat_get_code";
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = answer;
        assertTrue(MMessageActV2.send(app, args));
        // WXEntryActivity takes the reply and finishes itself, and the main screen comes up after
        // the app's exchange with the stub server.
        assertTrue(follow(WXEntryActivity.class).isFinishing());
        follow(MainActivity.class);
        assertEquals(1, new DataOperator(app).getCurrentUser().getType());
    }

    @Test
    public void registerReturnsToLogInWithTheNewAccountFilledIn() throws Exception {
        loadData();
        // nanoTime % 100000 has one to five digits, so the name is 5 to 9 characters long and
        // varies between runs.
        String uname = "reg_" + (System.nanoTime() % 100000);
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.regist);
        RegisterActivity register = follow(RegisterActivity.class);
        type(register, R.id.username, uname);
        type(register, R.id.email, uname + "@example.com");
        type(register, R.id.password, "secret9");
        type(register, R.id.repeatPw, "secret9");
        click(register, R.id.regist_btn);
        dialog("注册成功");
        assertTrue(register.isFinishing());
        ShadowActivity reg = shadowOf(register);
        // The result of the finished register screen is handed to the log-in screen by the test;
        // onActivityResult then fills in the fields.
        shadowOf(login).receiveResult(register.getIntent(), reg.getResultCode(), reg.getResultIntent());
        assertEquals(uname, field(login, R.id.username));
        assertEquals("secret9", field(login, R.id.password));
        click(login, R.id.login);
        follow(MainActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        String uname = newUser();
        FindPWActivity find = open(FindPWActivity.class);
        type(find, R.id.username, uname);
        type(find, R.id.email, uname + "@example.com");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The stub server prints the mailed code to standard output. Capturing that output while
        // the request runs lets the test read the code.
        System.setOut(new PrintStream(log, true));
        try {
            click(find, R.id.getCodeBt);
            dialog("验证码已发送");
        } finally {
            System.setOut(out);
        }
        ResetPWActivity reset = follow(ResetPWActivity.class);
        // For example, the line "code for user3_1234 is 042917" gives group(1) = "042917".
        Matcher code = Pattern.compile("code for " + uname + " is (\\d{6})").matcher(log.toString());
        assertTrue(log.toString(), code.find());
        type(reset, R.id.username, uname);
        type(reset, R.id.valiCode, code.group(1));
        type(reset, R.id.password, "newpass1");
        type(reset, R.id.repeatPw, "newpass1");
        click(reset, R.id.confirm_btn);
        dialog("密码已重置");
        follow(LoginActivity.class);
        // The test's own log-in shows that the server now holds the new password.
        assertTrue(logIn(uname, "newpass1").contains("\"ret\":0"));
    }

    @Test
    public void changePasswordThenTheServerRefusesTheOldOneAndAGoneSessionSendsToLogIn() throws Exception {
        signIn();
        String uname = new DataOperator(app).getCurrentUser().getUname();
        UpdatePWActivity update = open(UpdatePWActivity.class);
        type(update, R.id.oldPw, "secret1");
        type(update, R.id.newPwd, "secret2");
        type(update, R.id.repeatPw, "secret2");
        click(update, R.id.update_pwd_btn);
        dialog("密码修改成功");
        assertTrue(update.isFinishing());

        // The server now holds "secret2", so "secret1" is refused as a wrong old password, and
        // this screen stays open.
        update = open(UpdatePWActivity.class);
        type(update, R.id.oldPw, "secret1");
        type(update, R.id.newPwd, "secret3");
        type(update, R.id.repeatPw, "secret3");
        click(update, R.id.update_pwd_btn);
        dialog("原密码错误");

        assertTrue(logIn(uname, "secret2").contains("\"ret\":0")); // a new session ends the app's
        // Only the old password is typed again; the new password and its repeat keep "secret3"
        // from the refused attempt. The app's session is no longer valid, so the request sends the
        // app back to log-in.
        type(update, R.id.oldPw, "secret2");
        click(update, R.id.update_pwd_btn);
        follow(LoginActivity.class);
        assertEquals("此账号已经登录,请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());
    }

    @Test
    public void formsRefuseBadNamesEmailsPasswordsCodesAndRepeats() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        refused(login, R.id.login, R.string.vali_name, R.id.username, "abc", R.id.password, "secret1");
        refused(login, R.id.login, R.string.vali_name, R.id.username, "ab-cd");
        refused(login, R.id.login, R.string.vali_pwd, R.id.username, "abcd_16_chars_xy", R.id.password, "12345");
        refused(login, R.id.login, R.string.vali_pwd, R.id.password, "12345678901234567");

        // A 17-character name is refused here as well, and "a@b" fails the email check for lack of
        // a dot.
        RegisterActivity register = open(RegisterActivity.class);
        refused(register, R.id.regist_btn, R.string.vali_name, R.id.username, "abcd_17_chars_xyz");
        refused(register, R.id.regist_btn, R.string.vali_email, R.id.username, "abcd", R.id.email, "a@b");
        refused(register, R.id.regist_btn, R.string.vali_pwd, R.id.email, "a@b.cn", R.id.password, "12345");
        refused(register, R.id.regist_btn, R.string.vali_re_pwd, R.id.password, "123456", R.id.repeatPw, "123457");

        // An empty name is refused before the email is looked at, and "ab.cn" fails for lack of an
        // @.
        FindPWActivity find = open(FindPWActivity.class);
        refused(find, R.id.getCodeBt, R.string.vali_name, R.id.username, "");
        refused(find, R.id.getCodeBt, R.string.vali_email, R.id.username, "abcd", R.id.email, "ab.cn");

        // A code containing a letter is refused, and so is an empty password or an empty repeat.
        ResetPWActivity reset = open(ResetPWActivity.class);
        refused(reset, R.id.confirm_btn, R.string.vali_code_1, R.id.username, "abcd", R.id.valiCode, "12345a");
        refused(reset, R.id.confirm_btn, R.string.vali_pwd, R.id.valiCode, "123456", R.id.password, "");
        refused(reset, R.id.confirm_btn, R.string.vali_re_pwd, R.id.password, "123456", R.id.repeatPw, "");

        // The repeat check compares 16 characters with 15, so only the last character differs.
        UpdatePWActivity update = open(UpdatePWActivity.class);
        refused(update, R.id.update_pwd_btn, R.string.vali_old_pwd, R.id.oldPw, "12345");
        refused(update, R.id.update_pwd_btn, R.string.vali_new_pwd, R.id.oldPw, "123456", R.id.newPwd, "12345678901234567");
        refused(update, R.id.update_pwd_btn, R.string.vali_re_pwd, R.id.newPwd, "1234567890123456", R.id.repeatPw, "123456789012345");
    }
}
