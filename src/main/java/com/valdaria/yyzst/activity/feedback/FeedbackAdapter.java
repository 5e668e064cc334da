/*
 * Shows picked images as a grid backed by a list of file paths, with an optional clickable footer
 * whose listener the caller supplies. After setFooterView, the item count, the view types and
 * holder creation all treat the last position as the footer. Each image item decodes its file at
 * reduced size into a background. Its cancel icon removes that path, refreshes the grid and
 * updates the footer's count.
 */
package com.valdaria.yyzst.activity.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valdaria.yyzst.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.ItemViewHolder> {

  private Context mContext;
  private List<String> datas = new ArrayList<>();

  private TextView countTv;
  /**
   * Footer rows are type 0 and image rows type 1. onCreateViewHolder reuses footerView only for
   * type 0, and only once a footer is set.
   */
  public static final int TYPE_FOTTER = 0;
  public static final int TYPE_NORMAL = 1;
  private View footerView;

  public FeedbackAdapter(Context context) {
    mContext = context;
  }

  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (null != footerView && viewType == TYPE_FOTTER) {
      return new ItemViewHolder(footerView);
    }
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ac_gallery_item, parent, false);
    return new ItemViewHolder(view);
  }

  public View getFooterView() {
    return footerView;
  }

  public void setFooterView(View footerView, View.OnClickListener clickListener) {
    this.footerView = footerView;
    footerView.setOnClickListener(clickListener);
    countTv = (TextView) footerView.findViewById(R.id.count);
    // The footer sits at getItemCount()-1, so only that row is refreshed. With two paths that is
    // 3-1 = position 2.
    this.notifyItemChanged(getItemCount() - 1);
  }

  public void onBindViewHolder(ItemViewHolder holder, int position) {
    if (getItemViewType(position) == TYPE_NORMAL) {
      // Guards datas.get against the index one past the list, which is the footer's slot.
      if (position != datas.size()) {
        BitmapDrawable bD = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeFile(datas.get(position), getOptions()));
        holder.bgIv.setBackground(bD);
      }
    } else {
      // Hides the footer once four or more paths are held. INVISIBLE keeps its grid cell, so the
      // layout does not shift.
      if (datas.size() >= 4) {
        holder.itemView.setVisibility(View.INVISIBLE);
      } else {
        holder.itemView.setVisibility(View.VISIBLE);
      }
    }
  }

  public BitmapFactory.Options getOptions() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inInputShareable = true;
    options.inPurgeable = true;
    options.inJustDecodeBounds = false;
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    // Sample size 3 decodes each side at about a third, or half if the decoder rounds down to a
    // power of two. RGB_565 uses two bytes per pixel instead of four.
    options.inSampleSize = 3;
    return options;
  }

  public int getItemViewType(int position) {
    if (null == footerView) {
      return TYPE_NORMAL;
    }
    if (position == getItemCount() - 1) {
      return TYPE_FOTTER;
    }
    return TYPE_NORMAL;
  }

  public List<String> getDatas() {
    return datas;
  }

  public void setDatas(List<String> datas) {
    this.datas = datas;
  }

  public int getItemCount() {
    if (null == footerView) {
      return null == datas ? 0 : datas.size();
    }
    // With a footer the count is one more than the paths, and it is 1 even when datas is null.
    return null == datas ? 1 : 1 + datas.size();
  }

  public void setCountTv() {
    // Shows the path count plus one out of four, so three paths give 4/4. Requires setFooterView
    // to have run, since countTv is set only there.
    countTv.setText(String.format("图片(%d/4)", datas.size() + 1));
    this.notifyItemChanged(getItemCount() - 1);
  }

  public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(R.id.bg_iv) TextView bgIv;
    @BindView(R.id.cancel_iv) ImageView cancle;

    public ItemViewHolder(View itemView) {
      super(itemView);
      // The footer is not bound, so its bgIv and cancle stay null, and onBindViewHolder never
      // reaches them because it only touches itemView for the footer.
      if (itemView == footerView) {
        return;
      }
      ButterKnife.bind(this, itemView);
      cancle.setOnClickListener(this);
    }

    public void onClick(View view) {
      // The layout position equals the path index because the footer is last. A full refresh
      // follows because every later index shifts down by one.
      datas.remove(getLayoutPosition());
      notifyDataSetChanged();
      setCountTv();
    }
  }
}
