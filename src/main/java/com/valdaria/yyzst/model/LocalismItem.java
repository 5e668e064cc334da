/*
 * List entry identified by an id string and typed as either a label or an item; the one-argument
 * constructor creates a TYPE_LABEL entry and the two-argument one a TYPE_ITEM entry.
 */
package com.valdaria.yyzst.model;

public class LocalismItem {

    public static final int TYPE_LABEL = 0;
    public static final int TYPE_ITEM = 1;

    private int type;
    private String itemid;

    public LocalismItem(String itemid)
    {
        this.type = TYPE_LABEL;
        this.itemid = itemid;
    }

    public LocalismItem(String itemid, int type)
    {
        this.type = TYPE_ITEM;
        this.itemid = itemid;
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getItem() { return itemid; }
    public void setItem(String itemid) { this.itemid = itemid; }

}
