/*
 * Realm record that ties an accoutId to a localismId, with a favTime and an int isFav flag.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmObject;

public class NewFav extends RealmObject{
    private long accoutId;
    private long favTime;
    private long localismId;
    private int isFav;

    public long getAccoutId() {
        return accoutId;
    }

    public void setAccoutId(long accoutId) {
        this.accoutId = accoutId;
    }

    public long getFavTime() {
        return favTime;
    }

    public void setFavTime(long favTime) {
        this.favTime = favTime;
    }

    public int getIsFav() {
        return isFav;
    }

    public void setIsFav(int isFav) {
        this.isFav = isFav;
    }

    public long getLocalismId() {
        return localismId;
    }

    public void setLocalismId(long localismId) {
        this.localismId = localismId;
    }
}
