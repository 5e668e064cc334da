/*
 * Receives the WeChat SDK callback through handleIntent and turns each response into a LoginEvent
 * on EventBus. A successful SendAuth response trades its code at /wxLogin asynchronously; any
 * other outcome posts a failure message at once. The activity finishes as soon as onResp returns,
 * before the HTTP reply arrives. The callback therefore uses only the captured message and
 * runOnUiThread.
 */
package com.valdaria.yyzst.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.activity.login.LoginEvent;
import com.valdaria.yyzst.util.OKHttp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调：WeChat answers LoginActivity.getWechatCode here. An authorised code is sent to
 * /wxLogin; the outcome reaches LoginActivity.onLoginEvent, posted on the main thread.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, LoginActivity.APPID, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only authorised login responses go to the server; an ERR_OK response of any other type
        // falls through to the generic failure at the end.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Read while the activity is alive, because finish() below runs before the network
            // reply comes back.
            final String netError = getString(R.string.sys_net_error);
            Map<String, String> map = new HashMap<String, String>();
            map.put("code", ((SendAuth.Resp) resp).code);
            OKHttp.getPostCall("/wxLogin", map).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    post(new LoginEvent(false, netError));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any 2xx reply counts as success, and its body text is passed on whole; other
                    // codes show the same network error as a failure.
                    if (response.isSuccessful()) {
                        post(new LoginEvent(true, response.body().string()));
                    } else {
                        post(new LoginEvent(false, netError));
                    }
                }
            });
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            EventBus.getDefault().post(new LoginEvent(false, "已取消微信登录"));
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            EventBus.getDefault().post(new LoginEvent(false, "微信授权被拒绝"));
        } else {
            EventBus.getDefault().post(new LoginEvent(false, "微信登录失败"));
        }
        finish();
    }

    private void post(final LoginEvent event) {
        // OkHttp calls back on its own thread; this moves the post to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }
}
