/*
 * Displays NewLocalism entries by their Mandarin text, taken from one of two sources: a RealmList
 * given to the first constructor or a plain List given to the second. Each constructor sets the
 * other source to null. getItemCount and onBindViewHolder both read from the first source that is
 * non-null and non-empty, so they agree on which list is shown. An optional text size, set before
 * binding, overrides the layout's title size, and row clicks report the bound position to the
 * ItemClickListener.
 */
package com.valdaria.yyzst.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.model.NewLocalism;
import com.valdaria.yyzst.util.DisplayUtil;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends RecyclerView.Adapter {

    protected RealmList<NewLocalism> mData;

    protected List<NewLocalism> mResultData;

    /**
     * Zero keeps the size from the item_localism layout; any other value is in sp.
     */
    private int textSize = 0;

    private Context mContext;

    protected ItemClickListener mItemClickListener;

    public MyAdapter(Context context, RealmList<NewLocalism> data){
        // A null RealmList is replaced by an empty one, so this instance shows zero rows instead
        // of failing.
        mData = data != null ? data : new RealmList<NewLocalism>();
        mResultData = null;
        mContext = context;
    }

    public MyAdapter(Context context, List<NewLocalism> data){
        // A null list is replaced by an empty ArrayList, so this instance shows zero rows.
        mResultData = data != null ? data : new ArrayList<NewLocalism>();
        mData = null;
        mContext = context;
    }

    public int getTextSize(){
        return textSize;
    }

    public void setTextSize(int textSize){
        this.textSize = textSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_localism, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        NewLocalism item = null;
        // Same precedence as getItemCount: the RealmList is used when it has items, otherwise the
        // plain list is used.
        if(mData != null && mData.size() != 0){
            item = mData.get(position);
        }else if(mResultData != null && mResultData.size() != 0){
            item = mResultData.get(position);
        }

        final ItemHolder holder = (ItemHolder) viewHolder;
        holder.title.setText(item.getMandarin());
        // Any nonzero textSize is converted with DisplayUtil.sp2px before it is applied to the
        // title, as pixels.
        if(textSize != 0){
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.sp2px(mContext, textSize));
        }
        // Each bind replaces the row's listener with one that carries this bind's position.
        holder.itemView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(mItemClickListener != null) mItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns the size of whichever source is non-null and non-empty; for example a RealmList
        // of 5 gives 5, and when both sources are null or empty the count is 0.
        if(mData != null && mData.size() != 0){
            return mData.size();
        }else if(mResultData != null && mResultData.size() != 0){
            return mResultData.size();
        }else return 0;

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
