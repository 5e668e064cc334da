/*
 * Shows and hides one progress dialog through static methods, using the Activity passed to
 * showProgress as its window context.
 */
package com.valdaria.yyzst.widget;

import android.app.Activity;
import android.app.ProgressDialog;

import com.valdaria.yyzst.R;

public class ProgressBar {

    /**
     * A single shared dialog. Showing again closes the one still shown before replacing the
     * reference.
     */
    private static ProgressDialog progress;

    public static void showProgress(Activity activity, String title,
                                    String message) {
        if (title != null && !"".equalsIgnoreCase(title)) {
            title = title;
        }
        // A null or empty message is replaced with a default loading text.
        if (message == null || "".equalsIgnoreCase(message)) {
            message = "正在加载,请稍后......";
        }


        closeProgress();
        progress = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progress.setProgressStyle(R.style.customer_progress_dialog);
        progress.setMessage(message);
        progress.setTitle(title);
        progress.setIndeterminate(false);
        progress.setCancelable(true);
        progress.setProgress(10000);
        progress.show();
    }

    public static void closeProgress() {
        // Only a visible dialog is cancelled; the reference stays set, so a second call finds it
        // no longer showing and does nothing.
        if (progress != null && progress.isShowing()) {
            progress.cancel();
        }
    }
}
