/*
 * Realm record of one saved search, keyed by the search text itself, with the user name and a
 * creation time.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SearchHistory extends RealmObject{
    /**
     * Because the search text is the primary key, each distinct string is stored once; saving it
     * again must use an update-style copy, or Realm rejects the duplicate.
     */
    @PrimaryKey
    private String key;
    private String uname;//用户名
    private long cdate;//创建时间

    public long getCdate() {
        return cdate;
    }

    public void setCdate(long cdate) {
        this.cdate = cdate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }
}
