/*
 * Provides switchable Android logging: every overload funnels into one of five (tag, msg,
 * Throwable) methods that do nothing unless the public DEBUG flag is true, and those hand off to
 * printLog. printLog writes the message with a fixed prefix, cutting text longer than 2000
 * characters into consecutive pieces. It then writes the throwable's stack trace as one more
 * entry. The formatting overloads build their text before the DEBUG check and send any formatting
 * failure to e(Throwable). The only shared state is the static DEBUG flag, default tag and piece
 * length.
 */
package com.umeng.vt.utils;

import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;

public class LogUtil {

    private LogUtil() {

    }

    /**
     * Public and mutable; while it is false every method here prints nothing, though the
     * formatting overloads still build their strings first.
     */
    public static boolean DEBUG = false;

    /**
     * Default tag for overloads without a tag; the (String fmt, Object...) overloads instead use
     * fmt itself as the tag when it contains no %.
     */
    private static String TAG = "AlitrackerAgent";

    /**
     * Level codes handed only to printLog, whose switches handle exactly these five; any other
     * value would print nothing.
     */
    private static final int LEVEL_VERBOSE = 1;
    private static final int LEVEL_DEBUG = 2;
    private static final int LEVEL_INFO = 3;
    private static final int LEVEL_WARN = 4;
    private static final int LEVEL_ERROR = 5;

