/*
 * Routes each uncaught exception, with the thread it was thrown on, to the application object
 * given to create.
 */
package com.daldedex.common;

/**
 * Hands every uncaught exception to the application's reportCrash.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final CrashApplication application;

    private CrashHandler(CrashApplication application) {
        this.application = application;
    }

    /**
     * The only way to build a handler, since the constructor is private.
     */
    public static CrashHandler create(CrashApplication application) {
        return new CrashHandler(application);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        application.reportCrash(t, e);
    }
}
