/*
 * Runs the login screen. It validates the username and password, posts them with the password
 * hashed, and on success stores the returned user in Realm, starts background sync and opens the
 * main screen. OkHttp callbacks run off the UI thread, so results travel back in a Bundle through
 * a Handler that closes the progress dialog and either shows an error or continues. WeChat login
 * sends an auth request through the WeChat SDK and finishes when a LoginEvent arrives over
 * EventBus, which reuses the same save-and-continue steps. Registration is opened for a result
 * that fills in the form.
 */
package com.valdaria.yyzst.activity.login;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.FindPWActivity;
import com.valdaria.yyzst.activity.MainActivity;
import com.valdaria.yyzst.activity.RegisterActivity;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.model.HuYi;
import com.valdaria.yyzst.model.SearchHistory;
import com.valdaria.yyzst.model.StudyHistory;
import com.valdaria.yyzst.model.Ucollection;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.MD5Util;
import com.valdaria.yyzst.util.OKHttp;
import com.valdaria.yyzst.util.ValidateModel;
import com.valdaria.yyzst.widget.DeDailog;
import com.valdaria.yyzst.widget.ProgressBar;

import io.realm.Realm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */

public class LoginActivity extends BaseActivity {

  /**
   * The same id is passed to createWXAPI and registerApp, and it must match the one WeChat has on
   * record for this app.
   */
  public static String APPID = "YOUR_WECHAT_APP_ID";
  // IWXAPI 是第三方app和微信通信的openapi接口
  private IWXAPI api;
  /**
   * Replaced on each saveUserInfo call; the Realm it opens is closed within that call.
   */
  private DataOperator dataOperator;
  /**
   * This is a boxed Boolean that onStart unboxes. getIntentData runs in onCreate before onStart,
   * so the value is never null there.
   */
  Boolean isShowToast;
  /**
   * 0 makes the first back press always show the hint, because the elapsed time is far above 2000.
   */
  private long exitTime = 0;
  // request code used when opening the register page
  private final int requestCode = 1000;
  @BindView(R.id.username) EditText uNameET;
  @BindView(R.id.password) EditText pwdET;

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return the new intent, and re-reading the flag lets
    // the next onStart show the toast.
    setIntent(intent);
    getIntentData(getIntent());
  }

  private void getIntentData(Intent intent) {
    // Defaults to false when the extra is absent.
    isShowToast = intent.getBooleanExtra("isToast", false);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_login);
    ButterKnife.bind(this);
    regToWx();
    getIntentData(getIntent());
    // Needed for onLoginEvent to receive events; it is paired with unregister in onDestroy.
    EventBus.getDefault().register(this);
  }

  /**
   * 注册到微信
   */
  public void regToWx() {
    // 通过WXAPIFactory工厂，获取IWXAPI的实例
    api = WXAPIFactory.createWXAPI(this, APPID, true);
    // 将应用的appId注册到微信
    api.registerApp(APPID);
  }

  @Override protected void onStart() {
    super.onStart();
    Log.i("onStart", "是否能执行toast的方法" + isShowToast);
    if (isShowToast) {
      Log.i("onStart", "是否能执行toast的方法");
      Toast.makeText(LoginActivity.this, "此账号已经登录,请重新登录", Toast.LENGTH_LONG).show();
      // Cleared after showing, so coming back to this screen does not repeat the toast unless a
      // new intent sets the flag again.
      isShowToast = false;
    }
  }

  /**
   * Request parameters shared by login and synchroData; each replaces it with a new map before
   * use.
   */
  Map<String, String> map = null;

  /**
   * 登录按钮点击后 处理数据
   */
  public void login() {
    String uname = uNameET.getText().toString();
    String pwd = pwdET.getText().toString();
    DeDailog.Builder builder = new DeDailog.Builder(LoginActivity.this);
    // Validation stops at the first failing field, shows one dialog and never starts the request.
    if (!ValidateModel.isuName(uname)) {
      builder.setTitle(getResources().getText(R.string.dialog_title).toString())
          .setMessage(R.string.vali_name)
          .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
      builder.create().show();
      return;
    }
    if (!ValidateModel.isPWD(pwd)) {
      builder.setTitle(getResources().getText(R.string.dialog_title).toString())
          .setMessage(R.string.vali_pwd)
          .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
      builder.create().show();
      return;
    }

    ProgressBar.showProgress(LoginActivity.this, null,
        (String) getApplicationContext().getText(R.string.progress_login));
    // Only MD5Util's hash of the password goes into the request map.
    String md5Pwd = MD5Util.md5(pwd);
    map = new HashMap<String, String>();
    map.put("uname", uname);
    map.put("pwd", md5Pwd);
    // One Message and Bundle are built per attempt. OkHttp calls back on a worker thread, so the
    // callbacks fill them and hand them to handler for the UI work.
    final Message sendMsg = new Message();
    final Bundle data = new Bundle();
    Call call = OKHttp.getPostCall("/login", map);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.i("onFailure", call.toString());
        // ret -1 marks a network failure, which the handler shows like any nonzero server code.
        data.putInt("ret", -1);
        data.putString("msg",
            LoginActivity.this.getResources().getText(R.string.sys_net_error).toString());
        sendMsg.setData(data);
        handler.sendMessage(sendMsg);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (response.code() == 200) {
          // The body can be read only once; string() consumes and closes it.
          String bodyString = response.body().string();
          if (bodyString != null) {
            try {

              JSONObject jsonObject = new JSONObject(bodyString);
              int ret = jsonObject.getInt("ret");
              String msg = null;

              data.putInt("ret", ret);
              // For ret 0 only the user object from datas is passed on and msg stays null.
              // Otherwise the server's msg is passed on and user is absent.
              if (ret == 0) {
                data.putString("user", new JSONObject(jsonObject.getString("datas")).toString());
              } else {
                msg = jsonObject.getString("msg");
              }
              data.putString("msg", msg);
              sendMsg.setData(data);
              handler.sendMessage(sendMsg);
            } catch (JSONException e) {
              e.printStackTrace();
              // Unparseable JSON takes the same sendServerError path as a non-200 status.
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
   * Created while the activity is built on the main thread, so it handles messages there. Each
   * message closes the progress dialog, then ret chooses between an error dialog and saving the
   * user.
   */
  @SuppressLint("HandlerLeak") Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Bundle bundle = msg.getData();
      int ret = bundle.getInt("ret");
      DeDailog.Builder builder = new DeDailog.Builder(LoginActivity.this);
      ProgressBar.closeProgress();
      if (ret != 0) {
        String info = bundle.getString("msg");
        builder.setTitle(getResources().getText(R.string.dialog_title).toString())
            .setMessage(info)
            .setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                });
        // Skips the dialog if the activity is already finishing, since a dialog cannot be shown on
        // a window that is going away.
        if (!LoginActivity.this.isFinishing()) {
          builder.create().show();
        }
      } else {
        Log.i("loginActivity", "登录成功1");
        String userJson = bundle.getString("user");
        String sessionId = saveUserInfo(userJson);

        toMain(sessionId);
      }
      ProgressBar.closeProgress();
    }
  };

  private void toMain(String sessionId) {
    // Sync starts before finish. It works through the application context, so it keeps running
    // after this activity closes.
    new syncDataTask().execute(sessionId);
    startActivity(new Intent(this, MainActivity.class));
    finish();
  }

  private String saveUserInfo(String userJson) {
    // A one-element array lets the transaction's anonymous class hand the session id back out.
    final String[] usession = { "" };
    JSONObject userJsonObject = null;
    // If parsing fails, userJsonObject stays null and is still passed into the transaction.
    try {
      userJsonObject = new JSONObject(userJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    dataOperator = new DataOperator(getApplicationContext());
    Realm realm = dataOperator.getRealm();
    final JSONObject finalUserJson = userJsonObject;
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        // createOrUpdate matches an existing User by primary key, so logging in again updates the
        // stored row. The state change is made in the same transaction.
        User user =
            realm.createOrUpdateObjectFromJson(User.class, finalUserJson);
        usession[0] = user.getSessid();
        user.setState(1);
      }
    });

    // The session id was copied out inside the transaction, so it is still valid after the Realm
    // closes.
    realm.close();
    return usession[0];
  }

  /**
   * Runs synchroData off the main thread, since its first request blocks on execute. The result is
   * always null, and the other overrides only call super or log.
   */
  class syncDataTask extends AsyncTask<String, Integer, Integer> {

    @Override protected Integer doInBackground(String... params) {

      // A missing session id skips the sync entirely.
      if (params != null && params.length > 0) {
        synchroData(params[0]);
        return null;
      }

      return null;
    }

    @Override protected void onPostExecute(Integer integer) {
      super.onPostExecute(integer);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      Log.i("onProgress", values[0] + "");
    }
  }

  private void synchroData(final String sessid) {
    final Message sendMsg = new Message();
    final Bundle data = new Bundle();
    // Overwrites the shared map with only the session id for the sync request.
    map = new HashMap<String, String>();
    map.put("sessid", sessid);
    try {
      // A blocking request on the task's thread, so HuYi data is written before the sync request
      // is enqueued. An IOException here is logged, and the sync request is still sent.
      Response response = OKHttp.getGetCall("/huyi").execute();
      if (response.isSuccessful()) {
        DataOperator dataOperator = new DataOperator(getApplicationContext());
        Realm realm = dataOperator.getRealm();
        realm.executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(Realm realm) {

            try {
              // A read failure is caught inside the transaction, so the transaction still commits,
              // with nothing written.
              realm.createOrUpdateAllFromJson(HuYi.class, response.body().string());
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        });
        realm.close();
      }
      response.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Enqueued, so its callback runs on an OkHttp thread after synchroData returns. Failures are
    // ignored.
    Call call2 = OKHttp.getPostCall("/synchroAllData", map);
    call2.enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {

      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        if (response.code() == 200) {
          String bodyString = response.body().string();
          Logger.d("synData %s", bodyString);
          if (bodyString != null) {
            try {
              JSONObject jsonObject = new JSONObject(bodyString);
              // Only ret 0 is handled. If any of the three arrays is missing, getJSONArray throws
              // before the transaction, so nothing is written.
              if (jsonObject.getInt("ret") == 0) {
                JSONObject datas = jsonObject.getJSONObject("datas");
                final JSONArray stuhistoys = datas.getJSONArray("stuHistory");
                final JSONArray collections = datas.getJSONArray("collection");
                final JSONArray searchHistory = datas.getJSONArray("searchHistory");

                Logger.d("stuHistory %s", stuhistoys.toString());
                Logger.d("collections %s", collections.toString());
                Logger.d("searchHistory %s", searchHistory.toString());

                DataOperator syncOperator = new DataOperator(getApplicationContext());
                syncOperator.getRealm()
                    .executeTransaction(new Realm.Transaction() {
                      @Override public void execute(Realm realm) {
                        // Study history and collections are merged by primary key, so rows already
                        // stored are updated rather than duplicated.
                        realm.createOrUpdateAllFromJson(StudyHistory.class, stuhistoys);
                        realm.createOrUpdateAllFromJson(Ucollection.class, collections);

                        if (searchHistory != null && searchHistory.length() > 0) {
                          try {
                            // Only the first searchHistory entry is read. Its key field is a JSON
                            // array of terms, and each term becomes its own SearchHistory row with
                            // that entry's uname and the current time, so a key of ["a","b"]
                            // yields two rows.
                            JSONObject searchHis = searchHistory.getJSONObject(0);
                            if (searchHis != null) {
                              List<String> searchKeys =
                                  JSON.parseArray(searchHis.optString("key"), String.class);

                              for (String key : searchKeys) {
                                SearchHistory sh = new SearchHistory();
                                sh.setKey(key);
                                sh.setCdate(System.currentTimeMillis());
                                sh.setUname(searchHis.optString("uname"));
                                realm.insertOrUpdate(sh);
                              }
                            }
                          } catch (JSONException e) {
                            e.printStackTrace();
                          }
                        }
                      }
                    });
                // Closes the Realm opened by getRealm above, after the transaction has committed.
                syncOperator.closeRealm();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        } else {
          response.close();
        }
      }
    });
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a result of 1001 for the register request fills both fields from its uname and pwd
    // extras. Any other result leaves the form unchanged.
    if (requestCode == this.requestCode && resultCode == 1001) {
      String uName = data.getStringExtra("uname");
      String pwd = data.getStringExtra("pwd");
      uNameET.setText(uName);
      pwdET.setText(pwd);
    }
  }

  @OnClick({ R.id.login, R.id.webChatLoginBtn, R.id.regist, R.id.forget_password })
  public void onClick(View view) {

    switch (view.getId()) {
      case R.id.login:
        login();
        break;
      case R.id.webChatLoginBtn:
        // The dialog stays up until onLoginEvent or the not-installed branch closes it.
        ProgressBar.showProgress(LoginActivity.this, "拉起微信登录页面", "登录中...");
        getWechatCode();
        break;
      case R.id.regist:
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, RegisterActivity.class);
        startActivityForResult(intent, requestCode);
        break;
      case R.id.forget_password:
        intent = new Intent();
        intent.setClass(LoginActivity.this, FindPWActivity.class);
        startActivity(intent);
        break;
    }
  }

  private void getWechatCode() {
    if (!api.isWXAppInstalled()) {
      ProgressBar.closeProgress();
      Toast.makeText(LoginActivity.this, "请安装微信", Toast.LENGTH_SHORT).show();
      return;
    }
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";  //获取用户基本信息
    // scope asks for basic user info. WeChat returns state with its response, so the reply can be
    // matched to this request.
    req.state = "webChat_get_code";
    api.sendReq(req);
  }

  @Override public void onBackPressed() {
    // Two presses within 2000 ms exit. Presses at t and t+1500 finish, while t and t+2500 only
    // show the hint again and reset the timer.
    if ((System.currentTimeMillis() - exitTime) > 2000) {
      Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
      exitTime = System.currentTimeMillis();
    } else {
      finish();
    }
  }

  /**
   * No threadMode is given, so EventBus runs this on the posting thread. It shows toasts and opens
   * screens, so it expects the event to be posted from the main thread.
   */
  @Subscribe public void onLoginEvent(LoginEvent loginEvent) throws JSONException {

    ProgressBar.closeProgress();
    if (loginEvent.isSuc()) {
      // On success msg holds the server's JSON body, and ret 0 takes the same save-and-open path
      // as password login. A malformed body throws JSONException out of this method.
      JSONObject data = new JSONObject(loginEvent.getMsg());
      if (data.getInt("ret") == 0) {
        String userJson = data.getString("datas");
        String sessionId = saveUserInfo(userJson);
        toMain(sessionId);
      } else {
        Toast.makeText(LoginActivity.this, data.optString("msg"), Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(LoginActivity.this, loginEvent.getMsg(), Toast.LENGTH_SHORT).show();
    }

    Log.i("LoginActivity", "loginEvent" + loginEvent);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Once unregistered, this activity no longer receives events posted after it is destroyed.
    EventBus.getDefault().unregister(this);
  }
}
