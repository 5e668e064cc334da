/*
 * Realm-persisted category that groups NewLocalism entries, either directly in its content list or
 * through the NewSubCategory objects in subC. Realm stores every field except count and
 * count_comp. Setters on a managed instance must run inside a Realm write transaction or Realm
 * throws.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class NewCategory extends RealmObject{
    /**
     * Realm keeps one NewCategory per id, so copying in a new object with an existing id fails
     * unless the update form of the copy is used.
     */
    @PrimaryKey
    private long id;
    private int img;
    private int large_img;
    private String title;
    @Ignore
    private int count;
    private int isyezi;
    @Ignore
    private int count_comp;
    /**
     * Holds links to NewLocalism rows, not copies; on a managed object, reads and edits of this
     * list go straight to the database.
     */
    private RealmList<NewLocalism> content;
    private int subId;
    private RealmList<NewSubCategory> subC;

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public int getLarge_img() {
        return large_img;
    }

    public void setLarge_img(int large_img) {
        this.large_img = large_img;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RealmList<NewLocalism> getContent() {
        return content;
    }

    public void setContent(RealmList<NewLocalism> content) {
        this.content = content;
    }

    public RealmList<NewSubCategory> getSubC() {
        return subC;
    }

    public void setSubC(RealmList<NewSubCategory> subC) {
        this.subC = subC;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount_comp() {
        return count_comp;
    }

    public void setCount_comp(int count_comp) {
        this.count_comp = count_comp;
    }

    public int getIsyezi() {
        return isyezi;
    }

    public void setIsyezi(int isyezi) {
        this.isyezi = isyezi;
    }
}
