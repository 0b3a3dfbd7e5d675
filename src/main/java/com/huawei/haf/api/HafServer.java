package com.huawei.haf.api;

import java.io.IOException;

/**
 * HafServer is the java side of the target JNI server
 */

public class HafServer {

    static {
        // Loading happens once when the class initializes; failure ends the whole JVM with status
        // 1, not just this class.
        try {
            LibraryLoader.loadLibraryTarget();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static final Object lock = new Object();
    /**
     * Guarded by lock; the shown code never sets it to true.
     */
    private static boolean terminated = false;


    /**
     * start server if a HafException raised, just exit the server and check exception
     *
     * @throws HafException
     */
    public static native void start() throws HafException;

    /**
     * it will be blocking until terminated
     * don't call it if you don't use @HafServerMain
     *
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public static void awaitTermination() throws InterruptedException {
        // The loop guards against spurious wakeups; waiting continues until terminated is true.
        synchronized (lock) {
            while (!terminated) {
                lock.wait();
            }
        }
    }

}
