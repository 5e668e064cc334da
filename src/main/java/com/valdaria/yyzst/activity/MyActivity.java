/*
 * Shows the signed-in user's profile screen. It fills a header with the account name, nickname,
 * days since the account was created and the schema, and offers three tabs (history, favourites,
 * settings) that swap the adapter on one RecyclerView. onCreate binds the views and opens a Realm
 * through DataOperator. onStart calls refreshAccount, which fills the header and passes
 * mCurrentIndex to setTopBar; setTopBar calls getData, which queries Realm asynchronously and
 * installs an adapter when results arrive. Tapping the avatar opens a camera or gallery popup, and
 * the chosen image is uploaded with OKHttp and written back to the user record. Logout goes to the
 * server off the UI thread and hands its outcome to handler, which either clears the session
 * locally or shows a dialog.
 */
package com.valdaria.yyzst.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.feedback.FeedbackActivity;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.adapter.CollectionAdapter;
import com.valdaria.yyzst.adapter.SettingAdapter;
import com.valdaria.yyzst.adapter.StudyHistoryAdapter;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.common.AccountHelper;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.model.StudyHistory;
import com.valdaria.yyzst.model.Ucollection;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.ImageUtils;
import com.valdaria.yyzst.util.OKHttp;
import com.valdaria.yyzst.util.PopupWindowUtils;
import com.valdaria.yyzst.widget.DeDailog;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;

import rx.Subscriber;

public class MyActivity extends BaseActivity {

    protected ImageView mNavBak;
    protected TextView mNavTitle;
    protected RecyclerView mDetail;
    protected RelativeLayout mNoSignin;
    /**
     * Used as the background colour of itemBg on every tab; as an Android colour int, 0 is fully
     * transparent black (alpha 0).
     */
    public int bgGary = 0;
    protected LinearLayoutManager mLayoutManager;
    protected CollectionAdapter mAdapter;
    protected TextView mlogout;

    protected RelativeLayout mTabFav;
    protected RelativeLayout mTabHis;
    protected RelativeLayout mTabSetting;
    protected TextView mTabFavTxt;
    protected TextView mTabHisTxt;
    protected TextView mTabSettingTxt;
    protected FrameLayout itemBg;
    protected TextView mAccount;
    protected TextView mDay;
    protected TextView mSchema;
    private ImageView mSwitch;
    protected TextView mSignup;
    protected TextView nickName;

    private DataOperator dataOperator;
    private Realm mRealm;

    /**
     * Live async Realm results for the history and favourites tabs. The item click listeners index
     * into these same instances by adapter position, so each one must be the result set its
     * adapter was built from.
     */
    private RealmResults<StudyHistory> listStu;
    private RealmResults<Ucollection> list;

    // 选项卡
    public final static int MY_HIS = 0;
    /**
     * MY_HIS, MY_FAV and MY_SETTING are the tab indexes passed to setTopBar and stored in
     * mCurrentIndex; getData sends any index other than MY_FAV or MY_HIS to the settings branch.
     */
    public final static int MY_FAV = 1;
    public final static int MY_SETTING = 2;

    /**
     * Filled by ButterKnife.bind in onCreate, so it is null until then.
     */
    @BindView(R.id.head_pic_iv)
    ImageView headImg;
    private View camera, photo, cancel;
    private StudyHistoryAdapter sAdapter;
    private SettingAdapter setAdapter;
    PopupWindowUtils popub;
    /**
     * userType and sessid are cached by refreshAccount. tempPath is set by cameraList and read
     * when the camera result returns. basePath is set by showPop before either picker can run.
     */
    private int userType;
    private String sessid;
    private String tempPath;
    private String basePath;

    /**
     * Request codes that let onActivityResult tell a camera shot from a gallery pick.
     */
    private final static int CAMERACODE = 2;
    private final static int PHOTOLISTCODE = 1;


