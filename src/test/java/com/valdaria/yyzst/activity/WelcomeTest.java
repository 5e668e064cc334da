/*
 * Robolectric tests of app start in WelcomeActivity and the data import behind it. They cover the
 * storage permission request, the import of categories and HuYi rows into Realm, and the choice of
 * LoginActivity or MainActivity depending on whether a signed-in user is stored. rows counts a
 * model's Realm rows, and permissionDialog gets the explanation dialog shown while storage is
 * denied. Re-import depends on the "md5" preference and on "db_version" in the "config"
 * preferences. The last test checks that ZipUtils.upZip handles an archive that begins with a
 * directory entry.
 */
package com.valdaria.yyzst.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.activity.login.LoginActivity;
import com.valdaria.yyzst.model.HuYi;
import com.valdaria.yyzst.model.NewCategory;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.SharedPreferencesUtils;
import com.valdaria.yyzst.util.ZipUtils;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeTest extends AppTest {

    private static int rows(Class<? extends io.realm.RealmObject> cls) {
        // Counts every stored row of the model in the default Realm.
        return Realm.getDefaultInstance().where(cls).findAll().size();
    }

    private static AlertDialog permissionDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView()), text(dialog.getWindow().getDecorView()).contains("存储权限不可用"));
        return dialog;
    }

    @Test
    public void startAsksForStorageImportsTheDataAndOpensLogInOrTheStoredUsersMainScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity cancelled = open(WelcomeActivity.class);
        // Refusing in the explanation dialog finishes the activity.
        permissionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled.isFinishing());

        WelcomeActivity welcome = open(WelcomeActivity.class);
        permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The test itself grants what was asked and delivers the result with request code 1,
        // marking both permissions granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        welcome.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
        follow(LoginActivity.class);
        // After the import, there are five categories and some HuYi rows.
        assertEquals(5, rows(NewCategory.class));
        assertTrue(rows(HuYi.class) > 0);

        // A stored user with a session and state 1 makes start go straight to MainActivity.
        JSONObject user = new JSONObject().put("uname", "stored_user").put("sessid", "s1").put("state", 1);
        Realm.getDefaultInstance().executeTransaction(r -> r.createOrUpdateObjectFromJson(User.class, user));
        open(WelcomeActivity.class);
        follow(MainActivity.class);
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsARefusal() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = open(WelcomeActivity.class);
        permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Empty arrays, as when the request is interrupted, are treated as a refusal and finish
        // the activity.
        welcome.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void startGoesOnToLogInWhenTheServerIsUnreachable() throws Exception {
        // The import cannot reach the server here, yet start still goes on to log-in.
        unreachable();
        open(WelcomeActivity.class);
        follow(LoginActivity.class);
    }

    @Test
    public void resetReimportsOnlyWhenTheDbVersionOrTheServersMd5Changes() throws Exception {
        loadData();
        assertEquals(5, rows(NewCategory.class));
        Realm.getDefaultInstance().executeTransaction(r -> {
            r.delete(NewCategory.class);
            r.delete(HuYi.class);
        });
        // With neither the version nor the md5 changed, a second load imports nothing, so the
        // deleted rows stay gone.
        loadData();
        assertEquals(0, rows(NewCategory.class));
        assertEquals(0, rows(HuYi.class));

        // A changed md5 re-imports the categories, while HuYi stays empty.
        SharedPreferencesUtils.setParam(app, "md5", "an older md5");
        loadData();
        assertEquals(5, rows(NewCategory.class));
        assertEquals(0, rows(HuYi.class));

        // Only a changed db_version brings the HuYi rows back.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("db_version", -1).apply();
        loadData();
        assertTrue(rows(HuYi.class) > 0);
    }

    @Test
    public void theArchivesDataIsUnzippedPastADirectoryEntry() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile(), zip = new File(dir, "newCategory.zip");
        try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip))) {
            // The directory entry "data/" comes first, so upZip must skip it and still write the
            // following file.
            zo.putNextEntry(new ZipEntry("data/"));
            zo.putNextEntry(new ZipEntry("data/data.txt"));
            zo.write("[]".getBytes());
        }
        // The second argument is the output file, so the content "[]" lands in dir/data.txt.
        ZipUtils.upZip(zip.getPath(), dir + "/data.txt");
        assertEquals("[]", new String(Files.readAllBytes(new File(dir, "data.txt").toPath())));
    }
}
