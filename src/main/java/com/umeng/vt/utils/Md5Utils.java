/*
 * Hashes a string to the lower-case hex MD5 form, logging and returning an empty string when
 * hashing fails.
 */
package com.umeng.vt.utils;

import java.security.MessageDigest;

public class Md5Utils {

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes; "" when no digest can be made, which matches no
     * config md5.
     */
    public static String md5(String text) {
        StringBuilder hex = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            for (byte b : digest) {
                // Masking turns a negative byte into 0..255, so -1 prints as ff rather than
                // ffffffff.
                hex.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            LogUtil.e("Md5Utils", "md5", e);
            return "";
        }
        return hex.toString();
    }
}
