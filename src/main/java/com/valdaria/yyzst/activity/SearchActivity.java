/*
 * Searches locally stored NewLocalism records. When the user presses the keyboard's search action,
 * Realm is queried for entries of the current user's schema whose mandarin text contains the
 * keyword. Results fill a RecyclerView through MyAdapter, with a count line above it. Tapping a
 * row opens RecordActivity for that record's id.
 */
package com.valdaria.yyzst.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.adapter.MyAdapter;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.widget.DeleteEdit;
import com.valdaria.yyzst.widget.LineItemDecoration;

import io.realm.Realm;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseActivity {

    /**
     * 启动
     *
     * @param context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context such as the
        // application context, which Android otherwise rejects.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected DeleteEdit mSearchEdit;
    protected TextView mCount;
    protected RecyclerView mResult;

    protected InputMethodManager imm;
    protected Realm mRealm;
    /**
     * Kept in a field so the click listener can map a row position back to its record.
     */
    List<NewLocalism> list;
    protected MyAdapter mAdapter;

    private DataOperator dataOperator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_search);
        findViewById(R.id.nav_bak).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSearchEdit = (DeleteEdit) findViewById(R.id.search_edit);
        mCount = (TextView) findViewById(R.id.search_count);
        mResult = (RecyclerView) findViewById(R.id.search_result);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mResult.setLayoutManager(layoutManager);
        mResult.addItemDecoration(new LineItemDecoration(this));
        mSearchEdit.setFocusable(true);
        mSearchEdit.setFocusableInTouchMode(true);
        mSearchEdit.setOnEditorActionListener(onEditorActionListener);
        imm = (InputMethodManager) mSearchEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
        // 延时弹出键盘
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread about 500 ms after onCreate.
                imm.showSoftInput(mSearchEdit, 0);
            }
        }, 500);
        //数据库初始化
        dataOperator = new DataOperator(getApplicationContext());
        // This is the Realm onDestroy closes, unless a later search has replaced dataOperator.
        mRealm = dataOperator.getRealm();
    }

    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME search action triggers a query, and returning true consumes it. Other
            // actions return false so their default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                search(mSearchEdit.getText().toString());
                return true;
            }
            return false;
        }
    };

    /**
     * Each search builds a new DataOperator and filters on schema equality plus a substring match
     * of keyword in mandarin. It then sets a new adapter and calls destoryRealm. For example,
     * three matches show search_count with the schema's display name and 3 and reveal the divider;
     * zero matches show search_count_empty and hide it.
     */
    private void search(String keyword) {
        dataOperator = new DataOperator(getApplicationContext());
        mRealm = dataOperator.getRealm();
        list = mRealm.where(NewLocalism.class).equalTo("schema", dataOperator.getCurrentUser().getSchema()).contains("mandarin", keyword).findAll();
        if (list != null && !list.isEmpty()) {
            mCount.setText(getString(R.string.search_count, NewLocalism.getSchema(this, dataOperator.getCurrentUser().getSchema()), list.size()));
            findViewById(R.id.search_line).setVisibility(View.VISIBLE);
        } else {
            mCount.setText(getResources().getString(R.string.search_count_empty));
            findViewById(R.id.search_line).setVisibility(View.GONE);
        }
        mAdapter = new MyAdapter(this, list);
        mAdapter.setItemClickListener(mItemClickListener);
        mResult.setAdapter(mAdapter);
        dataOperator.destoryRealm();
    }

    /**
     * 搜索结果点击事件
     */
    private MyAdapter.ItemClickListener mItemClickListener = new MyAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // position indexes the same list the adapter was built from.
            RecordActivity.start(SearchActivity.this, list.get(position).getId());
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dataOperator here is the one from the most recent search, or from onCreate if no search
        // ran.
        if (dataOperator.getRealm() != null) {
            dataOperator.getRealm().close();
        }
    }

}