    /**
     * Launches the screen with a plain intent and no extras; all data comes from the current user
     * in Realm.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MyActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fg_my_index);

        mNavBak = (ImageView)findViewById(R.id.nav_bak_btn);

        mNavTitle = (TextView)findViewById(R.id.nav_title);
        mNavTitle.setText("个人信息");
        mAccount = (TextView)findViewById(R.id.my_account_title);
        nickName = (TextView)findViewById(R.id.my_nickname);
        mDay = (TextView)findViewById(R.id.count_day);
        mSchema = (TextView)findViewById(R.id.my_schema);
        mSwitch = (ImageView)findViewById(R.id.my_schema_switch);
        mTabHis = (RelativeLayout)findViewById(R.id.my_top_his);
        mTabHisTxt = (TextView)findViewById(R.id.my_top_his_txt);
        mTabFav = (RelativeLayout)findViewById(R.id.my_top_fav);
        mTabFavTxt = (TextView)findViewById(R.id.my_top_fav_txt);
        mTabSetting = (RelativeLayout)findViewById(R.id.my_top_setting);
        mTabSettingTxt = (TextView)findViewById(R.id.my_top_setting_txt);
        itemBg = (FrameLayout)findViewById(R.id.item_frame_layout);

        mNavBak.setVisibility(View.VISIBLE);
        mNavBak.setOnClickListener(mOnClickListener);

        mDetail = (RecyclerView)findViewById(R.id.my_recycler);
        // Runs after setContentView so the @BindView target headImg can be found. It must also run
        // before onStart, because refreshAccount uses headImg.
        ButterKnife.bind(this);

        mTabHis.setOnClickListener(mOnClickListener);
        mTabFav.setOnClickListener(mOnClickListener);
        mTabSetting.setOnClickListener(mOnClickListener);


        initRecycler();

        // The first display shows the history tab. mCurrentIndex changes later only through
        // setTopBar, and only when a current user exists.
        mCurrentIndex = MY_HIS;

        // dataOperator and mRealm must exist before onStart runs refreshAccount. mRealm serves
        // every tab query in getData and is closed by destoryRealm in onDestroy.
        dataOperator = new DataOperator(this);
        mRealm = dataOperator.getRealm();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the screen, for example after changing the password or logging
        // in again, so the header is re-read and the current tab is re-queried.
        refreshAccount();
    }

    protected void initRecycler() {
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDetail.setLayoutManager(mLayoutManager);
    }


    /**
     * Fills the header from the current user. The day count is whole days since createdate, so an
     * account created 3 days and 5 hours ago shows "3天". The avatar click listener is attached
     * only for type 0 users, and a picture URL is loaded only when one is stored; otherwise the
     * layout's default image stays.
     */
    public void  refreshAccount() {
        User user = dataOperator.getCurrentUser();
        mAccount.setText(user.getUname());
        nickName.setText(user.getNickname());
        Log.i("*****", user.getCreatedate().getTime() + "");
        Log.i("*****", getDay(user.getCreatedate().getTime()) + "");
        mDay.setText(getDay(user.getCreatedate().getTime()) + "天");
        mSchema.setText(NewLocalism.getSchema(this, user.getSchema()));
        mSwitch.setOnClickListener(mOnClickListener);
        userType = user.getType();
        sessid = user.getSessid();
        if (user.getType() == 0) {
            headImg.setOnClickListener(mOnClickListener);
        }
        if (!TextUtils.isEmpty(user.getUser_pic())) {
            Picasso.with(this).load(user.getUser_pic()).placeholder(R.drawable.header_pic)
                    .error(R.drawable.header_pic).into(headImg);
        }
        // Reapplies the remembered tab, which repeats the Realm query and replaces its change
        // listener.
        setTopBar(mCurrentIndex);
    }

