/*
 * Unit conversion for sizing text in pixels.
 */
package com.valdaria.yyzst.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * sp 转 px，按系统字体缩放
     */
    public static int sp2px(Context context, float spValue) {
        // Adding 0.5 before the int cast rounds to nearest: 14 sp × 2.75 = 38.5 becomes 39.
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
