package com.valdaria.yyzst.activity.login;

/**
 * 登录view层
 */

public interface ILoginView {

}
