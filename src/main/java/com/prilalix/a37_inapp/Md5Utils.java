/*
 * Turns a string into its MD5 digest as hex text, in the charset and letter case that the caller
 * picks.
 */
package com.prilalix.a37_inapp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    //text的MD5，十六进制，upper为大写
    public static String MD5Encode(String text, String charset, boolean upper) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each signed byte as two digits (-1 becomes "ff", 10 becomes "0a"),
                // so the 16-byte digest always gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return upper ? hex.toString().toUpperCase() : hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // An unknown charset name comes out as an unchecked IllegalStateException, so callers
            // need no try block.
            throw new IllegalStateException(e);
        }
    }
}
