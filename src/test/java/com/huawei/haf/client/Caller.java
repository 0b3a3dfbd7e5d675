/*
 * Host-side @HafCall methods for Remote's services. deviceIp is the String field that ip names,
 * and waitSeconds is the int field that timeout names; both kinds pass the processor's checks.
 */
package com.huawei.haf.client;

import com.huawei.haf.Device;
import com.huawei.haf.annotations.HafCall;
import com.huawei.haf.annotations.HafSerializer;
import com.huawei.haf.service.Point;
import com.huawei.haf.service.Remote;

import java.io.IOException;

/**
 * Host side of the device's services.
 */
public class Caller {
    private final String deviceIp = Device.address();
    private final int waitSeconds = 5;

    @HafCall(ip = "deviceIp", method = {"Remote.add"}, exception = IOException.class)
    public int add(int a, int b) throws IOException {
        return Remote.add(a, b);
    }

    /**
     * Both services run on the device, record first, so the fail that follows still leaves text
     * recorded.
     */
    @HafCall(ip = "deviceIp", method = {"Remote.record", "Remote.fail"}, timeout = "waitSeconds",
            exception = IOException.class)
    public String recordAndFail(String text) throws IOException {
        Remote.record(text);
        return Remote.fail(text);
    }

    /**
     * Point crosses the call with its own serializer.
     */
    @HafCall(ip = "deviceIp", method = {"Remote.mirror"}, exception = IOException.class)
    @HafSerializer(clazz = Point.class, serializer = Point.Serializer.class)
    public Point mirror(Point p) throws IOException {
        return Remote.mirror(p);
    }
}
