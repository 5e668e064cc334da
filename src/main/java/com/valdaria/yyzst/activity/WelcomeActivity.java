/*
 * Splash screen that shows a full-screen background. When the base class reports the storage
 * permission request code, it creates the storage path and resets local data through DataHelper.
 * After a 500 ms pause it opens the main screen for a user whose state is 1, or the login screen
 * otherwise. Success and error of the reset both lead to the same wait, so a failed reset never
 * stalls the splash.
 */
package com.valdaria.yyzst.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.base.BaseApplication;
import com.valdaria.yyzst.model.DataHelper;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;

import java.util.Random;

import rx.Subscriber;

public class WelcomeActivity extends BaseActivity {

    @BindView(R.id.bg_iv)
    ImageView bg;

    private DataOperator dataOperator;
    private int[] bgs = {R.drawable.sp};
    private int mFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //无标题全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The requestWindowFeature call above must run before any content is set, which is why it
        // comes before the base onCreate and setContentView.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ac_welcome);
        ButterKnife.bind(this);
        Random random = new Random();
        // Picks a random entry from bgs; with the single drawable listed, nextInt(1) always yields
        // 0.
        bg.setImageResource(bgs[random.nextInt(bgs.length)]);
    }

    @Override
    protected boolean isBarTint() {
        return false;
    }

    @Override
    protected void OnRequestStorage(int requestCode) {
        // Only the storage request code starts loading; other request codes are ignored here.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            initModel();
        }
    }

    /**
     * 初始化首次 加载 数据
     */
    private void initModel() {
        BaseApplication.getInstance().createStoragePath();
        new DataHelper(this).reset(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                startWait();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                startWait();
            }

            @Override
            public void onNext(Boolean aBoolean) {
            }
        });

    }

    private void startWait() {
        // The Handler is bound to the calling thread's Looper, and start runs 500 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                start();
            }
        }, 500);
    }

    private synchronized void start() {
        Log.i("welcomactivity", "start:11111 ");
        dataOperator = new DataOperator(getApplicationContext());
        // The user may be null; only a non-null user whose state is 1 goes to MainActivity.
        User currentUser = dataOperator.getCurrentUser(false);
        if (currentUser != null && currentUser.getState() == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        // The Realm is closed and the splash finished, so back never returns to it.
        dataOperator.closeRealm();
        finish();
    }
}
