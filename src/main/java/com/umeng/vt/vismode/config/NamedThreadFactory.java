/*
 * Thread factory for executors that want named workers. Every thread gets the same name with no
 * counter, so a pool of several shows identical names.
 */
package com.umeng.vt.vismode.config;

import java.util.concurrent.ThreadFactory;

/**
 * Gives each thread it makes the name it was created with.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
