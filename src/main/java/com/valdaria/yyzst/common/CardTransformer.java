/*
 * ViewPager transformer that scales the centred page up to 1.2 and fades pages toward alpha 0.5 as
 * they move away from the centre.
 */
package com.valdaria.yyzst.common;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CardTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE=1.0f;
    private static final float MAX_SCALE=1.2f;

    @Override
    public void transformPage(View page, float position) {
        // For example, at position 0.5 the scale is 1.0 + 0.2 × 0.5 = 1.1 and the alpha is 0.5 +
        // 0.5 = 1.0. Beyond ±1 the alpha stays 0.5.
        float scale=MIN_SCALE+(MAX_SCALE-MIN_SCALE)*(1-Math.abs(position));
        float alpha=0.5f;
        if(0<=position&& position<=1){
            alpha=alpha+(1-position);
            page.setTranslationX(-scale*2);
        }else if(-1<=position && position < 0){
            alpha=alpha+(position+1);
            page.setTranslationX(scale*2);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(alpha);
    }
}
