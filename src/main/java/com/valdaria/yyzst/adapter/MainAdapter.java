/*
 * Lists CateItem titles in the main_page_item layout, each beside a circle drawn in one colour
 * chosen when the adapter is built. The position given to the constructor picks that colour from a
 * fixed palette of seven, and every holder created by this adapter uses it. Each holder's click
 * listener is wired once, in its constructor. It reports the clicked CateItem's id together with
 * its current adapter position.
 */
package com.valdaria.yyzst.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.common.CateItem;
import com.valdaria.yyzst.util.Circle;

import java.util.List;

public class MainAdapter extends RecyclerView.Adapter {

    protected List<CateItem> mData;

    /**
     * Index into ItemHolder's colour palette; every row's circle gets this colour.
     */
    private int position;

    protected ItemClickListener mItemClickListener;

    public MainAdapter(List<CateItem> data, int position){
        mData = data;
        this.position = position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_page_item, parent, false), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ItemHolder holder = (ItemHolder) viewHolder;
        // Only the title is rebound; the circle colour and the click listener were set when the
        // holder was created.
        holder.title.setText(mData.get(position).title);
    }

    @Override
    public int getItemCount() {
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
        /**
         * Receives the CateItem id and the adapter position the row had when it was clicked.
         */
        void onItemClick(long id, int position);
    }


    protected class ItemHolder extends RecyclerView.ViewHolder{
        /**
         * The palette has seven entries, so the index passed to ItemHolder must be 0 to 6; an
         * index of 2 gives "#2A91BB", and 7 or more throws ArrayIndexOutOfBoundsException.
         */
        private final String[] color = {
          "#F43F30", "#D054A9", "#2A91BB", "#717CDD", "#269DA7", "#CB6853", "#659093"
        };
        public TextView title;
        public Circle circle;

        public ItemHolder(View v, int i) {
            super(v);
            title = v.findViewById(R.id.text_item);
            circle = v.findViewById(R.id.cate_image_item_l);
            circle.setColor(Color.parseColor(color[i]));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mItemClickListener != null){
                        // getAdapterPosition is read at click time, so the id and position match
                        // the row's current place in mData even after the holder has been rebound.
                        mItemClickListener.onItemClick(mData.get(getAdapterPosition()).id,
                                getAdapterPosition());

                    }
                }
            });
        }
    }
}
