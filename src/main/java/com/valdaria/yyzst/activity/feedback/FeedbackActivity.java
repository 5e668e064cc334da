/*
 * Feedback form: the user writes text, may add a phone number and may attach up to four images,
 * taken with the camera or picked from the gallery. The images are shown in a five-column grid
 * whose footer opens the source picker. Submitting uploads the text, phone, session id and image
 * paths through OKHttp.upload. A ret of 0 clears the form, deletes the compressed copy of each
 * image and shows FeedBackSucDialoag. Other answers only show a toast. Results from the camera and
 * gallery return through onActivityResult, keyed by the two request codes.
 */
package com.valdaria.yyzst.activity.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.base.BaseApplication;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.ImageUtils;
import com.valdaria.yyzst.util.OKHttp;
import com.valdaria.yyzst.util.PopupWindowUtils;
import com.valdaria.yyzst.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FeedbackActivity extends BaseActivity {

    @BindView(R.id.nav_bak_btn)
    ImageView navBakBtn;

    @BindView(R.id.advisor_edit_text)
    EditText contentet;

    @BindView(R.id.gallery_recyler)
    RecyclerView galleryRecyler;

    @BindView(R.id.phone_et)
    EditText phoneEt;

    @BindView(R.id.submit)
    TextView submit;

    PopupWindowUtils popub;
    private View camera;
    private View photo;
    private View cancel;


    FeedbackAdapter adpter;
    View view;
    private String tempPath;
    private String basePath;

    /**
     * Paths of the attached images, in the order added. The same list is handed to the adapter in
     * intRec; the gallery branch hands it over again before refreshing.
     */
    private List<String> datas;

    /**
     * Request codes that tell onActivityResult whether the result came from the gallery (1) or the
     * camera (2).
     */
    private static final int PHOTOLISTCODE = 1;
    private static final int CAMERACODE = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = LayoutInflater.from(this).inflate(R.layout.ac_feedback, null);
        setContentView(view);
        ButterKnife.bind(this);
        intRec();

    }

    private void intRec() {
        datas = new ArrayList<>();

        adpter = new FeedbackAdapter(this);
        adpter.setDatas(datas);
        galleryRecyler.setLayoutManager(new GridLayoutManager(BaseApplication.getContext(), 5));

        View footerView = LayoutInflater.from(BaseApplication.getContext()).inflate(R.layout.ac_gallery_item_footer, galleryRecyler, false);
        adpter.setFooterView(footerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with 3 images the check passes and a fourth can be added; with 4, 4 > 3
                // shows the limit toast.
                if (datas.size() > 3) {
                    Toast.makeText(FeedbackActivity.this, "不能超过4张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectPicType();
            }
        });

        galleryRecyler.setAdapter(adpter);
        popub = new PopupWindowUtils(BaseApplication.getContext());
        // Camera photos are written under a feedback folder inside the public pictures directory.
        basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator + "feedback";
    }

    public void selectPicType() {
        // The popup is shown on every call, but its buttons are looked up and wired only the first
        // time, while camera is still null.
        popub.getPopupWondow(view, R.layout.basetools_popup_bottom);
        if (camera == null) {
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
    }

    /**
     * 照相
     */
    private void cameraList() {
        Log.w("cameraList", "cameraList");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File path = new File(basePath);
        if (!path.exists()) {
            // mkdir makes only the last folder, feedback, so the pictures directory itself must
            // already exist.
            path.mkdir();
        }

        // The file name is built from the current date and time to the second, so two photos taken
        // within the same second get the same path.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        Logger.i("camra path: %s", path.getPath());
        File file = new File(path, "IMG_" + name + ".jpg");
        // With EXTRA_OUTPUT set, the camera result carries no path, so the target path is kept in
        // tempPath for onActivityResult.
        tempPath = file.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        popub.dismiss();
        startActivityForResult(intent, CAMERACODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case PHOTOLISTCODE:
                // data must be non-null because it carries the picked image's content Uri. That
                // Uri is turned into a file path through ImageUtils before it is stored.
                if (resultCode == RESULT_OK && data != null) {
                    String path = getRealPathFromURI(data.getData());
                    Logger.i("image path:%s", path);
                    datas.add(path);
                    adpter.setDatas(datas);
                    adpter.notifyDataSetChanged();
                    adpter.setCountTv();
                }
                break;
            case CAMERACODE:
                // The result intent is not read; the photo is at tempPath, which was set before
                // the camera was launched.
                if (resultCode == RESULT_OK) {
                    datas.add(tempPath);
                    adpter.notifyDataSetChanged();
                    adpter.setCountTv();
                }

                break;

        }
    }


    public String getRealPathFromURI(Uri contentUri) {
        return ImageUtils.getRealPathFromURI(this, contentUri);
    }

    /**
     * 图库
     */
    private void photoList() {
        Log.w("photoList", "photoList");
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        popub.dismiss();
        startActivityForResult(intent, PHOTOLISTCODE);
    }

    @OnClick({R.id.submit, R.id.nav_bak_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_bak_btn:
                finish();
                break;
            case R.id.submit:
                submit();
                break;
        }
    }

    public void submit() {
        // The progress dialog is shown first and closed again on every exit path, including the
        // empty-content return below.
        ProgressBar.showProgress(this, "粤语掌上通", "提交中...");
        String content = contentet.getText().toString();
        String phone = phoneEt.getText().toString();
        if (TextUtils.isEmpty(content)) {
            ProgressBar.closeProgress();
            Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        DataOperator dataOperator = new DataOperator(BaseApplication.getContext());
        User currentUser = dataOperator.getCurrentUser();
        Map<String, String> map = new HashMap<>();
        // getSessid is called without a null check, so submitting requires a signed-in user.
        map.put("sessid", currentUser.getSessid());
        map.put("content", content);
        // The phone field is sent only when it is filled in; otherwise the key is left out of the
        // form.
        if (!TextUtils.isEmpty(phone)) {
            map.put("phone", phone);
        }

        OKHttp.upload("/feedback/submit", datas, map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                ProgressBar.closeProgress();
                // OkHttp calls back on a worker thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FeedbackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Logger.i("response {%s}", response);
                // isSuccessful covers every 2xx status; any other status goes to the else branch
                // below.
                if (response.isSuccessful()) {
                    // fastjson parses the body into a Map, and ret is read as an Integer. A body
                    // such as {"ret":0,"msg":"ok"} takes the success branch.
                    final Map msg = JSON.parseObject(response.body().string(), Map.class);
                    Integer ret = (Integer) msg.get("ret");

                    if (ret == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                contentet.setText("");
                                phoneEt.setText("");

                                for (String data : datas) {
                                    File del = new File(data);

                                    // Points at the compressed copy of each image, which sits in
                                    // the COMPTESS_DIC subfolder beside the original with the same
                                    // name. Only that copy is deleted; the original photo stays.
                                    File fizi = new File(del.getParent() + File.separator + OKHttp.COMPTESS_DIC, del.getName());
                                    if (fizi.exists()) {
                                        fizi.delete();
                                    }
                                }
                                // Clearing the list and then notifying empties the grid, and
                                // setCountTv refreshes the count.
                                datas.clear();

                                adpter.notifyDataSetChanged();
                                adpter.setCountTv();
                                // The answer may come once the user has left the screen: state loss allowed.
                                getSupportFragmentManager().beginTransaction().add(new FeedBackSucDialoag(), "feedback").commitAllowingStateLoss();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the server's msg text for any nonzero ret.
                                Toast.makeText(FeedbackActivity.this, msg.get("msg").toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // Closes the unread body so the connection is released.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Closes the progress on every response path above, after the toast or dialog work
                // has been queued to the UI thread.
                ProgressBar.closeProgress();
            }
        });
        // Runs right after the upload is started; neither callback uses the data store.
        dataOperator.destoryRealm();
    }
}
