/*
 * Realm record for an account, keyed by id, holding a token, a name, a signup time as a long and a
 * schema code, all exposed through plain getters and setters.
 */
package com.valdaria.yyzst.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Account extends RealmObject{

    /**
     * Primary key, so saving another Account with the same id overwrites this row instead of
     * adding a second one.
     */
    @PrimaryKey
    private long id;
    private String token;
    private String name;
    private long signup_time;
    private int schema;

    public long getId() {return id;}
    public void setId(long id) {this.id = id;}

    public String getToken() { return token;}
    public void setToken(String token) {this.token = token;}

    public String getName() {return name;}
    public void setName(String name) {this.name = name;}

    public long getSignup_time() { return signup_time;}
    public void setSignup_time(long signup_time) {this.signup_time = signup_time; }

    public int getSchema() {return schema;}
    public void setSchema(int schema) {this.schema = schema;}

}
