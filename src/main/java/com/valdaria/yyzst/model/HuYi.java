/*
 * Realm record keyed by scheme that owns an ordered list of HuyiItem entries;
 * DataHelper.updateData rebuilds all of them from the huyi.txt asset.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HuYi extends RealmObject{

    @PrimaryKey
    private int scheme;
    RealmList<HuyiItem> txt;

    public int getScheme() {return scheme;}
    public void setScheme(int scheme) {this.scheme = scheme;}

    public RealmList<HuyiItem> getTxt() {return txt;}
    public void setTxt(RealmList<HuyiItem> txt) {this.txt = txt;}

}
