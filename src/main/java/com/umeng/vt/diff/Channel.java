/*
 * Feeds the remote app config into ConfigTools.storeConfig. init registers one shared listener on
 * the namespace that BasicConstants.ORANGE_ENV selects, then stores whatever config that namespace
 * already holds. Every later update of that namespace is stored again through the listener.
 */
package com.umeng.vt.diff;

import android.content.Context;

import com.taobao.orange.OrangeConfig;
import com.taobao.orange.OrangeConfigListener;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.vismode.config.ConfigTools;

import java.util.Map;

/**
 * The config channel of ChannelFacade, which calls it by reflection: the app config published on
 * the remote config namespace of BasicConstants.ORANGE_ENV goes to ConfigTools.storeConfig.
 */
public class Channel {

    private static final OrangeConfigListener listener = new OrangeConfigListener() {
        @Override
        public void onConfigUpdate(String namespace) {
            // The namespace comes from the update itself, so the listener stores the configs of
            // whichever namespace it was registered on.
            ConfigTools.getInstance().storeConfig(OrangeConfig.getInstance().getConfigs(namespace));
        }
    };

    public void init(Context context) {
        // Registering before the first read means an update that lands after the read still
        // reaches storeConfig.
        registerListener(context);
        Map<String, String> config = OrangeConfig.getInstance().getConfigs(getNamespace());
        // With no config yet, nothing is stored until the listener fires.
        if (config != null) {
            ConfigTools.getInstance().storeConfig(config);
        }
    }

    public static void registerListener(Context context) {
        OrangeConfig.getInstance().registerListener(new String[] { getNamespace() }, listener);
    }

    private static String getNamespace() {
        switch (BasicConstants.ORANGE_ENV) {
            case BasicConstants.PREPARE:
                return BasicConstants.PREPARE_NAMESPACE;
            case BasicConstants.TEST:
                return BasicConstants.TEST_NAMESPACE;
            // Any value other than PREPARE or TEST, unknown ones included, reads the online
            // namespace.
            default:
                return BasicConstants.ONLINE_NAMESPACE;
        }
    }
}
