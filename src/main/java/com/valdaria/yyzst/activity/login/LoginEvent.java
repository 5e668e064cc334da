package com.valdaria.yyzst.activity.login;

/**
 * Posted on EventBus by WXEntryActivity: on success msg is the server's reply to /wxLogin,
 * otherwise a message for the user.
 */
public class LoginEvent {
    private boolean suc;
    private String msg;

    public LoginEvent(boolean suc, String msg) {
        this.suc = suc;
        this.msg = msg;
    }

    public boolean isSuc() {
        return suc;
    }

    public String getMsg() {
        return msg;
    }
}
