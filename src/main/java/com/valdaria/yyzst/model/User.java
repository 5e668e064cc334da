package com.valdaria.yyzst.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * The account stored on this device, filled from the server's user JSON (same field names).
 */
public class User extends RealmObject {
    @PrimaryKey
    private String uname;//用户名
    private String nickname;//昵称
    private Date createdate;//注册时间
    private int schema;//词库类型
    private int type;//0: 密码注册 其他: 微信登录
    private String sessid;//会话
    private String user_pic;//头像地址
    private int state;//1: 已登录 0: 已退出

    public String getUname() {
        return uname;
    }

    public String getNickname() {
        return nickname;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public int getSchema() {
        return schema;
    }

    public int getType() {
        return type;
    }

    public String getSessid() {
        return sessid;
    }

    public void setSessid(String sessid) {
        this.sessid = sessid;
    }

    public String getUser_pic() {
        return user_pic;
    }

    public void setUser_pic(String user_pic) {
        this.user_pic = user_pic;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
