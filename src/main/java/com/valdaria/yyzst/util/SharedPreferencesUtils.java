package com.valdaria.yyzst.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text settings kept in the app's "config" preferences.
 */
public class SharedPreferencesUtils {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * type names the kind of value; the values kept here are text ("string"). Gives "" when the
     * key is absent.
     */
    public static Object getParm(Context context, String key, String type) {
        return sp(context).getString(key, "");
    }

    public static void setParam(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }
}
