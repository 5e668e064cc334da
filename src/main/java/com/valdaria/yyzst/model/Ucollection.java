/*
 * Realm record of one user's collection entry for the phrase with id lid in a given library, with
 * its creation time and a boolean favourite flag.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Ucollection extends RealmObject{
    /**
     * The caller supplies this String primary key, and Realm keeps at most one row for each id.
     */
    @PrimaryKey
    private String id;
    private String uname;//用户名
    private Date create_time;//录入时间
    private long lid;//词组ID
    private int schema;//词库名字（词库类型）
    private boolean isFav;//是否收藏

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

    public long getLid() {
        return lid;
    }

    public void setLid(long lid) {
        this.lid = lid;
    }

    public int getSchema() {
        return schema;
    }

    public void setSchema(int schema) {
        this.schema = schema;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public boolean isFav() {
        return isFav;
    }

    /**
     * The parameter is named fav but the method writes the isFav field; on a managed object this
     * needs an open write transaction.
     */
    public void setFav(boolean fav) {
        isFav = fav;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
