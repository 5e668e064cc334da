/*
 * Realm record of a grade for localismId under accoutId, with studyTime kept as a plain long.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmObject;

/**
 * There is no primary key, so each entry saved for the same account and localismId is kept as its
 * own row rather than replacing an earlier one.
 */
public class NewHistory extends RealmObject{
    private long studyTime;
    private long localismId;
    private long accoutId;
    private int grade;

    public long getAccoutId() {
        return accoutId;
    }

    public void setAccoutId(long accoutId) {
        this.accoutId = accoutId;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public long getLocalismId() {
        return localismId;
    }

    public void setLocalismId(long localismId) {
        this.localismId = localismId;
    }

    public long getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(long studyTime) {
        this.studyTime = studyTime;
    }
}
