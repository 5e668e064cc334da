/*
 * Background task that, for each image path given, writes a compressed copy into a subfolder named
 * OKHttp.COMPTESS_DIC next to the original, keeping the file name. It then notifies an optional
 * listener on the main thread. FeedbackActivity deletes copies at this same location after a
 * successful submit.
 */
package com.valdaria.yyzst.activity.feedback;

import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.valdaria.yyzst.util.ImageUtils;
import com.valdaria.yyzst.util.OKHttp;

import java.io.File;

public class CompressTask extends AsyncTask<String, Void, String> {


    private CompressListener onComressListener;

    private static CompressTask instance;

    private CompressTask() {
    }

    /**
     * Returns the stored instance when one is set, otherwise a new task. An AsyncTask can be
     * executed only once, so each run needs its own object.
     */
    public static CompressTask getInstance() {
        synchronized (CompressTask.class) {

            if (instance != null) return instance;
            return new CompressTask();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        for (int i = 0; i < params.length; i++) {
            File current = new File(params[i]);
            Logger.i("upload file name %s", current.getName());
            Logger.i("upload file path %s", current.getPath());
            Logger.i("upload file parent path %s", current.getParent());
            File dic = new File(current.getParent() + File.separator + OKHttp.COMPTESS_DIC);
            if (!dic.exists()) {
                // mkdir creates only this last folder, inside the original file's own directory.
                dic.mkdir();
            }

            File out = new File(dic.getPath(), current.getName());
            // Existing copies are skipped, so running twice over the same paths does not compress
            // again.
            if (!out.exists())
                ImageUtils.compressBmpToFile(current.getPath(), out);
        }
        return null;
    }

    public CompressListener getOnComressListener() {
        return onComressListener;
    }

    public CompressTask setOnComressListener(CompressListener onComressListener) {
        this.onComressListener = onComressListener;
        return this;
    }


    @Override
    protected void onPostExecute(String s) {


        // The listener receives the result of doInBackground, which is null.
        if (onComressListener != null)
            onComressListener.onCompressEnd(s);
    }

    public interface CompressListener {

        void onCompressEnd(String path);
    }
}
