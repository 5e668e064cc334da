/*
 * Lets a user set a new password using their user name and a verification code. The four fields
 * are checked locally, then the name, the code and the MD5 of the new password are posted to
 * /resetPwd. As in registration, the OkHttp callback only fills a Bundle and sends a Message to
 * the handler field, which shows the result on the UI thread. A successful reply carries the
 * server's pwd field along with the local user name. Confirming the success dialog runs a Realm
 * transaction for that user name, then opens the login screen.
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
 * 重置密码页面
 */
public class ResetPWActivity extends BaseActivity {

    private EditText uNameET; // 用户名输入框

    private EditText codeET; // 验证码输入框

    private EditText pwdET; // 密码输入框

    private EditText rePwdET; // 重复密码输入框

    private Button confirmBtn; // 确定按钮

    /**
     * Rebuilt on each confirm(); the pwd entry always holds the hash, never the typed password.
     */
    private Map<String, String> map = null; // 提交请求参数

    private TextView showTitle; // 显示标题
    private ImageView backIV; // 返回上一个页面图标

    private DataOperator dataOperator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_reset_pw);
        backIV = (ImageView) findViewById(R.id.nav_bak_btn);
        showTitle = (TextView) findViewById(R.id.nav_title);
        showTitle.setText(getResources().getText(R.string.model_reset_pwd));
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        uNameET = (EditText) findViewById(R.id.username);
        codeET = (EditText) findViewById(R.id.valiCode);
        pwdET = (EditText) findViewById(R.id.password);
        rePwdET = (EditText) findViewById(R.id.repeatPw);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Checks run in the order name, code, password, repeat and stop at the first failure with a
     * dialog. The request is sent only when all four pass, and its answer arrives later through
     * handler.
     */
    private void confirm() {
        String uname = uNameET.getText().toString();
        String code = codeET.getText().toString();
        String password = pwdET.getText().toString();
        String rePassword = rePwdET.getText().toString();
        DeDailog.Builder dialogBuilder = new DeDailog.Builder(ResetPWActivity.this);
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
        // Where registration checks an email, this screen checks the verification code with isCode
        // and shows vali_code_1 on failure.
        if (!ValidateModel.isCode(code)) {
            dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_code_1)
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
        if (!ValidateModel.isPWD(password)) {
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
        if (!ValidateModel.isEquals(password, rePassword)) {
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

        // md5加密
        String md5Pwd = MD5Util.md5(password);
        // The keys uname, code and pwd form the POST body.
        map = new HashMap<>();
        map.put("uname", uname);
        map.put("code", code);
        map.put("pwd", md5Pwd);

        // Final because the anonymous callback captures them. There is one Message per attempt,
        // sent once on whichever path completes.
        final Message sendMsg = new Message();
        final Bundle data = new Bundle();
        // enqueue returns immediately, and the callbacks below run on an OkHttp worker thread.
        Call call = OKHttp.getPostCall("/resetPwd", map);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is reported as ret -1 with the network-error text, which the
                // handler shows as a failure.
                data.putInt("ret", -1);
                data.putString("msg", getResources().getText(R.string.sys_net_error).toString());
                sendMsg.setData(data);
                handler.sendMessage(sendMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-200 statuses are closed unread and passed to sendServerError; 200 bodies are
                // read in full by string(), which also closes them.
                if (response.code() == 200) {
                    String resultJson = response.body().string();
                    if (resultJson != null) {
                        try {
                            // ret and msg are required, and on ret 0 a pwd string must be present
                            // too. For example, {"ret":0,"msg":"ok"} without pwd throws at
                            // getString, and the catch hands the same Bundle to sendServerError.
                            JSONObject jsonObject = new JSONObject(resultJson);
                            int ret = jsonObject.getInt("ret");
                            String msg = jsonObject.getString("msg");
                            data.putInt("ret", ret);
                            data.putString("msg", msg);
                            if (ret == 0) {
                                // Unlike registration, the password passed to the handler comes
                                // from the server reply rather than from the typed field.
                                data.putString("pwd", jsonObject.getString("pwd"));
                                data.putString("uname", uname);
                            }
                            sendMsg.setData(data);
                            handler.sendMessage(sendMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendServerError(handler, sendMsg, data);
                        }
                    }
                } else {
                    response.close();
                    sendServerError(handler, sendMsg, data);
                }
            }
        });
    }

    /**
     * Bound to the main looper because it is created during construction on the UI thread. ret 0
     * shows the success dialog; any other value, including -1, shows msg with a cancel button.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int ret = data.getInt("ret");
            DeDailog.Builder dialogBuilder = new DeDailog.Builder(ResetPWActivity.this);
            if (ret != 0) {
                // 重置失败
                String message = data.getString("msg");
                dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage(message)
                        .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Skips the dialog if the activity is already finishing when the reply arrives.
                if (!isFinishing()) {
                    DeDailog deDailog = dialogBuilder.create();
                    deDailog.show();
                }
            } else {
                // 重置成功
                final String message = data.getString("msg");
                final String uname = data.getString("uname");
                final String pwd = data.getString("pwd");
                dialogBuilder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage(message)
                        .setPositiveButton(getResources().getText(R.string.dialog_btn_confirm).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A fresh DataOperator is made on each confirm click, and its
                                // Realm is closed right after the transaction.
                                dataOperator = new DataOperator(getApplicationContext());
                                final Realm realm = dataOperator.getRealm();
                                // executeTransaction runs synchronously here on the UI thread,
                                // looking up the first User whose uname equals the name that was
                                // reset.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        User user = realm.where(User.class).equalTo("uname",uname).findFirst();
                                    }
                                });
                                realm.close();
                                Intent intent = new Intent();
                                intent.setClass(ResetPWActivity.this, LoginActivity.class);
                                // Login is started as a new activity; this screen is not finished,
                                // so it stays on the back stack beneath it.
                                startActivity(intent);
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
