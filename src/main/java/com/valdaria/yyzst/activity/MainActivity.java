/*
 * Home screen with a ViewPager of cards, one per NewCategory in Realm, each holding a banner and a
 * vertical list of CateItem entries. initView reads all categories and builds mData with one list
 * per page: the sub-category titles, or the category's own title when it has none. It then swaps
 * the last two pages' lists and closes the Realm. Tapping an entry opens IndexActivity. Seven dot
 * images follow the selected page, and two buttons open MyActivity and TrRecordActivity.
 */
package com.valdaria.yyzst.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.valdaria.yyzst.R;
import com.valdaria.yyzst.adapter.MainAdapter;
import com.valdaria.yyzst.base.BaseActivity;
import com.valdaria.yyzst.common.CardTransformer;
import com.valdaria.yyzst.common.CateItem;
import com.valdaria.yyzst.model.NewCategory;
import com.valdaria.yyzst.model.NewSubCategory;
import com.valdaria.yyzst.util.DataOperator;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {

    /**
     * Starts at 7 to match the banners and dots; initView replaces it with the number of
     * categories, and getCount returns it.
     */
    private int pageCount = 7;

    protected Drawable navPageBk;
    protected Drawable navPageBkSel;

    private List<Drawable> mHeadImages;
    private List<List<CateItem>> mData;
    private Button translate;
    private Button userCenter;            //个人中心
    private ViewPager mViewCard;        //卡片

    private int oldPosition;
    private List<ImageView> mNavImages;//导航图标列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);

        initView();
    }


    private void initView() {
        mHeadImages = new ArrayList<>();
        // Banners and dots are looked up by page position, so there are seven of each and page
        // positions index them directly.
        mHeadImages.add(getResources().getDrawable(R.drawable.banner_1));
        mHeadImages.add(getResources().getDrawable(R.drawable.banner_2));
        mHeadImages.add(getResources().getDrawable(R.drawable.banner_3));
        mHeadImages.add(getResources().getDrawable(R.drawable.banner_4));
        mHeadImages.add(getResources().getDrawable(R.drawable.banner_5));
        mHeadImages.add(getResources().getDrawable(R.drawable.banner_6));
        mHeadImages.add(getResources().getDrawable(R.drawable.banner_7));

        navPageBk = getResources().getDrawable(R.drawable.page_dot);
        navPageBkSel = getResources().getDrawable(R.drawable.page_dot_sel);

        mNavImages = new ArrayList<>();
        mNavImages.add((ImageView) findViewById(R.id.nav_p1));
        mNavImages.add((ImageView) findViewById(R.id.nav_p2));
        mNavImages.add((ImageView) findViewById(R.id.nav_p3));
        mNavImages.add((ImageView) findViewById(R.id.nav_p4));
        mNavImages.add((ImageView) findViewById(R.id.nav_p5));
        mNavImages.add((ImageView) findViewById(R.id.nav_p6));
        mNavImages.add((ImageView) findViewById(R.id.nav_p7));

        mViewCard = (ViewPager) findViewById(R.id.vp_card);
        mViewCard.setAdapter(new ViewPagerCardAdapter());
        // Keeps two pages on each side alive; together with the margin and setClipChildren(false),
        // neighbouring cards can be drawn beside the current one for CardTransformer.
        mViewCard.setOffscreenPageLimit(2);
        mViewCard.setPageMargin(30);
        mViewCard.setClipChildren(false);
        mViewCard.setPageTransformer(true, new CardTransformer());
        mViewCard.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets the previous dot, highlights the new one and remembers it. For example,
                // moving from page 0 to 1 gives dot 0 page_dot and dot 1 page_dot_sel.
                mNavImages.get(oldPosition).setImageDrawable(navPageBk);
                mNavImages.get(position).setImageDrawable(navPageBkSel);
                oldPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        userCenter = (Button) findViewById(R.id.user_center);
        userCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击“个人中心”进入个人中心界面 MyActivity
                MyActivity.start(MainActivity.this);
            }
        });

        translate = (Button) findViewById(R.id.translate);
        translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入我的翻译界面 TrRecordActivity
                TrRecordActivity.start(MainActivity.this);
            }
        });

        mData = new ArrayList<>();
        DataOperator dataOperator = new DataOperator(this);
        Realm mRealm = dataOperator.getRealm();
        List<NewCategory> ncategories = mRealm.where(NewCategory.class).findAll();

        int i = 0;
        for (i = 0; i < ncategories.size(); i++) {
            NewCategory newCategory = ncategories.get(i);
            if (newCategory.getId() == 6) {
                break;
            }
        }

        // getCount returns this, so each category becomes one page.
        pageCount = ncategories.size();

        for (i = 0; i < pageCount; i++) {
            NewCategory newCategory = ncategories.get(i);
            Logger.i("NewSubCategory %d", newCategory.getId());
            List<NewSubCategory> subCategory = newCategory.getSubC();
            List<CateItem> dataList = new ArrayList<>();
            // Each sub-category becomes one item carrying the parent category's id. IndexActivity
            // treats the second argument of its start call as a position in getSubC. For example,
            // category 3 with sub-categories A and B yields items (A,3) and (B,3).
            if (!subCategory.isEmpty()) {
                for (int j = 0; j < subCategory.size(); j++) {
                    CateItem cateinfo = new CateItem();

                    NewSubCategory newSubCategory = subCategory.get(j);
                    cateinfo.title = newSubCategory.getTitle();
                    cateinfo.id = newCategory.getId();

                    dataList.add(cateinfo);
                }
            } else {
                // A category without sub-categories yields a single item with its own title and
                // id.
                CateItem cateinfo = new CateItem();
                cateinfo.title = newCategory.getTitle();
                cateinfo.id = newCategory.getId();

                dataList.add(cateinfo);
            }

            mData.add(dataList);
        }
        // Only the item lists of the last two pages are exchanged; banners and dots keep their
        // positions.
        Collections.swap(mData, mData.size() - 1, mData.size() - 2);
        // The adapter was set before mData was filled, so this makes the pager read getCount and
        // build its pages again.
        mViewCard.getAdapter().notifyDataSetChanged();
        // CateItem keeps copied String titles and long ids, so the lists remain usable after the
        // Realm closes.
        mRealm.close();
        oldPosition = 0;
    }

    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        // Exits only on two presses within 2000 ms; otherwise it shows a toast and restarts the
        // window. For example, presses at t and t+1500 finish the activity, while presses at t and
        // t+2500 each show the toast.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }

    }

    private class ViewPagerCardAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container here; the view itself is
            // returned as the page key, so isViewFromObject matches it by identity and destroyItem
            // removes it.
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_page, null);

            ImageView iv = (ImageView) view.findViewById(R.id.card_head_image);
            iv.setImageDrawable(mHeadImages.get(position));

            RecyclerView cateview = (RecyclerView) view.findViewById(R.id.cate_view);
            MainAdapter adapter = new MainAdapter(mData.get(position), position);

            adapter.setItemClickListener(new MainAdapter.ItemClickListener() {
                @Override
                public void onItemClick(long id, int i) {
                    // id is the category id, and i becomes IndexActivity's subId.
                    IndexActivity.start(MainActivity.this, id,i);
                }
            });

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            cateview.setLayoutManager(mLayoutManager);
            cateview.setAdapter(adapter);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
