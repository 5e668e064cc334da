/*
 * Realm record of one study event: the user name, a Date, the phrase id lid, the path of the
 * user's own recording, and the sub-category and library codes.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class StudyHistory extends RealmObject {
    /**
     * The String primary key is set by the caller, so callers must build a unique id; an id that
     * is reused either replaces the old row or fails, depending on how the row is copied into
     * Realm.
     */
    @PrimaryKey
    private String id;
    private String uname;//用户名
    private Date stu_time;//时间
    private long lid;//词组ID
    private String rec_path;//用户发音
    private int sub_cate;//俚语分类
    /**
     * NewLocalism.getSchema can turn this code into a display name.
     */
    private int schema;//词库名字(词库类型)

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLid() {
        return lid;
    }

    public void setLid(long lid) {
        this.lid = lid;
    }

    public String getRec_path() {
        return rec_path;
    }

    public void setRec_path(String rec_path) {
        this.rec_path = rec_path;
    }

    public int getSchema() {
        return schema;
    }

    public void setSchema(int schema) {
        this.schema = schema;
    }

    public Date getStu_time() {
        return stu_time;
    }

    public void setStu_time(Date stu_time) {
        this.stu_time = stu_time;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public int getSub_cate() {
        return sub_cate;
    }

    public void setSub_cate(int sub_cate) {
        this.sub_cate = sub_cate;
    }
}
