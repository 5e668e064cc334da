/*
 * Realm record holding two strings, m and l, stored as elements of a HuYi txt list.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmObject;

public class HuyiItem extends RealmObject {

    private String m;
    private String l;

    public String getM() {return m;}
    public void setM(String m) {this.m = m;}

    public String getL() {return l;}
    public void setL(String l) {this.l = l;}
}
