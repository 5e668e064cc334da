/*
 * Declares presenter calls for login and WeChat authorization info.
 */
package com.valdaria.yyzst.activity.login;

import java.util.Map;

public interface ILoginPresenter {
  public String login(String uname,Map<String,String>map);
  public String getWxAuthInfo(Map<String,String>map);
}
