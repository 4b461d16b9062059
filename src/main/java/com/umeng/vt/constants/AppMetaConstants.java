/*
 * Holds two mutable global flags, isClick and isExposure, both starting at 1.
 */
package com.umeng.vt.constants;

public class AppMetaConstants {
    public static int isClick = 1;
    public static int isExposure = 1;

}
