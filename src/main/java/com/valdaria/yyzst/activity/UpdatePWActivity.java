/*
 * Lets a signed-in user change their password. Three fields are checked locally, then the old and
 * new passwords are passed through MD5Util.md5 and posted with the session id to /updatePwd. The
 * OkHttp callback never touches views: it packs the server's ret code and message into a Bundle
 * and posts it to the handler field, which shows the outcome on the main thread. A ret of 0 ends
 * with a dialog that closes the screen, 1001 sends the user to the login screen, and any other
 * code only shows the message.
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
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.MD5Util;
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

public class UpdatePWActivity extends BaseActivity {
    private ImageView backIV;
    private TextView showTitle;
    private EditText oldPwdET;
    private EditText newPwdET;
    private EditText rePwdET;
    private Button updateBtn;
    private DataOperator dataOperator;
    /**
     * Form fields for the request. It is replaced with a new map on every submit, so a retry never
     * carries values from an earlier attempt.
     */
    Map<String,String> map = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_update_pw);
        backIV = findViewById(R.id.nav_bak_btn);
        showTitle = findViewById(R.id.nav_title);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showTitle.setText(getResources().getText(R.string.model_update_pwd));

        oldPwdET = findViewById(R.id.oldPw);
        newPwdET = findViewById(R.id.newPwd);
        rePwdET = findViewById(R.id.repeatPw);
        updateBtn = findViewById(R.id.update_pwd_btn);

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePwd();
            }
        });
    }
    @Override
    protected void onStart() {
        // Opens the data store before the base class runs its start logic. onStop closes its Realm
        // again, so each visible period gets its own instance.
        dataOperator = new DataOperator(getApplicationContext());
        super.onStart();
    }
    public void updatePwd(){
        String oldPwd = oldPwdET.getText().toString();
        String newPwd = newPwdET.getText().toString();
        String rePwd = rePwdET.getText().toString();
        // Checks run in a fixed order: old password, new password, then the repeat. The first
        // failure shows its own dialog and returns, so at most one error dialog appears per tap
        // and nothing is sent.
        DeDailog.Builder builder = new DeDailog.Builder(this);
        //校验
        if(!ValidateModel.isPWD(oldPwd)) {
            builder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_old_pwd)
                    .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            DeDailog d= builder.create();
            d.show();
            return;
        }
        if(!ValidateModel.isPWD(newPwd)){
            builder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_new_pwd)
                    .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            DeDailog d= builder.create();
            d.show();
            return;
        }
        if(!ValidateModel.isEquals(newPwd,rePwd)){
            builder.setTitle(getResources().getText(R.string.dialog_title).toString())
                    .setMessage(R.string.vali_re_pwd)
                    .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            DeDailog d= builder.create();
            d.show();
            return;
        }
        // Only the values returned by MD5Util.md5 go into the request map; the raw text from the
        // fields is never sent.
        String newPwdMd5 = MD5Util.md5(newPwd);
        String oldPwdMd5 = MD5Util.md5(oldPwd);
        // A fresh store is opened here rather than reusing the one from onStart, and it is
        // released again at the end of this method.
        dataOperator = new DataOperator(getApplicationContext());
        // getSessid is called on the returned user without a null check, so this path requires a
        // signed-in user.
        String sessid = dataOperator.getCurrentUser().getSessid();
        map = new HashMap<>();
        map.put("sessid",sessid);
        map.put("oldPwd",oldPwdMd5);
        map.put("newPwd",newPwdMd5);
        // One Message and one Bundle serve the whole request. OkHttp calls exactly one of
        // onFailure or onResponse for an enqueued call, so the Message is sent at most once.
        final Message sendMsg = new Message();
        final Bundle data = new Bundle();
        Call call = OKHttp.getPostCall("/updatePwd",map);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("onFailure",call.toString());
                // -1 is neither 0 nor 1001, so the handler shows the network-error text in a plain
                // dialog and leaves the screen open.
                data.putInt("ret",-1);
                data.putString("msg",getResources().getText(R.string.sys_net_error).toString());
                sendMsg.setData(data);
                handler.sendMessage(sendMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 is parsed. Every other status, other 2xx codes included, goes to
                // sendServerError after the body is closed.
                if(response.code() == 200){
                    String result = response.body().string();
                    Log.i("onResponse",result);
                    if(result != null){
                        JSONObject resObj = null;
                        try {
                            resObj = new JSONObject(result);
                            // getInt and getString throw JSONException when a key is missing or
                            // can't be converted, which lands in the catch below. For example, a
                            // body of {"ret":0,"msg":"ok"} puts ret 0 and msg "ok" into the
                            // bundle.
                            int ret = resObj.getInt("ret");
                            data.putInt("ret",ret);
                            String msg = resObj.getString("msg");
                            data.putString("msg",msg);
                            sendMsg.setData(data);
                            handler.sendMessage(sendMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendServerError(handler, sendMsg, data);
                        }
                    }
                }else{
                    // Closes the unread body so the connection is released before the error is
                    // reported.
                    response.close();
                    sendServerError(handler, sendMsg, data);
                }
            }
        });
        // Runs right after enqueue, not after the answer arrives. Neither callback reads the data
        // store, so the request does not depend on it.
        dataOperator.destoryRealm();
    }
    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, which
     * is the main thread. That is why handleMessage can show dialogs and start activities.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            final DeDailog.Builder builder = new DeDailog.Builder(UpdatePWActivity.this);
            int ret = data.getInt("ret");
            // Example: ret -1 from onFailure, or any server code other than 0 and 1001, takes this
            // branch and keeps the screen open.
            if(ret!=0 && ret!=1001){
                String messageStr = data.getString("msg");
                builder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage(messageStr)
                        .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // The dialog is shown only while the activity is not finishing, because the answer
                // can arrive after the user has closed the screen.
                if(!isFinishing()){
                    DeDailog d= builder.create();
                    d.show();
                }

            }else{
                if(ret == 1001){//用户失效，跳到登录页面
                    Intent intent = new Intent(UpdatePWActivity.this,LoginActivity.class);
                    intent.putExtra("isToast",true);
                    startActivity(intent);
                    // Finishing removes this screen so back does not return to it, and the return
                    // skips the success dialog below.
                    finish();
                    return;
                }
                String messageStr = data.getString("msg");
                builder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage(messageStr)
                        .setPositiveButton(getResources().getText(R.string.dialog_btn_confirm).toString(), new DialogInterface.OnClickListener() {
                            // Success: the confirm button both closes the dialog and finishes the
                            // activity, so the user goes back to the previous screen.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                if(!isFinishing()){
                    DeDailog d= builder.create();
                    d.show();
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the Realm only when the store exists and its Realm is still open, since it may
        // already have been closed.
        if (dataOperator != null && dataOperator.getRealm() != null && !dataOperator.getRealm().isClosed()) {
            dataOperator.getRealm().close();
        }
    }
}
