/*
 * Shows local search results. The keyword comes from the arguments. Realm is queried for
 * NewLocalism rows in the current user's schema whose mandarin field contains the keyword, and the
 * fragment shows a count line and a list of results whose taps open RecordActivity. Each search
 * also stores the keyword as a SearchHistory row and posts the user's five latest keys, as a JSON
 * array, to /searchHistory/save with the session id. The Realm is closed in onDestroyView.
 */
package com.valdaria.yyzst.activity.search.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.RecordActivity;
import com.valdaria.yyzst.adapter.MyAdapter;
import com.valdaria.yyzst.base.BaseFragment;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.model.SearchHistory;
import com.valdaria.yyzst.util.DataOperator;
import com.valdaria.yyzst.util.OKHttp;

import io.realm.Realm;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SearchFragment extends BaseFragment {
    @BindView(R.id.search_count)
    TextView searchCount;
    @BindView(R.id.search_line)
    View searchLine;
    @BindView(R.id.search_result)
    RecyclerView searchResult;
    Unbinder unbinder;
    protected MyAdapter mAdapter;
    private List<NewLocalism> list;
    protected Realm mRealm;
    private DataOperator dataOperator;

    /**
     * The "txt" key must match the one read in onCreateView.
     */
    public static SearchFragment newInstance(String txt) {

        Bundle bundle = new Bundle();
        bundle.putString("txt", txt);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_search, null);
        unbinder = ButterKnife.bind(this, view);
        // getArguments is set only when the fragment is built through newInstance.
        search(getArguments().getString("txt"));
        return view;
    }

    private void search(final String keyword) {
        dataOperator = new DataOperator(getContext());
        mRealm = dataOperator.getRealm();

        // Realm's contains matches substrings and is case-sensitive by default, so "Tea" does not
        // match "tea".
        list = mRealm.where(NewLocalism.class).equalTo("schema", dataOperator.getCurrentUser().getSchema())
                .contains("mandarin", keyword).findAll();

        // Empty results hide the divider and show the empty-count text.
        if (list == null || list.isEmpty()) {
            searchCount.setText(getResources().getString(R.string.search_count_empty));
            searchLine.setVisibility(View.GONE);
        } else {
            // The count string is filled with the schema's display name and the number of matches,
            // e.g. 12 for twelve rows.
            searchCount.setText(getString(R.string.search_count, NewLocalism.getSchema(getContext(), dataOperator.getCurrentUser().getSchema()), list.size()));
            searchLine.setVisibility(View.VISIBLE);
        }
        mAdapter = new MyAdapter(getContext(), list);
        mAdapter.setItemClickListener(new MyAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // pos indexes list, which the adapter was built from.
                RecordActivity.start(getContext(), list.get(pos).getId());
            }
        });
        searchResult.setLayoutManager(new LinearLayoutManager(getContext()));
        searchResult.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The adapter and the click listener read list from mRealm, so it stays open until
        // onDestroyView.
        saveHistory(keyword);
    }

    private void saveHistory(String keyword) {
        // Realm writes must run inside a transaction, committed before the history is read back
        // below.
        mRealm.beginTransaction();
        SearchHistory history = new SearchHistory();
        history.setKey(keyword);
        history.setUname(dataOperator.getCurrentUser().getUname());
        history.setCdate(System.currentTimeMillis());
        mRealm.insertOrUpdate(history);
        mRealm.commitTransaction();

        // The keys are read after the commit, so the keyword just saved heads the list that is
        // sent.
        Map<String, String> param = new HashMap<>();
        param.put("sessid", dataOperator.getCurrentUser().getSessid());
        param.put("key", loadHistory(5));
        Call call = OKHttp.getPostCall("/searchHistory/save", param);
        // enqueue runs the request off the main thread; both callbacks only log and touch no
        // views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.e("save history %s", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it.
                Logger.i("save suc %s", response.body().string());
            }
        });
    }

    /**
     * Picks the same newest-first top rows as IndexFragment's loader but returns them as JSON,
     * e.g. keys tea and rain become ["tea","rain"].
     */
    private String loadHistory(int rest) {
        List<SearchHistory> all = mRealm.where(SearchHistory.class)
                .equalTo("uname", dataOperator.getCurrentUser().getUname())
                .findAll().sort("cdate", Sort.DESCENDING);
        List<SearchHistory> histroyDatas;
        if (all.size() > rest) {
            histroyDatas = all.subList(0, rest);
        } else {
            histroyDatas = all;
        }
        List<String> keys = new ArrayList<>();
        for (SearchHistory history : histroyDatas) {
            keys.add(history.getKey());
        }
        return JSON.toJSONString(keys);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are unbound before the Realm that backs list and the adapter is closed.
        unbinder.unbind();
        if (mRealm != null) {
            mRealm.close();
        }
    }

}
