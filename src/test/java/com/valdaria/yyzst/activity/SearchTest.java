/*
 * Robolectric tests of the two search screens. A key is typed into search_edit and the keyboard's
 * search action is fired; the tests then check the listed matches, the entry a tap opens, and the
 * key history kept both in Realm and on the server. serverKeys reads the server's copy with the
 * user's own session, so the tests can wait until each search has been synced before the next.
 */
package com.valdaria.yyzst.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.search.NewSearchActivity;
import com.valdaria.yyzst.model.SearchHistory;
import com.valdaria.yyzst.util.DataOperator;

import org.junit.Test;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;

public class SearchTest extends AppTest {

    private static void search(Activity activity, String key) {
        // onEditorAction with IME_ACTION_SEARCH triggers the search as the keyboard's search key
        // would, and idle() then runs the queued work.
        type(activity, R.id.search_edit, key);
        ((TextView) activity.findViewById(R.id.search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The search keys the server holds for the signed-in user (its own request). */
    private String serverKeys() throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.httpUrl() + "/synchroAllData")
                .post(new FormBody.Builder().add("sessid", new DataOperator(app).getCurrentUser().getSessid()).build())
                .build()).execute().body().string();
        // Only the first searchHistory item is read. Its key holds the whole key list as a JSON
        // array string, as the expected "[\"茶\",...]" shows. An empty array gives "".
        JSONArray keys = JSON.parseObject(body).getJSONObject("datas").getJSONArray("searchHistory");
        return keys.isEmpty() ? "" : keys.getJSONObject(0).getString("key");
    }

    @Test
    public void searchShowsSuggestionsMatchesAndTheLatestKeys() throws Exception {
        signIn();
        NewSearchActivity screen = open(NewSearchActivity.class);
        // The recommendation list shows 10 items before anything is searched.
        assertEquals(10, ((RecyclerView) screen.findViewById(R.id.rec_recommend)).getAdapter().getItemCount());
        for (String key : new String[]{"你", "好", "车", "天", "钱", "茶"}) {
            search(screen, key);
            long searched = System.currentTimeMillis(); // keys are ordered by their time: one per millisecond
            // Each search must reach the server, with its key first in the list, before the next
            // one runs.
            waitFor(() -> serverKeys().startsWith("[\"" + key) && System.currentTimeMillis() > searched);
        }
        assertEquals("[茶] [取消] [在粤语中找到2条结果] [喝茶] [›] [有空喝茶] [›] ", text(screen));
        // The server keeps the five newest keys while Realm keeps all six searches, so 你 has
        // dropped off the server's list.
        assertEquals("[\"茶\",\"钱\",\"天\",\"车\",\"好\"]", serverKeys());
        assertEquals(6, new DataOperator(app).getRealm().where(SearchHistory.class).findAll().size());
        BrowseTest.clickText(screen, "有空喝茶");
        assertEquals(RecordActivity.class.getName() + " 3003", BrowseTest.started());

        // the five latest keys, newest first
        screen = open(NewSearchActivity.class);
        // A new screen lists the same five keys, newest first and separated by spaces.
        assertEquals("茶 钱 天 车 好 ", ((TextView) screen.findViewById(R.id.history_tv)).getText().toString());
    }

    @Test
    public void oldSearchListsEntriesWhoseMandarinHasTheKeyword() throws Exception {
        signIn();
        SearchActivity screen = open(SearchActivity.class);
        search(screen, "你好");
        // entries of the user's schema only (1006 "你好" is schema 2)
        assertEquals("[你好] [在粤语中找到1条结果] [你好] [›] ", text(screen));
        BrowseTest.clickText(screen, "你好");
        // Tapping 你好 opens RecordActivity for entry 1002.
        assertEquals(RecordActivity.class.getName() + " 1002", BrowseTest.started());
        search(screen, "飞机");
        // A key with no match shows only the "not found" message.
        assertEquals("[飞机] [没有找到相关内容] ", text(screen));
    }
}
