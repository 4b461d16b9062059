/*
 * Holds the library version string as a compile-time constant.
 */
package com.umeng.vt;

public class V {
    public static final String VERSION = "1.1.2.P";
}