    /**
     * 打印格式化信息  ，info级别
     */
    public static void i(Locale locale, String fmt, Object... args) {
        try {
            // The locale governs locale-sensitive conversions, e.g. %.1f of 1.5 gives 1,5 under
            // Locale.GERMANY. A bad pattern or a null fmt throws inside the try and is logged at
            // error level instead of reaching the caller.
            String str = new Formatter(locale).format(fmt, args).toString();
            i(TAG, str, null);
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息  ，debug级别
     */
    public static void d(Locale locale, String fmt, Object... args) {
        try {
            String str = new Formatter(locale).format(fmt, args).toString();
            d(TAG, str, null);
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息  ，error级别
     */
    public static void e(Locale locale, String fmt, Object... args) {
        try {
            String str = new Formatter(locale).format(fmt, args).toString();
            e(TAG, str, null);
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息  ，verbose级别
     */
    public static void v(Locale locale, String fmt, Object... args) {
        try {
            String str = new Formatter(locale).format(fmt, args).toString();
            v(TAG, str, null);
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息  ，warn级别
     */
    public static void w(Locale locale, String fmt, Object... args) {
        try {
            String str = new Formatter(locale).format(fmt, args).toString();
            w(TAG, str, null);
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息 ，info级别
     */
    public static void i(String fmt, Object... args) {
        try {
            // With a % present, fmt is a format pattern in the default locale. Without one, fmt
            // becomes the tag and the arguments the message, e.g. i("load", 3, "ok") logs "[3,
            // ok]" under tag "load". A call with only a string resolves to i(String msg) instead,
            // because Java prefers the non-varargs overload.
            if (fmt.contains("%")) {
                String str = new Formatter().format(fmt, args).toString();
                i(TAG, str, null);
            } else {
                // An explicitly null args array gives an empty message, which printLog skips; an
                // empty array gives "[]".
                String append = args == null ? "" : Arrays.toString(args);
                i(fmt, append, null);
            }
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息 ，debug级别
     */
    public static void d(String fmt, Object... args) {
        try {
            if (fmt.contains("%")) {
                String str = new Formatter().format(fmt, args).toString();
                d(TAG, str, null);
            } else {
                String append = args == null ? "" : Arrays.toString(args);
                d(fmt, append, null);
            }
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息 ，error级别
     */
    public static void e(String fmt, Object... args) {
        try {
            if (fmt.contains("%")) {
                String str = new Formatter().format(fmt, args).toString();
                e(TAG, str, null);
            } else {
                String append = args == null ? "" : Arrays.toString(args);
                e(fmt, append, null);
            }
        } catch (Throwable t) {
            // The catch calls e(Throwable), which goes straight to printLog with no formatting, so
            // it cannot throw back into this catch.
            e(t);
        }
    }

    /**
     * 打印格式化信息 ，verbose级别
     */
    public static void v(String fmt, Object... args) {
        try {
            if (fmt.contains("%")) {
                String str = new Formatter().format(fmt, args).toString();
                v(TAG, str, null);
            } else {
                String append = args == null ? "" : Arrays.toString(args);
                v(fmt, append, null);
            }
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印格式化信息 ，warn级别
     */
    public static void w(String fmt, Object... args) {
        try {
            if (fmt.contains("%")) {
                String str = new Formatter().format(fmt, args).toString();
                w(TAG, str, null);
            } else {
                String append = args == null ? "" : Arrays.toString(args);
                w(fmt, append, null);
            }
        } catch (Throwable t) {
            e(t);
        }
    }

    /**
     * 打印异常信息
     *
     * @param e
     */
    public static void i(Throwable e) {
        // The Throwable-only overloads pass a null msg, so printLog prints just the stack trace.
        i(TAG, null, e);
    }

    public static void v(Throwable e) {
        v(TAG, null, e);
    }

    public static void w(Throwable e) {
        w(TAG, null, e);
    }

    public static void d(Throwable e) {
        d(TAG, null, e);
    }

    public static void e(Throwable e) {
        e(TAG, null, e);
    }

    /**
     * 打印日志msg和异常信息
     *
     * @param e
     */
    public static void i(String msg, Throwable e) {
        i(TAG, msg, e);
    }

    public static void v(String msg, Throwable e) {
        v(TAG, msg, e);
    }

    public static void w(String msg, Throwable e) {
        w(TAG, msg, e);
    }

    public static void d(String msg, Throwable e) {
        d(TAG, msg, e);
    }

    public static void e(String msg, Throwable e) {
        e(TAG, msg, e);
    }

    /**
     * 打印msg
     */
    public static void v(String msg) {
        v(TAG, msg, null);
    }

    public static void d(String msg) {
        d(TAG, msg, null);
    }

    public static void i(String msg) {
        i(TAG, msg, null);
    }

    public static void w(String msg) {
        w(TAG, msg, null);
    }

    public static void e(String msg) {
        e(TAG, msg, null);
    }

    /**
     * 实际的内部接口
     */
    public static void v(String tag, String msg, Throwable e) {
        // These five methods are the only place DEBUG is checked; every other overload reaches
        // printLog through them.
        if (DEBUG)
            printLog(LEVEL_VERBOSE, tag, msg, e);
    }

    public static void d(String tag, String msg, Throwable e) {
        if (DEBUG)
            printLog(LEVEL_DEBUG, tag, msg, e);
    }

    public static void i(String tag, String msg, Throwable e) {
        if (DEBUG)
            printLog(LEVEL_INFO, tag, msg, e);
    }

    public static void w(String tag, String msg, Throwable e) {
        if (DEBUG)
            printLog(LEVEL_WARN, tag, msg, e);
    }

    public static void e(String tag, String msg, Throwable e) {
        if (DEBUG)
            printLog(LEVEL_ERROR, tag, msg, e);
    }

    /**
     * Largest number of message characters written per log call; it is private, so only this class
     * can change it.
     */
    private static int MAX_LOG_LENGTH = 2000;
    private static final String LOG_PREFIX = "Alitracker: ";


    /**
     * 打印log信息
     *
     * @param level 日志级别
     * @param tag   标签
     * @param msg   日志信息
     * @param e     异常
     */
    private static void printLog(int level, String tag, String msg, Throwable e) {
        // A null or empty message skips the text part, but a throwable's trace still prints below.
        if (TextUtils.isEmpty(msg) == false) {
            int length = msg.length();

            if (length <= MAX_LOG_LENGTH) {
                switch (level) {
                    case LEVEL_VERBOSE:
                        android.util.Log.v(tag, LOG_PREFIX + msg);
                        break;
                    case LEVEL_DEBUG:
                        android.util.Log.d(tag, LOG_PREFIX + msg);
                        break;
                    case LEVEL_INFO:
                        android.util.Log.i(tag, LOG_PREFIX + msg);
                        break;
                    case LEVEL_WARN:
                        android.util.Log.w(tag, LOG_PREFIX + msg);
                        break;
                    case LEVEL_ERROR:
                        android.util.Log.e(tag, LOG_PREFIX + msg);
                        break;
                }
            } else {
                // At most 100 pieces, i.e. 100 * 2000 = 200000 characters; any text past that is
                // dropped. Example: a 4500-character message prints [0,2000), [2000,4000), then
                // [4000,4500), and the break ends the loop.
                final int LOG_MAX_NUMBER = 100;
                int start = 0;
                int end = MAX_LOG_LENGTH;
                for (int i = 0; i < LOG_MAX_NUMBER; i++) {
                    // The last piece runs to length rather than end, because substring(start, end)
                    // would throw once end passes the string's length.
                    if (length <= end) {
                        switch (level) {
                            case LEVEL_VERBOSE:
                                android.util.Log.v(tag, LOG_PREFIX + msg.substring(start, length));
                                break;
                            case LEVEL_DEBUG:
                                android.util.Log.d(tag, LOG_PREFIX + msg.substring(start, length));
                                break;
                            case LEVEL_INFO:
                                android.util.Log.i(tag, LOG_PREFIX + msg.substring(start, length));
                                break;
                            case LEVEL_WARN:
                                android.util.Log.w(tag, LOG_PREFIX + msg.substring(start, length));
                                break;
                            case LEVEL_ERROR:
                                android.util.Log.e(tag, LOG_PREFIX + msg.substring(start, length));
                                break;
                        }
                        break;
                    } else {
                        //剩下的文本还是大于规定长度则继续重复截取并输出
                        switch (level) {
                            case LEVEL_VERBOSE:
                                android.util.Log.v(tag, LOG_PREFIX + msg.substring(start, end));
                                break;
                            case LEVEL_DEBUG:
                                android.util.Log.d(tag, LOG_PREFIX + msg.substring(start, end));
                                break;
                            case LEVEL_INFO:
                                android.util.Log.i(tag, LOG_PREFIX + msg.substring(start, end));
                                break;
                            case LEVEL_WARN:
                                android.util.Log.w(tag, LOG_PREFIX + msg.substring(start, end));
                                break;
                            case LEVEL_ERROR:
                                android.util.Log.e(tag, LOG_PREFIX + msg.substring(start, end));
                                break;
                        }
                        // Moves the window forward by one full piece, so pieces never overlap and
                        // each one carries LOG_PREFIX.
                        start = end;
                        end = end + MAX_LOG_LENGTH;
                    }
                }
            }
        }

        // The trace is written as a single entry at the same level, without the splitting applied
        // to msg.
        if (e != null) {
            String trace = getStackTrace(e);
            if (TextUtils.isEmpty(trace) == false) {
                switch (level) {
                    case LEVEL_VERBOSE:
                        android.util.Log.v(tag, LOG_PREFIX + trace);
                        break;
                    case LEVEL_DEBUG:
                        android.util.Log.d(tag, LOG_PREFIX + trace);
                        break;
                    case LEVEL_INFO:
                        android.util.Log.i(tag, LOG_PREFIX + trace);
                        break;
                    case LEVEL_WARN:
                        android.util.Log.w(tag, LOG_PREFIX + trace);
                        break;
                    case LEVEL_ERROR:
                        android.util.Log.e(tag, LOG_PREFIX + trace);
                        break;
                }
            }
        }
    }


    /**
     * 获取异常堆栈信息
     *
     * @param t
     * @return
     */
    public static String getStackTrace(Throwable t) {
        // Returns the full printStackTrace output, or an empty string if printing fails. For
        // instance, a null t throws NullPointerException, which the catch swallows.
        StringWriter sw = null;
        PrintWriter pw = null;
        String str = "";
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            sw.flush();
            str = sw.toString();
        } catch (Throwable t2) {
        } finally {
            // Closing happens in finally, so both writers are closed even if printing threw;
            // errors from closing are ignored.
            try {
                if (sw != null) {
                    sw.close();
                }
            } catch (Throwable t3) {
            }
            if (pw != null) {
                pw.close();
            }
        }
        return str;
    }
}
