/*
 * Realm record for one dialect phrase, keyed by id. It pairs the local wording, pinyin and labels
 * with the Mandarin text, a recording reference, a category code and the user's grade and
 * favourite state. Integer constants name the dialect schemas and the phrase categories. Two
 * static helpers turn those integers into display text, one through string resources and one
 * through the desc array.
 */
package com.valdaria.yyzst.model;

import android.content.Context;

import com.valdaria.yyzst.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Localism extends RealmObject {

    /**
     * Values stored in the schema field and decoded by getSchema; any other value maps to an empty
     * string.
     */
    public final static int SCHEMA_YUEYU = 0; //粤语
    public final static int SCHEMA_SHANXI_GZ = 1; //陕西关中
    public final static int SCHEMA_SHANGHAI = 2; //上海话
    public final static int SCHEMA_SHANXI_SB = 3; //陕西商洛

    /**
     * Category codes run without gaps from 0 to 20 and double as indexes into desc, so adding one
     * needs a matching desc entry and a new upper bound in getCategory.
     */
    public final static int CATE_NORMAL = 0;  //常用
    public final static int CATE_WORK = 1; //职场
    public final static int CATE_OUTDOOR = 2; //户外
    public final static int CATE_SWHY = 3; //商务会议
    public final static int CATE_JCQJ = 4; //家常起居
    public final static int CATE_SYGW = 5; //商业购物
    public final static int CATE_SBJY = 6; //生病就医
    public final static int CATE_SZSJ = 7; //数字时间
    public final static int CATE_FSMR = 8; //服饰美容
    public final static int CATE_QKJC = 9; //请客就餐
    public final static int CATE_FWDC = 10; //房屋地产
    public final static int CATE_CXJT = 11; //出行交通
    public final static int CATE_YZJR = 12; //邮政金融
    public final static int CATE_YXAH = 13; //游戏爱好
    public final static int CATE_GGLY = 14; //观光旅游
    public final static int CATE_ZNJY = 15; //子女教育
    public final static int CATE_ZQHY = 16; //走亲会友
    public final static int CATE_QRBM = 17; //请人帮忙
    public final static int CATE_QZGZ = 18; //求职工作
    public final static int CATE_JSRS = 19; //介绍认识
    public final static int CATE_QGBD = 20; //情感表达

    //category的描述
    public static final String[] desc = { "礼貌用语", "日常用语", "生活用语", "商务会议", "家常起居",
                                        "商业购物", "生病就医", "数字时间", "服饰美容", "请客就餐",
                                        "房屋地产", "出行交通", "邮政金融", "游戏爱好", "观光旅游",
                                        "子女教育", "走亲会友", "请人帮忙", "求职工作", "介绍认识", "情感表达"};

    /**
     * Primary key, so a Realm upsert with the same id replaces the stored phrase instead of adding
     * another.
     */
    @PrimaryKey
    private long id;
    private int schema; //分类
    private String localism;  //本地话（方言）
    private String loc_pinyin; //拼音
    private String loc_label; //本地话（汉字）
    private String mandarin; //中文
    private String mand_pinyin; //中文拼音
    private String mand_label; //声调标记
    private String record; //录音
    private int category;  //分类
    /**
     * grade and fav each have a separate timestamp field, and nothing here keeps a value and its
     * time in step; a caller that sets one should set the matching time too.
     */
    private int grade;  //评分
    private long grade_time; //评分时间
    private boolean fav; //收藏
    private long fav_time;//收藏时间

    /**
     * Resolves the localized name for a schema code from the context's string resources; for
     * example SCHEMA_SHANGHAI (2) reads R.string.schema_shanghai, while 4 or -1 yield an empty
     * string.
     */
    public static String getSchema(Context context, int schema){
        String str_Schema;
        switch (schema){
            case SCHEMA_YUEYU:
                str_Schema = context.getString(R.string.schema_yueyu);
                break;
            case SCHEMA_SHANXI_GZ:
                str_Schema = context.getString(R.string.schema_shanxi_gz);
                break;
            case SCHEMA_SHANGHAI:
                str_Schema = context.getString(R.string.schema_shanghai);
                break;
            case SCHEMA_SHANXI_SB:
                str_Schema = context.getString(R.string.schema_shanxi_sb);
                break;
            default:
                str_Schema = "";
                break;
        }
        return str_Schema;
    }

    /**
     * Checks the bounds before indexing desc, so out-of-range codes return an empty string instead
     * of throwing; for example 3 returns desc[3], while 21 or -1 return an empty string.
     */
    public static String getCategory(int category){
        if (category >= CATE_NORMAL && category <= CATE_QGBD){
            return desc[category];
        }
        else{
            return "";
        }

    }


    public long getId() {return id;}
    public void setId(long id) {this.id = id;}

    public String getLocalism() {return localism;}
    public void setLocalism(String localism) {this.localism = localism;}

    public String getLoc_label() { return loc_label;}
    public void setLoc_label(String loc_label) {this.loc_label = loc_label;}

    public String getLoc_pinyin() {return loc_pinyin;}
    public void setLoc_pinyin(String loc_pinyin) {this.loc_pinyin = loc_pinyin;}

    public String getMandarin() { return mandarin;}
    public void setMandarin(String mandarin) {this.mandarin = mandarin;}

    public String getMand_label() {return mand_label;}
    public void setMand_label(String mand_label) {this.mand_label = mand_label;}

    public String getMand_pinyin() {return mand_pinyin;}
    public void setMand_pinyin(String mand_pinyin) { this.mand_pinyin = mand_pinyin; }

    public String getRecord() {return record;}
    public void setRecord(String record) { this.record = record; }

    public int getSchema() { return schema;}
    public void setSchema(int schema) {this.schema = schema;}

    public int getCategory() {return category;}
    public void setCategory(int category) { this.category = category; }

    public int getGrade() {return grade;}
    public void setGrade(int grade) { this.grade = grade; }

    public long getGrade_time() { return grade_time;}
    public void setGrade_time(long grade_time) {this.grade_time = grade_time; }

    public boolean isFav() { return fav;}
    public void setFav(boolean fav) { this.fav = fav; }

    public long getFav_time() { return fav_time;}
    public void setFav_time(long fav_time) { this.fav_time = fav_time; }

}
