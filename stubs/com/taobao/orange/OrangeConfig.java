/*
 * publish stores a copy, then calls listeners in registration order outside the lock, so they may
 * call getConfigs back; getConfigs returns copies, or null for an unknown namespace.
 */
package com.taobao.orange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the outside remote config SDK's client, with its server side in publish: the
 * example and the tests publish a namespace's config here in place of the remote config server.
 */
public class OrangeConfig {

    private static final OrangeConfig instance = new OrangeConfig();

    private final Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();
    private final Map<String, Set<OrangeConfigListener>> listeners = new HashMap<String, Set<OrangeConfigListener>>();

    public static OrangeConfig getInstance() {
        return instance;
    }

    public synchronized Map<String, String> getConfigs(String namespace) {
        Map<String, String> config = configs.get(namespace);
        return config == null ? null : new HashMap<String, String>(config);
    }

    public synchronized void registerListener(String[] namespaces, OrangeConfigListener listener) {
        for (String namespace : namespaces) {
            Set<OrangeConfigListener> set = listeners.get(namespace);
            if (set == null) {
                set = new LinkedHashSet<OrangeConfigListener>();
                listeners.put(namespace, set);
            }
            set.add(listener);
        }
    }

    /**
     * Server side: stores the namespace's config and tells that namespace's listeners.
     */
    public void publish(String namespace, Map<String, String> config) {
        List<OrangeConfigListener> told;
        synchronized (this) {
            configs.put(namespace, new HashMap<String, String>(config));
            Set<OrangeConfigListener> set = listeners.get(namespace);
            told = set == null ? new ArrayList<OrangeConfigListener>() : new ArrayList<OrangeConfigListener>(set);
        }
        for (OrangeConfigListener listener : told) {
            listener.onConfigUpdate(namespace);
        }
    }
}
