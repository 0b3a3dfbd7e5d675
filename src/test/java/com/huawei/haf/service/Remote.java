/*
 * Static methods, each marked @HafService, return a sum or a constant, store text in a shared
 * field, throw, sleep, or mirror a Point that uses a custom serializer.
 */
package com.huawei.haf.service;

import com.huawei.haf.annotations.HafSerializer;
import com.huawei.haf.annotations.HafService;

/**
 * The device's services.
 */
public class Remote {
    /**
     * Being volatile, a value set by record on one thread is seen by reads on another thread.
     */
    public static volatile String recorded;

    @HafService
    public static int add(int a, int b) {
        return a + b;
    }

    @HafService
    public static String greet() {
        return "hello";
    }

    @HafService
    public static void record(String text) {
        recorded = text;
    }

    @HafService
    public static String fail(String reason) {
        throw new IllegalArgumentException(reason);
    }

    @HafService
    public static void sleep(int seconds) throws InterruptedException {
        // Seconds are widened to long before multiplying, so 3 becomes 3000 ms and large counts
        // cannot overflow int.
        Thread.sleep(seconds * 1000L);
    }

    @HafService
    @HafSerializer(clazz = Point.class, serializer = Point.Serializer.class)
    public static Point mirror(Point p) {
        // Swapping the coordinates turns Point(1, 2) into Point(2, 1), so a faithful round trip
        // shows in the result.
        return new Point(p.y, p.x);
    }
}
