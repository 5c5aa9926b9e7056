/*
 * Gives the lowercase hex MD5 of a string's UTF-8 bytes through Md5Utils; both methods return the
 * same value.
 */
package com.prilalix.a37_inapp;

public class MakeMD5 {
    public static String getMD5(String text) {
        return Md5Utils.MD5Encode(text, "UTF-8", false);
    }

    public static String MD5(String text) {
        return getMD5(text);
    }
}
