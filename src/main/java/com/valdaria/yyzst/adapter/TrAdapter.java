/*
 * Shows a list of plain strings, one per row in the item_localism layout, and forwards row clicks
 * to the ItemClickListener with the bound position.
 */
package com.valdaria.yyzst.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaria.yyzst.R;

import java.util.ArrayList;
import java.util.List;

public class TrAdapter extends RecyclerView.Adapter {

    protected List<String> mData;

    protected ItemClickListener mItemClickListener;

    public TrAdapter(List<String> data){
        // A null list is replaced by an empty ArrayList, so getItemCount and onBindViewHolder
        // never see null.
        mData = data != null ? data : new ArrayList<String>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_localism, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The string is shown as it is, with no database lookup.
        String reading = mData.get(position);
        final ItemHolder holder = (ItemHolder) viewHolder;
        holder.title.setText(reading);
        // Rebinding replaces the listener, so the position it reports is the one from the latest
        // bind.
        holder.itemView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(mItemClickListener != null) mItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The adapter keeps the caller's list itself, so changes the caller makes appear once the
        // adapter is notified.
        return mData.size();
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
