/*
 * Test subject whose @HafTarget methods run on the device. calls is incremented at the start of
 * every body, so it grows only when a body runs in this very object.
 */
package com.huawei.haf.client;

import com.huawei.haf.Device;
import com.huawei.haf.annotations.HafSerializer;
import com.huawei.haf.annotations.HafSerializers;
import com.huawei.haf.annotations.HafTarget;
import com.huawei.haf.api.HafException;
import com.huawei.haf.service.Point;

import java.io.IOException;
import java.io.Serializable;

/**
 * Methods offloaded to the device; calls counts the runs of their bodies in this very object.
 */
public class Job implements Serializable {
    /**
     * String field named by target, and an int field named by timeout, as OffloadEligibility
     * requires.
     */
    private final String deviceIp = Device.address();
    private final int waitSeconds = 5;
    public int calls;
    public int total;

    /**
     * factor goes to the device and total comes back.
     */
    @HafTarget(target = "deviceIp", timeout = "waitSeconds", to = {"factor"}, from = {"total"})
    public int scale(int factor) {
        calls++;
        total = factor * 10;
        return total + 1;
    }

    /**
     * No run on the host when offloading fails; failures are thrown as IOException.
     */
    @HafTarget(target = "deviceIp", runInHostIfFailed = false, exception = IOException.class)
    public int strict() throws IOException {
        calls++;
        return 1;
    }

    /**
     * Without exception, a failure arrives as HafException, as HafTargetTest expects.
     */
    @HafTarget(target = "deviceIp", runInHostIfFailed = false)
    public int strictByDefault() throws HafException {
        calls++;
        return 1;
    }

    /**
     * Point has no built-in encoding, so its serializer is registered for this method.
     */
    @HafTarget(target = "deviceIp", to = {"p"})
    @HafSerializers({@HafSerializer(clazz = Point.class, serializer = Point.Serializer.class)})
    public Point mirror(Point p) {
        calls++;
        return new Point(p.y, p.x);
    }
}
