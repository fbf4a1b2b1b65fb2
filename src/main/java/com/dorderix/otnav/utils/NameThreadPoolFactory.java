package com.dorderix.otnav.utils;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names each new thread by the given format (e.g. "AIDLPool-%d") with a running number.
 */
public class NameThreadPoolFactory implements ThreadFactory {
    private final String nameFormat;
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NameThreadPoolFactory(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, String.format(Locale.ROOT, nameFormat, threadNumber.getAndIncrement()));
    }
}
