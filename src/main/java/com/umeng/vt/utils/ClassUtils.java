/*
 * Resolves a class by name, returning null for an empty name or when loading throws anything,
 * including linkage errors.
 */
package com.umeng.vt.utils;

import android.text.TextUtils;

public class ClassUtils {
    public static Class<?> loadClass(String className) {
        try {
            if (TextUtils.isEmpty(className)) {
                return null;
            }
            return Class.forName(className);
        } catch (Throwable t) {
            return null;

        }
    }
}
