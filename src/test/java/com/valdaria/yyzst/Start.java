package com.valdaria.yyzst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): the host's part of starting the app on Robolectric. Starts stubs/server on
 * loopback unless -Dyyzst.http.url points elsewhere, brings up the launcher activity (the
 * Application from the manifest is already created), grants the permissions the app asks for as a
 * user would, runs the main looper and brings up each activity the app starts, printing its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        StubServer server = null;
        if (System.getProperty("yyzst.http.url") == null) {
            server = new StubServer(Files.createTempDirectory("stubserver").toFile());
            server.start(0, 0);
            System.setProperty("yyzst.http.url", server.httpUrl());
            System.setProperty("yyzst.record.url", server.recordUrl());
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            Activity activity = Robolectric.buildActivity(
                    Class.forName(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                            .getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
            while (activity != null) {
                print(activity);
                Intent next = null;
                for (int i = 0; i < 70 && next == null; i++) {
                    grantAsked(activity);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                    next = shadowOf(app).getNextStartedActivity();
                    if (next != null && next.getComponent() == null) next = null; // the system's own
                }
                activity = next == null ? null : Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    private ShadowActivity.PermissionsRequest answered;

    /** The permission dialog answered "allow", then the system's prompt granted. */
    private void grantAsked(Activity activity) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("[dialog] " + AppTest.text(alert.getWindow().getDecorView()));
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    private void print(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getSimpleName() + ": "
                + AppTest.text(activity.getWindow().getDecorView()));
    }
}
