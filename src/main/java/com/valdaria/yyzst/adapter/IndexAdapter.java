/*
 * Renders a sectioned list of LocalismItem entries, mixing label rows and localism rows according
 * to each item's type. getItemViewType returns the item's type, and onCreateViewHolder inflates
 * item_label or item_localism to match it. onBindViewHolder either writes the label text, or
 * treats the item string as a numeric NewLocalism id, looks that record up through a DataOperator
 * built from the context and shows its Mandarin text. Clicks on localism rows give the
 * ItemClickListener the parsed id rather than the position. setContext must be called before any
 * localism row is bound.
 */
package com.valdaria.yyzst.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.model.LocalismItem;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.util.DataOperator;

import java.util.ArrayList;
import java.util.List;

public class IndexAdapter extends RecyclerView.Adapter {

    public List<LocalismItem> mData;

    protected ItemClickListener mItemClickListener;

    public Context context;

    public int index;

    public IndexAdapter(List<LocalismItem> data, int index){
        // A null list becomes an empty ArrayList, so getItemCount and getItemViewType can index
        // mData without a null check.
        mData = data != null ? data : new ArrayList<LocalismItem>();
    }

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType values are the LocalismItem type constants returned by getItemViewType.
        switch (viewType){

            case LocalismItem.TYPE_LABEL:
                return new LabelHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_label, parent, false));
            case LocalismItem.TYPE_ITEM:
                return new ItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_localism, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        switch (getItemViewType(position)){
            case LocalismItem.TYPE_LABEL:
                final LabelHolder labelHolder = (LabelHolder) viewHolder;
                // For label rows the item string is the heading text that is shown.
                String label = mData.get(position).getItem();
                labelHolder.label.setText(label);
                break;
            case LocalismItem.TYPE_ITEM:
                // For localism rows the same field holds the record id as decimal text; for
                // example "42" parses to 42L, and a non-numeric string makes Long.parseLong throw
                // NumberFormatException.
                String idText = mData.get(position).getItem();
                // A DataOperator is built from the context on every bind of a localism row, so
                // setContext must come first.
                DataOperator dataOperator = new DataOperator(context);
                final long id = Long.parseLong(idText);
                NewLocalism localism = dataOperator.getRealm().where(NewLocalism.class)
                        .equalTo("id", id)
                        .findFirst();
                final ItemHolder itemHolder = (ItemHolder) viewHolder;
                itemHolder.title.setText(localism.getMandarin());
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener receives the NewLocalism id, so the value it gets does not
                        // depend on where the row sits in the list.
                        if(mItemClickListener != null) mItemClickListener.onItemClick(id);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position){
        // Both switch statements dispatch on this type, so a holder is always created and bound
        // for the same kind of row.
        return mData.get(position).getType();
    }

    public void setItemClickListener(ItemClickListener listener){
        mItemClickListener = listener;
    }

    public void removeItemClickListener(){
        mItemClickListener = null;
    }


    public interface ItemClickListener{
        /**
         * Called with the NewLocalism id of the clicked row, not a list position.
         */
        void onItemClick(long position);
    }

    protected class ItemHolder extends RecyclerView.ViewHolder{

        public TextView title;

        public ItemHolder(View v) {
            super(v);
            title = v.findViewById(R.id.localism_txt);
        }
    }

    protected class LabelHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public LabelHolder(View v){
            super(v);
            label = v.findViewById(R.id.label_txt);
        }
    }
}
