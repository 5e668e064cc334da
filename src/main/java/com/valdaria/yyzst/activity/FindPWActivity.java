/*
 * Password-recovery screen. The button first checks the user name and then the email with
 * ValidateModel, and stops with a dialog at the first failure. If both pass, it posts them to
 * "/getForPwdCode" through OKHttp. The OkHttp callback runs off the UI thread, so it only fills a
 * Bundle with ret and msg and sends it to handler, which shows the dialog on the main thread. A
 * non-zero ret shows the message with a cancel button, and ret 0 shows it with a confirm button
 * that opens ResetPWActivity.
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
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.util.OKHttp;
import com.valdaria.yyzst.util.ValidateModel;
import com.valdaria.yyzst.widget.DeDailog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPWActivity extends BaseActivity{

    ImageView backIV;
    TextView showTitle;
    EditText uNameET;
    EditText emailET;
    Button gCodeBtn;

    /**
     * Recreated on each getCode call and holds only the uname and email form values.
     */
    Map<String, String> map = null;

    /**
     * Receives the Bundle posted by the network callback; Bundle.getInt yields 0 when "ret" is
     * absent, which selects the success branch.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            int ret = data.getInt("ret");
            DeDailog.Builder builder = new DeDailog.Builder(FindPWActivity.this);
            // Error path: the button only dismisses the dialog, so the user stays on this screen
            // and can retry.
            if(ret!=0){
                String message = data.getString("msg");
                builder.setTitle(getResources().getText(R.string.dialog_title).toString());
                builder.setMessage(message);
                builder.setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }else{
                String message = data.getString("msg");
                builder.setTitle(getResources().getText(R.string.dialog_title).toString());
                builder.setMessage(message);
                // Success path: confirming dismisses the dialog and starts ResetPWActivity; this
                // screen stays on the back stack because finish is not called.
                builder.setPositiveButton(getResources().getText(R.string.dialog_btn_confirm).toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(FindPWActivity.this, ResetPWActivity.class);
                        startActivity(intent);
                    }
                });

                builder.create().show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_find_pw);

        backIV = (ImageView) findViewById(R.id.nav_bak_btn);
        showTitle = (TextView) findViewById(R.id.nav_title);
        showTitle.setText(getText(R.string.model_forget_pwd));

        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        uNameET = (EditText) findViewById(R.id.username);
        emailET = (EditText) findViewById(R.id.email);

        gCodeBtn = (Button) findViewById(R.id.getCodeBt);
        // getCode is reached only through mOclickListener, which dispatches on the clicked view's
        // id.
        gCodeBtn.setOnClickListener(mOclickListener);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    private void getCode(){

        String userName = uNameET.getText().toString();
        String email = emailET.getText().toString();
        DeDailog.Builder builder = new DeDailog.Builder(FindPWActivity.this);
        // The name is checked before the email, so only the first failing field's message is
        // shown.
        if(!ValidateModel.isuName(userName)) {
            builder.setTitle(getResources().getText(R.string.dialog_title).toString());
            builder.setMessage(R.string.vali_name);
            builder.setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            return;
        }
        if(!ValidateModel.isEmail(email)) {
            builder.setTitle(getResources().getText(R.string.dialog_title).toString());
            builder.setMessage(R.string.vali_email);
            builder.setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            return;
        }

        map = new HashMap<>();
        map.put("uname", userName);
        map.put("email", email);

        // Declared final so the anonymous callback can fill them; each request gets its own
        // Message and Bundle.
        final Message sendMsg = new Message();
        final Bundle data = new Bundle();

        Call call = OKHttp.getPostCall("/getForPwdCode", map);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("onFailure", call.toString());
                // A transport failure becomes ret -1 with the network-error string, which handler
                // shows as an error dialog.
                data.putInt("ret", -1);
                data.putString("msg", getResources().getText(R.string.sys_net_error).toString());
                sendMsg.setData(data);
                handler.sendMessage(sendMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A 200 response with parseable JSON posts the server's ret and msg. Any other
                // status or a JSONException posts ret -1 with "服务器异常".
                if (response.code() == 200) {
                    String res = response.body().string();
                    Log.i("onResponse", res);

                    if (res != null) {

                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            // getInt and getString throw JSONException when a key is missing, and
                            // that routes to sendServerError. For example, {"ret":3,"msg":"x"}
                            // posts ret 3 and shows "x" in the error dialog.
                            int ret = jsonObject.getInt("ret");
                            data.putInt("ret", ret);
                            if(ret==0){
                                String msg = jsonObject.getString("msg");
                                data.putString("msg", msg);
                            }else{
                                String msg = jsonObject.getString("msg");
                                data.putString("msg", msg);
                            }
                            sendMsg.setData(data);
                            handler.sendMessage(sendMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendServerError(handler, sendMsg, data);
                        }
                    }
                } else {
                    // The non-200 branch closes the response before reporting, while the 200
                    // branch consumes the body through string().
                    response.close();
                    sendServerError(handler, sendMsg, data);
                }
            }
        });
    }

    private View.OnClickListener mOclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.getCodeBt://获取验证码
                    getCode();
                    break;
                default:
                    break;
            }
        }
    };

}
