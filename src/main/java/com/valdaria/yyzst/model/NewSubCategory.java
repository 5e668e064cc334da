/*
 * Realm-persisted sub-category with the same shape as NewCategory minus subId and subC: an id, two
 * image ints, a title, an isyezi int and a linked list of NewLocalism rows. Only count and
 * count_comp stay outside the Realm schema.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class NewSubCategory extends RealmObject {
    @PrimaryKey
    private long id;
    private int img;
    private int large_img;
    private String title;
    @Ignore
    private int count;//总数
    private int isyezi;
    @Ignore
    private int count_comp;//已完成
    /**
     * Linked NewLocalism rows; on a managed object, edits to this list are database writes and
     * need an open write transaction.
     */
    private RealmList<NewLocalism> content;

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

    public int getIsyezi() {
        return isyezi;
    }

    public void setIsyezi(int isyezi) {
        this.isyezi = isyezi;
    }

    public RealmList<NewLocalism> getContent() {
        return content;
    }

    public void setContent(RealmList<NewLocalism> content) {
        this.content = content;
    }
}
