/*
 * Exercises Job's @HafTarget methods with the device reachable and unreachable, using job.calls to
 * tell where each body ran.
 */
package com.huawei.haf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.haf.Device;
import com.huawei.haf.api.HafException;
import com.huawei.haf.service.Point;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class HafTargetTest {
    private final Job job = new Job();

    @Test
    void theMethodRunsOnTheDeviceAndItsValuesComeBack() {
        // scale(3) returns 3*10+1 = 31; total 30 comes back through from(), while calls stays 0
        // because the body did not run on this object.
        assertEquals(31, job.scale(3));
        assertEquals(30, job.total);
        assertEquals(0, job.calls);
    }

    @Test
    void withoutDeviceTheHostRunsTheMethod() throws Exception {
        // With no device, the host runs the body once: the same 31, with calls now 1.
        assertEquals(31, (int) Device.unreachable(() -> job.scale(3)));
        assertEquals(30, job.total);
        assertEquals(1, job.calls);
    }

    @Test
    void withoutDeviceAndHostRunTheExceptionIsThrown() {
        // With runInHostIfFailed false, strict throws its declared IOException and strictByDefault
        // throws HafException, and neither body runs here.
        assertThrows(IOException.class, () -> Device.unreachable(job::strict));
        assertThrows(HafException.class, () -> Device.unreachable(job::strictByDefault));
        assertEquals(0, job.calls);
    }

    @Test
    void aClassWithItsOwnSerializerCrosses() {
        // Point crosses through the serializer and comes back swapped, without a run on the host.
        Point p = job.mirror(new Point(1, 2));
        assertEquals(2, p.x);
        assertEquals(1, p.y);
        assertEquals(0, job.calls);
    }
}
