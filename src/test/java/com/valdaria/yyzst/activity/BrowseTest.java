/*
 * Checks browsing on data from the start-up import: the main screen's category cards, a category's
 * word list grouped by letter, and the activities started from both. clickText finds a shown
 * TextView, but never an EditText, whose text matches exactly, then climbs to the nearest ancestor
 * with a click listener, as a user would tap a row. started drains Robolectric's queue of started
 * activities and reports only the last one, as its class name plus any "lid" extra. Whole screens
 * are compared as AppTest.text strings.
 */
package com.valdaria.yyzst.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.search.NewSearchActivity;
import com.valdaria.yyzst.widget.MySideBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTest {

    /** Clicks the row (the nearest ancestor with a click listener) that shows this text. */
    static void clickText(Activity activity, String s) {
        View v = find(activity.getWindow().getDecorView(), s);
        assertNotNull(s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View find(View v, String s) {
        // Excluding EditText keeps typed input from matching. isShown also requires every ancestor
        // to be visible, so pages that are off screen or hidden don't match.
        if (v instanceof TextView && !(v instanceof EditText) && s.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        // The search is depth-first in child order, so the first match in layout order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    /** The activity the app started last (earlier ones are passed over). */
    static String started() {
        Intent last = null;
        // The queue is polled until it is empty, so last ends up as the most recent start.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
        assertNotNull("nothing started", last);
        // For example, a RecordActivity started with lid 4001 reads "…RecordActivity 4001", as
        // asserted further down.
        return last.getComponent().getClassName() + (last.hasExtra("lid") ? " " + last.getLongExtra("lid", 0) : "");
    }

    @Test
    public void mainScreenShowsACardPerCategoryAndOpensItsWordList() throws Exception {
        MainActivity main = signIn();
        ViewPager cards = main.findViewById(R.id.vp_card);
        assertEquals(5, cards.getAdapter().getCount());
        idle();
        assertTrue(text(main), text(main).contains("[问候] [饮食] [购物] [交通] [常用俗语] [歇后语] "));
        // Index 4 is the fifth and last card.
        cards.setCurrentItem(4, false);
        idle();
        // the last two categories change places
        View page = null;
        // ViewPager keeps neighbouring pages as children; the page on screen is the one whose left
        // edge equals the current scroll offset.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i).getLeft() == cards.getScrollX()) page = cards.getChildAt(i);
        }
        assertEquals("[时间日子] ", text(page));
        // The fifth navigation dot carries the selected drawable and the first one carries the
        // plain drawable.
        assertSame(main.navPageBkSel, ((ImageView) main.findViewById(R.id.nav_p5)).getDrawable());
        assertSame(main.navPageBk, ((ImageView) main.findViewById(R.id.nav_p1)).getDrawable());

        click(main, R.id.user_center);
        assertEquals(MyActivity.class.getName(), started());
        click(main, R.id.translate);
        assertEquals(TrRecordActivity.class.getName(), started());

        // Going back to the first card makes "问候" shown again, which find requires.
        cards.setCurrentItem(0, false);
        idle();
        clickText(main, "问候");
        IndexActivity index = follow(IndexActivity.class);
        // entries of the user's schema only (1006 "你好" is schema 2)
        assertEquals("[问候] [L] [劳驾] [›] [N] [你好] [›] [X] [谢谢] [›] [Z] [再见] [›] [早上好] [›] ", text(index));
    }

    @Test
    public void wordListGroupsByLetterWithHashLast() throws Exception {
        signIn();
        RuntimeEnvironment.setQualifiers("+h240dp"); // a short screen, so that the list scrolls
        // The word list is opened directly with the id and subid extras.
        Intent intent = new Intent(app, IndexActivity.class).putExtra("id", 4L).putExtra("subid", 0);
        IndexActivity index = open(IndexActivity.class, intent);
        idle();
        assertEquals("[时间日子] [J] [今天] [›] [M] [明天] [›] [Y] [一会儿] [›] ", text(index));
        MySideBar bar = index.findViewById(R.id.main_index_side_bar);
        // Drawing onto an off-screen bitmap runs the bar's onDraw before it is touched.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        // touch the third of the five letters
        int pad = bar.dp2px(50), h = bar.getHeight() - 2 * pad, row = Math.min(h / 5, bar.getWidth());
        // For example, a bar 400 px high and 60 px wide with pad 100 gives h = 200 and row =
        // min(40, 60) = 40. Then y = 100 + 0 + 100 = 200, the middle of the third letter, Y.
        float y = pad + (h - 5 * row) / 2f + 2.5f * row;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        idle();
        // the list jumps to Y (the letter pops up); '#' comes last
        assertEquals("[时间日子] [Y] [一会儿] [›] [Z] [昨天] [›] [#] [3点钟] [›] [Y] ", text(index));

        clickText(index, "3点钟");
        // Tapping the "3点钟" row starts RecordActivity with lid 4001.
        assertEquals(RecordActivity.class.getName() + " 4001", started());
        click(index, R.id.nav_search_btn);
        assertEquals(NewSearchActivity.class.getName(), started());
    }
}
