package com.valdaria.yyzst.common;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queue of recorded takes, keyed by lid, sent one by one to the record server on a worker thread.
 * A request is the command byte (set by NetUtil.sendData), the wav's file name, '\n', then the wav;
 * the reply, as text, goes to onResult on the main thread (null when no reply came).
 */
public class UploadHelper {

    private static UploadHelper instance;

    private final Map<Long, String> tasks = new LinkedHashMap<Long, String>();
    private ResultListener resultListener;
    private boolean running;

    public interface ResultListener {
        void onResult(long lid, String result);

        void onError(String msg);
    }

    public static synchronized UploadHelper getInstance() {
        if (instance == null) {
            instance = new UploadHelper();
        }
        return instance;
    }

    public synchronized void addTask(long lid, String wavPath) {
        tasks.put(lid, wavPath);
    }

    public synchronized void removeTask(long lid) {
        tasks.remove(lid);
    }

    public synchronized boolean isUploading(long lid) {
        return tasks.containsKey(lid);
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * Starts the worker unless it is already running; it sends every queued take, newest queued
     * last, and stops when the queue is empty.
     */
    public synchronized void upload() {
        if (running) return;
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final long lid;
                    String wavPath;
                    synchronized (UploadHelper.this) {
                        if (tasks.isEmpty()) {
                            running = false;
                            return;
                        }
                        Map.Entry<Long, String> task = tasks.entrySet().iterator().next();
                        lid = task.getKey();
                        wavPath = task.getValue();
                    }
                    File wav = new File(wavPath);
                    String result = null;
                    String error = null;
                    try {
                        byte[] name = wav.getName().getBytes(Charset.forName("UTF-8"));
                        byte[] data = FileUtils.readFileToByteArray(wav);
                        byte[] buffer = new byte[1 + name.length + 1 + data.length];
                        System.arraycopy(name, 0, buffer, 1, name.length);
                        buffer[1 + name.length] = '\n';
                        System.arraycopy(data, 0, buffer, 2 + name.length, data.length);
                        byte[] reply = new NetUtil().sendData(buffer);
                        if (reply != null) result = new String(reply, Charset.forName("UTF-8"));
                    } catch (IOException e) {
                        error = "录音文件读取失败: " + e.getMessage();
                    }
                    synchronized (UploadHelper.this) {
                        // A take cancelled (removed) while it was being sent is not reported.
                        if (!tasks.containsKey(lid)) continue;
                        tasks.remove(lid);
                    }
                    final String finalResult = result;
                    final String finalError = error;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultListener == null) return;
                            if (finalError != null) resultListener.onError(finalError);
                            else resultListener.onResult(lid, finalResult);
                        }
                    });
                }
            }
        }).start();
    }
}
