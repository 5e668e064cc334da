/*
 * Static checks on form input; a null first argument throws NullPointerException.
 */
package com.valdaria.yyzst.util;

/**
 * Input rules, as the vali_* strings state them.
 */
public class ValidateModel {

    /** 用户名：4-16位字母、数字或下划线 */
    public static boolean isuName(String uname) {
        // matches needs the whole string to fit, so "ab_12" passes and "ab-12" fails.
        return uname.matches("[A-Za-z0-9_]{4,16}");
    }

    /** 密码：6-16位 */
    public static boolean isPWD(String pwd) {
        // Counts UTF-16 chars, with any characters allowed.
        return pwd.length() >= 6 && pwd.length() <= 16;
    }

    public static boolean isEmail(String email) {
        return email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
    }

    public static boolean isEquals(String text, String other) {
        return text.equals(other);
    }

    /** 验证码：6位数字 */
    public static boolean isCode(String code) {
        return code.matches("[0-9]{6}");
    }
}
