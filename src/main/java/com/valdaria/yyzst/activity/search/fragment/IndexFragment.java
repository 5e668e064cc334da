/*
 * Builds the search start page. When its view is created, it opens Realm through DataOperator. It
 * lists up to ten random NewLocalism records for the current user's schema and writes that user's
 * five most recent search keys into history_tv. Tapping a recommendation opens RecordActivity with
 * that record's id. The Realm stays open while the adapter reads from it and is closed in
 * onDestroyView, along with unbinding.
 */
package com.valdaria.yyzst.activity.search.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.RecordActivity;
import com.valdaria.yyzst.adapter.MyAdapter;
import com.valdaria.yyzst.base.BaseFragment;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.model.SearchHistory;
import com.valdaria.yyzst.util.DataOperator;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class IndexFragment extends BaseFragment {
    @BindView(R.id.rec_recommend)
    RecyclerView recRecommend;
    @BindView(R.id.history_tv)
    TextView historyTv;
    Unbinder unbinder;
    protected MyAdapter recommendAdapter;
    /**
     * Filled only by randomHistory; the adapter and the click listener both index into it, so
     * click positions match list order.
     */
    private List<NewLocalism> recommendDatas;
    private List<SearchHistory> histroyDatas;
    protected Realm mRealm;
    private DataOperator dataOperator;

    public static IndexFragment newInstance() {

        Bundle bundle = new Bundle();
        IndexFragment fragment = new IndexFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_search_index, null);
        // The returned Unbinder is kept for onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        recommendDatas = new ArrayList<>();
        histroyDatas = new ArrayList<>();
        // dataOperator and mRealm must be set before the two loaders below, which both query
        // through them.
        dataOperator = new DataOperator(getContext());
        mRealm = dataOperator.getRealm();
        randomHistory(10);
        loadHistory(5);
        return view;
    }

    private void loadHistory(int rest) {
        // Only the current user's rows, sorted newest first by cdate.
        List<SearchHistory> all = mRealm.where(SearchHistory.class)
                .equalTo("uname", dataOperator.getCurrentUser().getUname())
                .findAll().sort("cdate", Sort.DESCENDING);
        // With 8 rows and rest 5, the first five (newest) are kept; with 3 rows, all three are
        // kept.
        if (all.size() > rest) {
            histroyDatas = all.subList(0, rest);
        } else {
            histroyDatas = all;
        }
        StringBuffer buffer = new StringBuffer();
        // Keys are joined with a trailing space, e.g. "tea rain ".
        for (SearchHistory history : histroyDatas) {
            buffer.append(history.getKey()).append(" ");
        }
        // With no history the buffer is empty, and history_tv keeps whatever text the layout gave
        // it.
        if (!TextUtils.isEmpty(buffer.toString()))
            historyTv.setText(buffer.toString());
    }

    private void randomHistory(int rest) {
        RealmResults<NewLocalism> localisms = mRealm.where(NewLocalism.class).equalTo("schema", dataOperator.getCurrentUser().getSchema()).findAll();
        // never pick more distinct entries than exist
        rest = Math.min(rest, localisms.size());
        // tag records the indices already drawn, so no record is recommended twice.
        List<Integer> tag = new ArrayList<>();
        Random random = new Random();
        // The loop ends once rest distinct indices are drawn; because rest was capped at the list
        // size, that count is reachable. With 3 records and rest 3, it keeps drawing until 0, 1
        // and 2 have all appeared.
        while (true) {
            if (tag.size() == rest) {
                break;
            }
            int index = random.nextInt(localisms.size());
            if (!tag.contains(index)) {
                tag.add(index);
                recommendDatas.add(localisms.get(index));
            }
        }
        recommendAdapter = new MyAdapter(getContext(), recommendDatas);
        recommendAdapter.setItemClickListener(new MyAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // pos indexes recommendDatas, the same list the adapter shows.
                RecordActivity.start(getContext(), recommendDatas.get(pos).getId());
            }
        });
        recRecommend.setAdapter(recommendAdapter);
        recRecommend.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are unbound before the Realm that backs the adapter's records is closed.
        unbinder.unbind();
        if (mRealm != null) {
            mRealm.close();
        }
    }

}
