/*
 * Lists the entries of one category or sub-category, grouped under labels, with a side bar for
 * jumping between them. loadData runs an async Realm query for entries whose schema matches the
 * current user's, sorted by mand_pinyin. Its change listener calls updateListView, which rebuilds
 * LabelList, a new IndexAdapter and the side-bar labels. Tapping an entry opens RecordActivity.
 * onDestroy removes the listeners and closes the Realm held by dataOperator.
 */
package com.valdaria.yyzst.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.search.NewSearchActivity;
import com.valdaria.yyzst.adapter.IndexAdapter;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.common.LabelList;
import com.valdaria.yyzst.model.NewCategory;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.model.NewSubCategory;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.widget.LineItemDecoration;
import com.valdaria.yyzst.widget.MySideBar;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

public class IndexActivity extends BaseActivity {
    private long id;
    List<NewLocalism> datas;
    private String title;

    protected ImageView mNav; //返回
    protected ImageView mSearch;
    protected RecyclerView mRecyclerView;
    protected MySideBar mSideBar;
    protected TextView mSideDialog;
    protected LabelList mLabelList;
    protected IndexAdapter mIndexAdapter;
    protected LinearLayoutManager mLayoutManager;
    protected TextView mTitle;

    private int subId;

    /**
     * id is matched against the NewCategory "id" field, while subId is used as a position in that
     * category's getSubC list, not as an id.
     */
    public static void start(Context context, long id, int subId) {
        Intent intent = new Intent(context, IndexActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("subid", subId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main_index);

        mSearch = (ImageView) findViewById(R.id.nav_search_btn);
        mTitle = (TextView) findViewById(R.id.nav_title);
        mNav = (ImageView) findViewById(R.id.nav_bak_btn);

        mSearch.setVisibility(View.VISIBLE);
        mNav.setVisibility(View.VISIBLE);

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSearchActivity.start(IndexActivity.this);
            }
        });
        mNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.main_index_recycler);
        mSideBar = (MySideBar) findViewById(R.id.main_index_side_bar);
        mSideDialog = (TextView) findViewById(R.id.main_index_side_dialog);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new LineItemDecoration(this));

        mLabelList = new LabelList();
        mSideBar.setTextView(mSideDialog);

        // Missing extras default to 0, which means category id 0 and the first sub-category.
        id = getIntent().getLongExtra("id", 0);
        subId = getIntent().getIntExtra("subid",0);
        loadData();
        // datas and title are assigned only inside loadData, so this call and setText must come
        // after it.
        updateListView(datas, 0);
        mTitle.setText(title);
    }

    private int getTxtColor(boolean value) {
        return getResources().getColor(value ? R.color.main_color : R.color.txt_black);
    }

    private int getLineColor(boolean value) {
        return getResources().getColor(value ? R.color.main_color : R.color.gray);
    }

    private DataOperator dataOperator;
    private RealmResults<NewLocalism> list;
    private void loadData() {
        dataOperator = new DataOperator(this);
        User user = dataOperator.getCurrentUser();
        RealmQuery<NewCategory> ncategories = dataOperator.getRealm().where(NewCategory.class).equalTo("id", id);
        NewCategory category = ncategories.findFirst();
        // A category with sub-categories shows the content and title of the subId-th one;
        // otherwise the category's own content and title are used. For example, subId 2 picks the
        // third sub-category.
        if (category.getSubC().size()>0) {
            NewSubCategory subcategory = category.getSubC().get(subId);
            RealmQuery<NewLocalism> locals = subcategory.getContent().where();
            // datas and list point to the same RealmResults, so the listener and onDestroy act on
            // the same results the first updateListView received.
            datas = list = locals.equalTo("schema", user.getSchema()).findAllSortedAsync("mand_pinyin");
            title = subcategory.getTitle();
        }else{
            RealmQuery<NewLocalism> locals = category.getContent().where();
            datas = list = locals.equalTo("schema", user.getSchema()).findAllSortedAsync("mand_pinyin");
            title = category.getTitle();
        }
        // The async results are still empty here; the list and side bar are rebuilt when they load or change.
        list.addChangeListener(new RealmChangeListener<RealmResults<NewLocalism>>() {
            @Override
            public void onChange(RealmResults<NewLocalism> element) {
                updateListView(list, 0);
            }
        });
    }

    private void updateListView(List<NewLocalism> list, int movePosition) {
        // The letter listener is removed before the label list changes and is set again only after
        // the side bar holds the new labels.
        mSideBar.removeLetterListener();

        mLabelList.updateList(list, movePosition);

        // A new adapter is created on every call rather than updating the old one, and
        // movePosition goes to both LabelList and the adapter.
        mIndexAdapter = new IndexAdapter(mLabelList.getList(), movePosition);
        mIndexAdapter.setItemClickListener(mItemClickListener);
        mRecyclerView.setAdapter(mIndexAdapter);

        mSideBar.setLabel(mLabelList.getLabels());
        mSideBar.refreshSelf();
        mSideBar.setLetterListener(mLetterListener);
    }

    private IndexAdapter.ItemClickListener mItemClickListener = new IndexAdapter.ItemClickListener() {
        @Override
        public void onItemClick(long id) {
            RecordActivity.start(IndexActivity.this, id);
        }
    };

    private MySideBar.LetterListener mLetterListener = new MySideBar.LetterListener() {
        @Override
        public void onLetterChanged(String letter) {
            // Maps the touched label to its row through LabelList's map and scrolls that row to
            // the top. For example, if "B" maps to 12, row 12 becomes the first visible row.
            int position = mLabelList.getLabelMap().get(letter);
            mLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    };
    private Realm mRealm;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Change listeners are removed before the Realm closes, so no callback fires on results
        // from a closed Realm.
        if (list != null) {
            list.removeAllChangeListeners();
        }
        if (dataOperator.getRealm() != null) dataOperator.getRealm().close();
    }
}
