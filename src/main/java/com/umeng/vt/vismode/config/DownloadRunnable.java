/*
 * Runnable queued by ConfigTools.download. It adds a tag to its worker thread's name once, then
 * runs a full configuration download, logging any exception so the worker thread keeps running.
 */
package com.umeng.vt.vismode.config;

import com.umeng.vt.utils.LogUtil;

/**
 * 配置下载线程
 */
public class DownloadRunnable implements Runnable {

    @Override
    public void run() {
        String name = Thread.currentThread().getName();
        // The contains check stops the suffix from being appended again when the same pooled
        // thread runs a later download.
        if (!name.contains("download_config_thread")) {
            name = name + ":download_config_thread";
            Thread.currentThread().setName(name);
        }

        try {
            ConfigTools.getInstance().forceConfigDownload();
        } catch (Exception e) {
            LogUtil.e("DownloadRunnable", "onRun", e);
        }
    }
}
