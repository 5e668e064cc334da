/*
 * Shows a column of setting buttons whose labels come from a list passed to setList. The list is a
 * static field, so every SettingAdapter instance shares the list most recently set. Binding shows
 * the gap view only on the last row and shows the divider line on every other row. Button clicks
 * pass the clicked view, not a position, to the ItemClickListener, so the receiver has to tell the
 * buttons apart by the view itself.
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

public class SettingAdapter extends RecyclerView.Adapter {

    /**
     * Static, so calling setList on any instance changes the rows of every instance.
     */
    private static List<String> list = new ArrayList<>();

    protected ItemClickListener mItemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_setting, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        String item = null;
        if(list == null || list.size() == 0){
        }else {
            item = list.get(position);
        }
        final ItemHolder holder = (ItemHolder) viewHolder;
        holder.btn.setText(item);
        // With three labels, position 2 shows gap and hides gapLine, while positions 0 and 1 hide
        // gap and show gapLine; both visibilities are set on every bind because holders are
        // recycled.
        if(position == list.size() - 1){
            holder.gap.setVisibility(View.VISIBLE);
        }else {
            holder.gap.setVisibility(View.GONE);
        }
        if(position != list.size() - 1){
            holder.gapLine.setVisibility(View.VISIBLE);
        }else{
            holder.gapLine.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if(list == null || list.size() == 0){
            return 0;
        }else {
            return list.size();
        }
    }

    public void setItemClickListener(ItemClickListener listener){
        mItemClickListener = listener;
    }

    public void removeItemClickListener(){
        mItemClickListener = null;
    }


    public void setList(List<String> l) {
        // The caller's list is stored as the reference, and this method does not notify the
        // adapter, so the caller must refresh it.
        list = l;
    }

    public interface ItemClickListener{
        void onItemClick(View view);
    }

    protected class ItemHolder extends RecyclerView.ViewHolder{

        public View gap, gapLine;
        public TextView btn;

        public ItemHolder(View v) {
            super(v);
            btn = v.findViewById(R.id.item_btn);
            gap = v.findViewById(R.id.gap);
            gapLine = v.findViewById(R.id.gap_line);
            // The listener is attached to the button rather than the item view, so the view
            // reported is the button.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mItemClickListener != null) mItemClickListener.onItemClick(v);
                }
            });
        }
    }
}
