/*
 * Lists StudyHistory records and shows, for each one, the Mandarin text of the NewLocalism whose
 * id equals the record's lid. setContext must be called before binding. Each bind creates a
 * DataOperator from the context, runs the id query and then calls destoryRealm. Clicks are
 * forwarded with the bound position.
 */
package com.valdaria.yyzst.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.model.StudyHistory;
import com.valdaria.yyzst.util.DataOperator;

import io.realm.Realm;
import io.realm.RealmResults;

public class StudyHistoryAdapter extends RecyclerView.Adapter {

    protected RealmResults<StudyHistory> mData;

    protected ItemClickListener mItemClickListener;

    protected Realm realm;

    protected Context context;

    public StudyHistoryAdapter(RealmResults<StudyHistory> data){
        mData = data;
    }

    public void setRealm(Realm r){realm = r;}

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_localism, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        StudyHistory item = null;
        if(mData == null || mData.size() == 0){
        }else {
            item = mData.get(position);
        }
        final ItemHolder holder = (ItemHolder) viewHolder;
        DataOperator dataOperator = new DataOperator(context);
        // lid is the NewLocalism id that this history entry refers to.
        long id = item.getLid();
        NewLocalism localism = dataOperator.getRealm().where(NewLocalism.class)
                .equalTo("id", id)
                .findFirst();
        // When no NewLocalism matches, setText is skipped, and the title keeps whatever text the
        // holder last showed.
        if(localism != null){
            holder.title.setText(localism.getMandarin());
        }

        // The click listener is set whether or not a matching localism was found, so every row
        // reports clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(mItemClickListener != null) mItemClickListener.onItemClick(position);
            }
        });
        // Called at the end of every bind, after the Mandarin text has been copied into the title.
        dataOperator.destoryRealm();
    }

    @Override
    public int getItemCount() {
        // Null and empty results both give zero rows.
        if(mData == null){
            return 0;
        }
        if(mData.size() == 0){
            return 0;
        }else {
            return mData.size();
        }
    }

    public void setItemClickListener(ItemClickListener listener){
        mItemClickListener = listener;
    }

    public void removeItemClickListener(){
        mItemClickListener = null;
    }


    public interface ItemClickListener{
        void onItemClick(int position);
    }

    protected class ItemHolder extends RecyclerView.ViewHolder{

        public TextView title;
        public TextView comp;

        public ItemHolder(View v) {
            super(v);
            title = v.findViewById(R.id.localism_txt);
            comp = v.findViewById(R.id.localism_comp);
        }
    }

}
