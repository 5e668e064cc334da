/*
 * Shows a RecyclerView list of Ucollection records, each row displaying the Mandarin text of the
 * NewLocalism whose id equals the record's lid. The caller passes the results to the constructor
 * and must call setContext before any row is bound. Each bind builds a DataOperator from that
 * context, queries NewLocalism by id, reads the fields and then calls destoryRealm. Row clicks go
 * to the ItemClickListener, if one is set, with the row position.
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
import com.valdaria.yyzst.model.Ucollection;
import com.valdaria.yyzst.util.DataOperator;

import io.realm.Realm;
import io.realm.RealmResults;

public class CollectionAdapter extends RecyclerView.Adapter {

    protected Context context;

    /**
     * Read by position in onBindViewHolder and sized in getItemCount; null counts as zero rows,
     * the same as an empty result set.
     */
    protected RealmResults<Ucollection> mData;

    protected ItemClickListener mItemClickListener;

    protected Realm realm;

    public CollectionAdapter(RealmResults<Ucollection> data){
        mData = data;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public void setRealm(Realm realm){
        this.realm = realm;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so every row inflates item_localism.
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_localism, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ItemHolder holder = (ItemHolder) viewHolder;

        Ucollection item = null;
        if(mData == null || mData.size() == 0){
        }else {
            item = mData.get(position);
        }

        // A DataOperator is created for each bind, and destoryRealm is called on it before this
        // method returns, so the NewLocalism fields are read within this call.
        DataOperator dataOperator = new DataOperator(context);
        // lid links the collection entry to the id field of a NewLocalism.
        long id = item.getLid();
        NewLocalism localism = dataOperator.getRealm().where(NewLocalism.class)
                .equalTo("id", id)
                .findFirst();
        // When no NewLocalism matches the id, the row is left blank and without a click listener, as
        // a recycled holder would otherwise keep the previous item's.
        if(localism != null){
            holder.title.setText(localism.getMandarin());
            holder.itemView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // position is captured when the row is bound, so the listener reports the
                    // row's index in mData as of its latest bind.
                    if(mItemClickListener != null) mItemClickListener.onItemClick(position);
                }
            });
        }else{
            holder.title.setText(null);
            holder.itemView.setOnClickListener(null);
        }
        dataOperator.destoryRealm();
    }

    @Override
    public int getItemCount() {
        // Null and empty results both report zero rows, so RecyclerView never asks
        // onBindViewHolder for a row.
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


    /**
     * Receives the position that was captured when the clicked row was bound.
     */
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