    /**
     * Builds a new bottom popup on each avatar tap. Camera photos go into a "feedback" folder
     * under the public Pictures directory; basePath is set here because cameraList can only be
     * reached from this popup.
     */
    private void showPop() {
        popub = new PopupWindowUtils(this);
        basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
                + File.separator + "feedback";
        popub.getPopupWondow(getWindow().getDecorView(),
                R.layout.basetools_popup_bottom);

        camera = popub.findViewById(R.id.btn_camera_list);
        photo = popub.findViewById(R.id.btn_photo_list);
        cancel = popub.findViewById(R.id.btn_cancel);

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraList();
            }
        });

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoList();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popub.dismiss();
            }
        });

    }


    /**
     * Asks a camera app to write the photo to a file chosen here. The path is kept in tempPath
     * because, when EXTRA_OUTPUT is given, the result intent need not carry the image.
     */
    private void cameraList() {
        Log.w("cameraList", "cameraList");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File baseFile = new File(basePath);
        if (!baseFile.exists()) {
            // mkdir creates only the last folder level and relies on the Pictures directory
            // already existing.
            baseFile.mkdir();
        }

        // The name is "IMG_" plus a yyyyMMdd_HHmmss timestamp, so two shots taken in the same
        // second get the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        Logger.i("camra path: %s", baseFile.getPath());
        File photoFile = new File(baseFile, "IMG_" + timeStamp + ".jpg");

        tempPath = photoFile.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

        popub.dismiss();
        startActivityForResult(intent, CAMERACODE);
    }


    /**
     * Opens a picker over external images; the chosen item comes back as a content URI in
     * data.getData().
     */
    private void photoList() {
        Log.w("photoList", "photoList");
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        popub.dismiss();
        startActivityForResult(intent, PHOTOLISTCODE);
    }

    /**
     * A cancelled gallery pick shows the upload-failed toast, while a cancelled camera shot shows
     * nothing. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PHOTOLISTCODE:

                if (resultCode == RESULT_OK) {

                    if (data != null) {

                        Logger.i("PHOTOLISTCODE path %s", ImageUtils.getRealPathFromURI(this,data.getData()));

                        // The preview loads the content URI directly, but the upload needs a file
                        // path, so ImageUtils resolves the URI to a real path.
                        Picasso.with(this).load(data.getData()).into(headImg);

                        uploadHeadImg(ImageUtils.getRealPathFromURI(this,data.getData()));
                    }

                } else {

                    Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
                }

                break;

            case CAMERACODE:

                if (resultCode == RESULT_OK) {

                    Logger.i("CAMERACODE path %s", tempPath);
                    // Previews the photo from the file the camera wrote before uploading that same
                    // file.
                    Picasso.with(this).load(tempPath).into(headImg);
                    uploadHeadImg(tempPath);
                }
                break;

        }
    }


    /**
     * OkHttp calls back on a background thread. The Realm write and the failure toast are posted to
     * the UI thread, since a Realm instance may only be used on the thread that opened it.
     */
    public void uploadHeadImg(String path) {
        // OKHttp.upload takes a list of file paths; here it always holds one entry.
        List<String> paths = new ArrayList<>();
        paths.add(path);
        Map<String, String> map = new HashMap<>();
        // The session id cached by refreshAccount is sent as a form field with the file.
        map.put("sessid", sessid);

        OKHttp.upload("/uploadUserPic", paths, map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("uploadHeadImg onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    Logger.i("onResponse %s", responseStr);
                    final JSONObject obj = JSON.parseObject(responseStr);
                    // Only ret 0 updates the stored picture. Any other ret, or an HTTP failure
                    // status, is only logged, and the local preview keeps showing the new image.
                    if (obj.getInteger("ret") == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Its own Realm, closed below: the reply may come after onDestroy
                                // has closed the screen's one.
                                DataOperator dataOperator = new DataOperator(MyActivity.this);
                                User user = dataOperator.getCurrentUser();
                                dataOperator.getRealm().beginTransaction();
                                // The server's "img" value becomes the stored picture URL. headImg
                                // is not reloaded, since it already shows the local copy.
                                user.setUser_pic(obj.getString("img"));
                                dataOperator.getRealm().copyToRealmOrUpdate(user);
                                dataOperator.getRealm().commitTransaction();
                                dataOperator.destoryRealm();
                            }
                        });
                    }
                }

                Logger.e("response code", response.code());
                // Releases the connection on every path; on success the body has already been
                // read.
                response.close();
            }
        });
    }


    /**
     * Sends the result to handler as a Bundle with "ret" and "msg". A network failure or a non-200
     * reply becomes ret -1 with the local network-error text. Unparsable JSON sends nothing, so
     * the user sees no response.
     */
    private void logout() {
        // Reads the session id to end on the server before anything is cleared locally.
        User curr = dataOperator.getCurrentUser(false);
        Map<String, String> params = new HashMap<>();
        params.put("sessid", curr.getSessid());

        // One Message and one Bundle are shared by the callbacks. Each path sends the message at
        // most once, so the same Message is never queued twice.
        final Message sendMsg = new Message();
        final Bundle data = new Bundle();
        Call logoutCall = OKHttp.getPostCall("/logout", params);
        logoutCall.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("onFailure", call.toString());
                data.putInt("ret", -1);
                data.putString("msg", getResources().getText(R.string.sys_net_error).toString());
                sendMsg.setData(data);
                handler.sendMessage(sendMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only an exact 200 is parsed; any other status, including other 2xx codes, is
                // reported as a network error.
                if (response.code() == 200) {
                    String body = response.body().string();
                    Log.i("onResponse", body);

                    if (body != null) {
                        try {
                            org.json.JSONObject json = new org.json.JSONObject(body);
                            // A missing "ret" or "msg" throws JSONException, which is caught
                            // below, and no message is then sent.
                            int ret = json.getInt("ret");
                            data.putInt("ret", ret);
                            String msg = json.getString("msg");
                            data.putString("msg", msg);
                            sendMsg.setData(data);
                            handler.sendMessage(sendMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    response.close();
                    data.putInt("ret", -1);
                    data.putString("msg", getResources().getText(R.string.sys_net_error).toString());
                    sendMsg.setData(data);
                    handler.sendMessage(sendMsg);
                }
            }
        });
    }


    /**
     * Created with no Looper while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread. That allows the dialog and the Realm use here.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            DeDailog.Builder builder = new DeDailog.Builder(MyActivity.this);

            int ret = data.getInt("ret");

            if (ret == 0) {
                // 本地将用户标记为离线并清除会话
                // Its own Realm, closed below: the reply may come after onDestroy has closed the
                // screen's one.
                DataOperator dataOperator = new DataOperator(MyActivity.this);
                // executeTransaction commits when execute returns and cancels the transaction if
                // it throws.
                dataOperator.getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        User user = dataOperator.getCurrentUser(false);
                        user.setState(0);
                        user.setSessid("");
                    }
                });
                dataOperator.destoryRealm();

                // After a successful logout the login screen opens and this screen finishes, so
                // Back does not return to it.
                Intent intent = new Intent(MyActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
            else if (ret == 1001) {
                // For ret 1001 the login screen opens without finishing this one, so this screen
                // stays in the back stack.
                startActivity(new Intent(MyActivity.this, LoginActivity.class));
            }  else {
                String msgStr = data.getString("msg");
                builder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage(msgStr).setPositiveButton(getResources().getText(R.string.dialog_btn_cancel).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                // Skips the dialog while the activity is finishing, since showing a window for a
                // finishing activity can throw BadTokenException.
                if (!isFinishing()) {
                    builder.create().show();
                }
            }
        }
    };

    /**
     * One listener serves the tabs, the avatar and the back button, and dispatches on view id. The
     * avatar case is reached only when refreshAccount attached the listener.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch(view.getId()) {
                case R.id.my_top_fav:
                    setTopBar(MY_FAV);
                    break;
                case R.id.my_top_his:
                    setTopBar(MY_HIS);
                    break;
                case R.id.my_top_setting:
                    setTopBar(MY_SETTING);
                    break;
                case R.id.head_pic_iv:
                    showPop();
                    break;
                case R.id.nav_bak_btn:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tab colours follow index MY_HIS, MY_FAV or MY_SETTING.
     * With no current user, only the colours change, and neither data nor mCurrentIndex is
     * touched.
     */
    private void setTopBar(int index) {
        mTabHisTxt.setTextColor(getTxtColor(index == MY_HIS));
        mTabFavTxt.setTextColor(getTxtColor(index == MY_FAV));
        mTabSettingTxt.setTextColor(getTxtColor(index == MY_SETTING));
        if (dataOperator.getCurrentUser() == null) {
            return;
        }
        getData(index);
        // The index is stored after the query, so the next onStart reselects this tab.
        mCurrentIndex = index;
    }


    /**
     * The selected tab's text uses main_color and the others use txt_black.
     */
    private int getTxtColor(boolean enable) {

        return  getResources().getColor(enable ? R.color.main_color : R.color.txt_black);
    }

    private int getLineColor(boolean enable) {
        return getResources().getColor(enable ? R.color.main_color : R.color.gray);
    }

    public int mCurrentIndex = 0;

    /**
     * Whole days elapsed, truncated by integer division over 86,400,000 ms. For example,
     * 324,000,000 ms (90 hours) gives 3. A createdate less than a day ago gives 0.
     */
    private int getDay(long time) {
        return (int) ((System.currentTimeMillis() - time) / (1000 * 60 * 60 * 24));
    }

    private void signin() {
        final ProgressDialog dlg = ProgressDialog.show(this, "登录", "登录中...", true, false);

        AccountHelper.getInstance().signin(this, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                dlg.dismiss();
                refreshAccount();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }

        }, "example_user", "<PASSWORD>");
    }

    /**
     * Opens the record for the favourite at the tapped position, read from the same list the
     * adapter was built from.
     */
    private CollectionAdapter.ItemClickListener mItemClickListener = new CollectionAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            RecordActivity.start(MyActivity.this, list.get(position).getLid());
        }
    };

    // 历史点击监听
    private StudyHistoryAdapter.ItemClickListener yItemClickListener = new StudyHistoryAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position) {

            // When the history results are missing or no longer valid, they are re-queried with
            // the same filters and sort as getData so that positions line up.
            if (listStu == null || !listStu.isValid()) {
                listStu = dataOperator.getRealm()
                        .where(StudyHistory.class)
                        .equalTo("schema", dataOperator.getCurrentUser().getSchema())
                        .equalTo("uname", dataOperator.getCurrentUser().getUname())
                        .findAllSortedAsync("stu_time", Sort.DESCENDING);
            }

            RecordActivity.start(MyActivity.this, listStu.get(position).getLid());
        }
    };

    /**
     * Dispatches on the clicked row's text, so these labels must match the strings passed to
     * setList in getData exactly.
     */
    private SettingAdapter.ItemClickListener settingClickListener = new SettingAdapter.ItemClickListener(){
        @Override
        public void onItemClick(View view) {
            TextView textView = (TextView)view;
            if (textView.getText().equals("修改密码")) {
                Intent intent = new Intent(MyActivity.this, UpdatePWActivity.class);
                startActivity(intent);

            } else if (textView.getText().equals("退出登录")){
                DeDailog.Builder builder = new DeDailog.Builder(MyActivity.this);
                builder.setTitle(getResources().getText(R.string.dialog_title).toString())
                        .setMessage("是否退出?").setPositiveButton(getResources().getText(R.string.dialog_btn_confirm).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // logout runs only after the user confirms in the dialog; Cancel
                                // just dismisses it.
                                logout();
                            }
                        }).setNegativeButton(getResources().getText(R.string.dialog_btn_cancel).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                builder.create().show();

            } else if (textView.getText().equals("意见反馈")) {
                Intent intent = new Intent(MyActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        }

    };

    private void getData(int index) {
        // The listeners of the tab shown before go, so only the new query's can set the adapter.
        if (list != null) {
            list.removeAllChangeListeners();
        }
        if (listStu != null) {
            listStu.removeAllChangeListeners();
        }
        // Favourites are filtered by the user's schema and uname plus isFav, newest create_time
        // first. The query is async, so the adapter is installed in the change listener once
        // results load and again on each later change.
        if (index == MY_FAV) {
            // 获取收藏数据
            list = mRealm.where(Ucollection.class)
                    .equalTo("schema", dataOperator.getCurrentUser().getSchema())
                    .equalTo("uname", dataOperator.getCurrentUser().getUname())
                    .equalTo("isFav", true)
                    .findAllSortedAsync("create_time", Sort.DESCENDING);
            list.addChangeListener(new RealmChangeListener<RealmResults<Ucollection>>() {
                @Override
                public void onChange(RealmResults<Ucollection> element) {
                    Log.i("list 变换", "yes");
                    // A new adapter is built on every change instead of notifying the old one, so
                    // the list always reflects the current live results.
                    mAdapter = new CollectionAdapter(list);
                    mAdapter.setContext(MyActivity.this);
                    mAdapter.setItemClickListener(mItemClickListener);
                    mDetail.setAdapter(mAdapter);

                }
            });

            mDetail.invalidateItemDecorations(); //刷新数据
            // Every tab sets the same itemBg background.
            itemBg.setBackgroundColor(bgGary);
        } else if (index == MY_HIS) {

            // 获取历史数据
            listStu = mRealm.where(StudyHistory.class)
                    .equalTo("schema", dataOperator.getCurrentUser().getSchema())
                    .equalTo("uname", dataOperator.getCurrentUser().getUname())
                    .findAllSortedAsync("stu_time", Sort.DESCENDING);
            listStu.addChangeListener(new RealmChangeListener<RealmResults<StudyHistory>>() {
                @Override
                public void onChange(RealmResults<StudyHistory> element) {
                    Log.i("liststu 变换", "yes");
                    sAdapter = new StudyHistoryAdapter(listStu);
                    sAdapter.setContext(MyActivity.this);
                    sAdapter.setItemClickListener(yItemClickListener);
                    mDetail.setAdapter(sAdapter);

                }
            });
            itemBg.setBackgroundColor(bgGary);
        } else {
            // Settings rows are static and installed at once, with no Realm query.
            setAdapter = new SettingAdapter();
            setAdapter.setItemClickListener(settingClickListener);
            // Only type 0 users get the change-password row; the same type 0 check gates the
            // avatar listener in refreshAccount.
            if (userType == 0) {
                setAdapter.setList(Arrays.asList("意见反馈", "修改密码", "退出登录"));
            } else {
                setAdapter.setList(Arrays.asList("意见反馈", "退出登录"));
            }

            mDetail.setAdapter(setAdapter);
            setAdapter.notifyDataSetChanged();
            mDetail.invalidateItemDecorations(); //刷新数据
            itemBg.setBackgroundColor(bgGary);
        }
    }

    /**
     * Change listeners are removed before the Realm is closed, so no late query result can touch
     * views or a closed Realm after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("MyActivity", "关闭");
        if (list != null) {
            list.removeAllChangeListeners();
        }

        if (listStu != null) {
            listStu.removeAllChangeListeners();
        }
        dataOperator.destoryRealm();
    }
}
