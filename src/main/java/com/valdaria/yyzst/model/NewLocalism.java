/*
 * Realm-persisted word entry holding a dialect phrase, its Mandarin meaning, two recording paths,
 * phonetic labels, a per-entry grade and favourite state, and a schema code for the word library
 * it belongs to. The static getSchema turns that code into a localized library name from Android
 * string resources.
 */
package com.valdaria.yyzst.model;

import android.content.Context;

import com.valdaria.yyzst.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NewLocalism extends RealmObject{
    /**
     * Primary key; the content lists of NewCategory and NewSubCategory link to rows of this type,
     * and Realm refuses a second row with the same id.
     */
    @PrimaryKey
    private long id; //ID
    private String localism;//俚语
    private String mandarin;//普通话释义
    private String record;//原音录音
    private String recordF;//普通话发音
    private String mand_label;//普通话拼音
    private String loc_label;//俚语注音
    private String loc_pinyin;
    private String mand_pinyin;

    private int category;//俚语分类
    private int grade; //我的成绩
    private long grade_time;//成绩时间
    private boolean fav;//用户收藏
    private long fav_time;//收藏时间
    /**
     * Realm stores any int here, but getSchema recognises only the SCHEMA_ codes 0 to 3.
     */
    private int schema;//词库名字（词库类型）

    //词库类型
    public static final int SCHEMA_YUEYU =0;
    public static final int SCHEMA_SHANXI_GZ =1;
    public static final int SCHEMA_SHANGHAI =2;
    public static final int SCHEMA_SHANXI_SB =3;

    /**
     * Reads the display name from string resources, so the text follows the device locale; for
     * example getSchema(context, 2) returns the schema_shanghai string. Any code outside 0 to 3
     * falls to default and yields an empty string instead of throwing. For the four known codes,
     * context must not be null.
     */
    public static String getSchema(Context context, int schema){
        switch (schema){
            case SCHEMA_YUEYU:
                return context.getString(R.string.schema_yueyu);
            case SCHEMA_SHANXI_GZ:
                return context.getString(R.string.schema_shanxi_gz);
            case SCHEMA_SHANXI_SB:
                return context.getString(R.string.schema_shanxi_sb);
            case SCHEMA_SHANGHAI:
                return context.getString(R.string.schema_shanghai);
            default :
                return "";
        }
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public long getGrade_time() {
        return grade_time;
    }

    public void setGrade_time(long grade_time) {
        this.grade_time = grade_time;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public long getFav_time() {
        return fav_time;
    }

    public void setFav_time(long fav_time) {
        this.fav_time = fav_time;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLoc_label() {
        return loc_label;
    }

    public void setLoc_label(String loc_label) {
        this.loc_label = loc_label;
    }

    public String getLoc_pinyin() {
        return loc_pinyin;
    }

    public void setLoc_pinyin(String loc_pinyin) {
        this.loc_pinyin = loc_pinyin;
    }

    public String getLocalism() {
        return localism;
    }

    public void setLocalism(String localism) {
        this.localism = localism;
    }

    public String getMand_label() {
        return mand_label;
    }

    public void setMand_label(String mand_label) {
        this.mand_label = mand_label;
    }

    public String getMand_pinyin() {
        return mand_pinyin;
    }

    public void setMand_pinyin(String mand_pinyin) {
        this.mand_pinyin = mand_pinyin;
    }

    public String getMandarin() {
        return mandarin;
    }

    public void setMandarin(String mandarin) {
        this.mandarin = mandarin;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public int getSchema() {
        return schema;
    }

    public void setSchema(int schema) {
        this.schema = schema;
    }

    public String getRecordF() {
        return recordF;
    }

    public void setRecordF(String recordF) {
        this.recordF = recordF;
    }
}
