/*
 * Base activity that, on creation, makes the status bar translucent behind a tint view and then
 * makes sure write-storage permission is held before calling the subclass hook OnRequestStorage.
 * The flow is onCreate, then initWindow, then checkStorgePermission. If the permission is already
 * held, or the API is below 23, the hook is called at once. Otherwise a dialog leads to
 * requestPermissions, and onRequestPermissionsResult either calls the hook or finishes the
 * activity. It also offers a generic dialog helper and a static helper that reports a server error
 * through a Handler.
 */
package com.valdaria.yyzst.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valdaria.yyzst.widget.BarTintManager;
import com.valdaria.yyzst.widget.DeDailog;

public class BaseActivity extends FragmentActivity {

    /**
     * Created only when initWindow's condition holds, otherwise it stays null.
     */
    private BarTintManager mBarTintManager;
    /**
     * Both permissions are requested together, but only index 0 (write storage) is checked before
     * the request and in the result handler.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Used as the request code for requestPermissions and as the argument of every
     * OnRequestStorage call here.
     */
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Empty here and meant to be overridden. It is called once storage is usable: directly when
     * the permission is already held or the API is below 23, or after a grant.
     */
    protected void OnRequestStorage(int request_code){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window is set up before the permission check, so the tint is in place even while the
        // permission dialog is shown.
        initWindow();
        checkStorgePermission();
    }

    /**
     * 透明状态栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWindow() {
        // Below API 19, or when a subclass returns false from isBarTint, the window is left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isBarTint()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            mBarTintManager = new BarTintManager(this);
            mBarTintManager.setStatusBarTintColor(getBarTint());
            mBarTintManager.setStatusBarTintEnabled(true);
        }
    }

    protected int getBarTint() {
        // White at alpha 16 of 255, so the status bar gets only a faint white wash.
        return Color.argb(0x10, 0xFF, 0xFF, 0xFF);
    }

    protected boolean isBarTint() {
        return true;
    }

    public void showDialog(
            DeDailog.Builder builder,
            String title, String content,
            String ok, DialogInterface.OnClickListener ok_listener,
            String cancel, DialogInterface.OnClickListener cancel_listener
    ) {
        builder
                .setTitle(title)
                .setMessage(content)
        ;
        // A null or empty label leaves that button out. Comparing with "" ignoring case is the
        // same as an emptiness test.
        if (ok != null && !"".equalsIgnoreCase(ok)) {
            builder.setPositiveButton(ok, ok_listener);
        }

        if (cancel != null && !"".equalsIgnoreCase(cancel)) {
            builder.setNegativeButton(cancel, cancel_listener);
        }

        builder.create().show();
    }

    private void checkStorgePermission() {

        // Runtime permissions exist only from API 23. Below it the install-time grant is enough,
        // so the hook runs straight away.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            int nHasPermission_WriteExternalStorage =  ContextCompat.checkSelfPermission(this, permissions[0]);

            if(nHasPermission_WriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                showDialogTipUserRequestPermission();
            }
            else {
                OnRequestStorage(REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            }
        }
        else {
            OnRequestStorage(REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    private void showDialogTipUserRequestPermission() {
        new AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("粤语掌上通需要获取存储空间存储信息；\n否则，您将无法正常使用")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }

    private void startRequestPermission() {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An empty result array, which is what an interrupted request returns, counts as a
                // denial. The RECORD_AUDIO result is not looked at.
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }

                Toast.makeText(this, "权限获取成功", Toast.LENGTH_SHORT).show();

                OnRequestStorage(REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Sends handler ret -1 with "服务器异常", for a reply that is not 200 or not readable JSON.
     */
    protected static void sendServerError(Handler handler, Message sendMsg, Bundle data) {
        // Overwrites "ret" and "msg" in the caller's bundle. The receiver then sees ret -1 on the
        // handler's thread.
        data.putInt("ret", -1);
        data.putString("msg", "服务器异常");
        sendMsg.setData(data);
        handler.sendMessage(sendMsg);
    }
}
