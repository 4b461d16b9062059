/*
 * Called from OrangeConfig.publish after its lock is released.
 */
package com.taobao.orange;

/**
 * Stand-in for the outside remote config SDK's listener: told when a namespace's config changes.
 */
public interface OrangeConfigListener {

    void onConfigUpdate(String namespace);
}
