/*
 * Native entry points for the host side; the static block extracts and loads the native libraries
 * on first use and exits the process if that fails.
 */
package com.huawei.haf.api;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HostJNI {

    static {
        try {
            LibraryLoader.loadLibrary();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static native boolean hostOffloadInitConfig(String devicePath, String configPath) throws HafException;

    public static native byte[] hostOffload(String hostMethod, String className, ByteBuffer directBuffer, String ip, int timeout) throws HafException;

    public static native void setInitPath(String devicePath, String configPath);

}
