/*
 * Builds OkHttp requests against a configurable base address, with one client shared by all of
 * them. The GET and form POST helpers return an unstarted Call, which the caller must execute or
 * enqueue. upload enqueues its multipart request itself and reports through the given Callback on
 * OkHttp's threads.
 */
package com.valdaria.yyzst.util;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Calls to the back end. Its base URL is the system property yyzst.http.url, read at each call.
 */
public class OKHttp {

    /** 图片旁存放压缩副本的文件夹 */
    public static final String COMPTESS_DIC = "compress";

    /**
     * One shared client, so every request reuses its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private static String url(String path) {
        // The path is appended as is, so it should begin with "/", as in "/wxLogin".
        return System.getProperty("yyzst.http.url", "http://203.0.113.10:8080") + path;
    }

    public static Call getGetCall(String path) {
        return getGetCallAllUrl(url(path));
    }

    /**
     * Takes a complete URL and bypasses the base address.
     */
    public static Call getGetCallAllUrl(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }

    public static Call getPostCall(String path, Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.add(e.getKey(), e.getValue());
        }
        return client.newCall(new Request.Builder().url(url(path)).post(body.build()).build());
    }

    /**
     * Posts the fields and each file (part name "file") as multipart/form-data.
     */
    public static void upload(String path, List<String> files, Map<String, String> params, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.addFormDataPart(e.getKey(), e.getValue());
        }
        for (String p : files) {
            File file = new File(p);
            // Every file uses the same part name, so the server receives repeated "file" parts,
            // each with its own file name.
            body.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        client.newCall(new Request.Builder().url(url(path)).post(body.build()).build()).enqueue(callback);
    }
}
