/*
 * Collects a user name, email, password and repeated password, checks them locally, then posts the
 * name, email and the MD5 of the password to the /register endpoint. The OkHttp callback runs off
 * the UI thread, so it only fills a Bundle and sends it as a Message to the handler field. The
 * handler runs on the main thread and shows the outcome in a dialog. On success the returned user
 * JSON is stored in Realm before the message goes out. Confirming the success dialog hands the
 * name and the typed password back to the caller through setResult, then finishes.
 */
package com.valdaria.yyzst.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.MD5Util;
import com.valdaria.yyzst.util.OKHttp;
import com.valdaria.yyzst.util.ValidateModel;
import com.valdaria.yyzst.widget.DeDailog;

import io.realm.Realm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

    private EditText uNameET; // 用户名输入框

    private EditText emailET; // 邮箱输入框

    private EditText pwdET; // 密码输入框

    private EditText rePwdET; // 重复密码输入框

    private TextView topTitleTV; // 顶部标题

    private ImageView backUpIV; // 返回前一个界面按钮

    private Button registerBtn; // 注册按钮

    /**
     * Rebuilt on every register() call; holds the POST body fields, with the password already
     * hashed.
     */
    private Map<String, String> map = null; // 注册请求参数

    /**
     * Assigned inside the network callback, so it is written from an OkHttp worker thread rather
     * than the UI thread.
     */
    private DataOperator dataOperator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_register);
        uNameET = (EditText) findViewById(R.id.username);
        emailET = (EditText) findViewById(R.id.email);
        pwdET = (EditText) findViewById(R.id.password);
        rePwdET = (EditText) findViewById(R.id.repeatPw);
        topTitleTV = (TextView) findViewById(R.id.nav_title);
        topTitleTV.setText(getResources().getText(R.string.model_register));
        backUpIV = (ImageView) findViewById(R.id.nav_bak_btn);
        backUpIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        registerBtn = (Button) findViewById(R.id.regist_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Validates the fields in the order name, email, password, repeat. The first failing check
     * shows a one-button dialog with its own message and returns, so at most one error appears and
     * no request is sent. Only when every check passes is the request enqueued; its result arrives
     * later through handler.
     */
    private void register() {
        String uname = uNameET.getText().toString();
        String email = emailET.getText().toString();
        String pwd = pwdET.getText().toString();
        String rePwd = rePwdET.getText().toString();

        DeDailog.Builder dialogBuilder = new DeDailog.Builder(RegisterActivity.this);
        if (!ValidateModel.isuName(uname)) {
            dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_name)
                    .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            DeDailog deDailog = dialogBuilder.create();
            deDailog.show();
            return;
        }
        if (!ValidateModel.isEmail(email)) {
            dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_email)
                    .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            DeDailog deDailog = dialogBuilder.create();
            deDailog.show();
            return;
        }
        if (!ValidateModel.isPWD(pwd)) {
            dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_pwd)
                    .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            DeDailog deDailog = dialogBuilder.create();
            deDailog.show();
            return;
        }
        // Runs only after isPWD has passed, so the mismatch message is shown only for an otherwise
        // valid password.
        if (!ValidateModel.isEquals(pwd, rePwd)) {
            dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_re_pwd)
                    .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            DeDailog deDailog = dialogBuilder.create();
            deDailog.show();
            return;
        }

        // A new Message and Bundle are made per attempt; each callback path below fills the Bundle
        // and sends this Message once, since a Message cannot be queued twice.
        Message sendMsg = new Message();
        final Bundle data = new Bundle();

        // md5加密
        String md5Pwd = MD5Util.md5(pwd);
        // 请求服务器注册
        map = new HashMap<String, String>();
        // The keys uname, pwd and email form the request body; pwd carries the hash, while the
        // plain password stays local for the success result.
        map.put("uname", uname);
        map.put("pwd", md5Pwd);
        map.put("email", email);

        // enqueue hands the call to OkHttp's dispatcher, so register() returns at once and both
        // callbacks below run on a worker thread.
        Call call = OKHttp.getPostCall("/register", map);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure becomes ret -1 with the localized network-error text, which
                // the handler treats like any other non-zero ret.
                Log.i("onFailure", call.toString());
                data.putInt("ret", -1);
                data.putString("msg", getResources().getText(R.string.sys_net_error).toString());
                sendMsg.setData(data);
                handler.sendMessage(sendMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 is parsed. Any other status closes the response unread and is
                // passed to the inherited sendServerError.
                if (response.code() == 200) {
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close.
                    String result = response.body().string();
                    Log.i("onResponse", result);
                    if (result != null) {
                        try {
                            // Expects an object with an int ret and a string msg, plus a datas
                            // string when ret is 0. Non-JSON text or a missing key throws
                            // JSONException and lands in the catch below.
                            JSONObject json = new JSONObject(result);
                            final int ret = json.getInt("ret");
                            // 数据库初始化
                            dataOperator = new DataOperator(getApplicationContext());
                            Realm realm = dataOperator.getRealm();
                            Log.i("realm文件路径",realm.getPath());
                            String msg = json.getString("msg");
                            if (ret == 0) {
                                // datas is read as a string and parsed by Realm into a User. For
                                // example, ret 0 stores that user, while ret 3 skips storage and
                                // only passes ret and msg on.
                                final String user = json.getString("datas");
                                data.putInt("ret", ret);
                                data.putString("msg", msg);
                                data.putString("uname", uname);
                                // The typed password, not the hash, goes into the Bundle and later
                                // into the result Intent.
                                data.putString("pwd", pwd);
                                sendMsg.setData(data);
                                // executeTransaction runs the write synchronously on this worker
                                // thread and commits before destoryRealm below.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        realm.createObjectFromJson(User.class,user);
                                    }
                                });
                            } else {
                                data.putInt("ret", ret);
                                data.putString("msg", msg);
                                sendMsg.setData(data);
                            }
                            dataOperator.destoryRealm();
                            handler.sendMessage(sendMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If the JSON constructor or getInt throws on a first attempt,
                            // dataOperator has not been assigned yet, so the null check avoids a
                            // NullPointerException.
                            if (dataOperator != null) {
                                dataOperator.destoryRealm();
                            }
                            sendServerError(handler, sendMsg, data);
                        }
                    }
                } else {
                    // code ！=200 服务器异常
                    response.close();
                    sendServerError(handler, sendMsg, data);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created without a Looper while the activity is constructed on the main thread, so it binds
     * to the main looper and can show dialogs. ret 0 means success; any other value, server codes
     * or the -1 network value alike, shows msg as an error.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int ret = data.getInt("ret");
            DeDailog.Builder dialogBuilder = new DeDailog.Builder(RegisterActivity.this);
            if (ret != 0) {
                // 注册失败
                String message = data.getString("msg");
                dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage(message)
                        .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // The reply can arrive after the user has left with the back button; skipping the
                // dialog while finishing avoids showing a window on a closing activity.
                if (!isFinishing()) {
                    DeDailog deDailog = dialogBuilder.create();
                    deDailog.show();
                }
            } else {
                // 注册成功
                final String message = data.getString("msg");
                final String uname = data.getString("uname");
                final String pwd = data.getString("pwd");
                dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage(message)
                        .setPositiveButton(getResources().getText(R.string.dialog_btn_confirm).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // 注册成功界面跳转到登录界面
                                Intent intent = new Intent();
                                intent.setClass(RegisterActivity.this, LoginActivity.class);
                                intent.putExtra("uname", uname);
                                intent.putExtra("pwd", pwd);
                                // Result code 1001 with the uname and pwd extras goes to whichever
                                // activity started this one for a result; setResult itself starts
                                // nothing, despite the class set on the Intent.
                                setResult(1001, intent);
                                finish();
                            }
                        });
                if (!isFinishing()) {
                    DeDailog deDailog = dialogBuilder.create();
                    deDailog.show();
                }
            }
        }
    };

}
