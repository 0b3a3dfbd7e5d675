/*
 * Calls Caller's @HafCall methods against the in-JVM device, covering a plain call, an unreachable
 * device, a service exception, and a Point with its own serializer.
 */
package com.huawei.haf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.haf.Device;
import com.huawei.haf.service.Point;
import com.huawei.haf.service.Remote;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class HafCallTest {
    private final Caller caller = new Caller();

    @Test
    void theCallsGoToTheDevice() throws Exception {
        assertEquals(5, caller.add(2, 3));
        // An unreachable device surfaces as IOException, the annotation's exception, and carries
        // the reason in its message.
        IOException e = assertThrows(IOException.class, () -> Device.unreachable(() -> caller.add(2, 3)));
        assertTrue(e.getMessage().contains("can't be reached"), e.getMessage());
    }

    @Test
    void aDeviceErrorArrivesAsTheAnnotationsException() {
        // fail throws after record has run, so Remote.recorded still holds "refused".
        IOException e = assertThrows(IOException.class, () -> caller.recordAndFail("refused"));
        assertTrue(e.getMessage().startsWith("java.lang.IllegalArgumentException: refused"), e.getMessage());
        assertEquals("refused", Remote.recorded);
    }

    @Test
    void aClassWithItsOwnSerializerCrosses() throws Exception {
        // mirror swaps the coordinates, so (1, 2) comes back as (2, 1).
        Point p = caller.mirror(new Point(1, 2));
        assertEquals(2, p.x);
        assertEquals(1, p.y);
    }
}
