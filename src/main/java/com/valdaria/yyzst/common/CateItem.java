/*
 * Plain holder pairing a category id with its title.
 */
package com.valdaria.yyzst.common;

public class CateItem {
    public long id;
    public String title;
}
