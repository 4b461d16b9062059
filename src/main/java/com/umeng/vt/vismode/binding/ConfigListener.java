/*
 * One-method callback for code that must act once new configuration is ready.
 */
package com.umeng.vt.vismode.binding;

/**
 * 配置下载完成通知
 */
public interface ConfigListener {

    void onConfigUpdated();
}
