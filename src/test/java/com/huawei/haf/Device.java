package com.huawei.haf;

import com.huawei.haf.api.HafServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * The device of the test JVM, started once on a free port of this machine, and calls made while
 * no device listens.
 */
public final class Device {
    private static final String PORT = "haf.device.port";
    /**
     * Read and written only under the class lock held by address() and atPort.
     */
    private static boolean started;

    public static synchronized String address() {
        if (!started) {
            // Set before HafServer.start, so the server uses this port.
            System.setProperty(PORT, freePort());
            try {
                HafServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Set only after a successful start, so a failed start is retried on the next call.
            started = true;
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public static String freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system choose; the socket is closed on return, so nothing listens
            // there afterwards.
            return String.valueOf(socket.getLocalPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the call with the device port pointed at a port where nothing listens.
     */
    public static <T> T unreachable(Callable<T> call) throws Exception {
        return atPort(freePort(), call);
    }

    public static synchronized <T> T atPort(String port, Callable<T> call) throws Exception {
        // Starts the device first, so the saved port is the device's and not unset.
        address();
        String devicePort = System.getProperty(PORT);
        System.setProperty(PORT, port);
        try {
            return call.call();
        } finally {
            // Restored even when the call throws; synchronized, so concurrent callers never see
            // another's port.
            System.setProperty(PORT, devicePort);
        }
    }
}
