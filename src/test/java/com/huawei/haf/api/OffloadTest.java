/*
 * Checks Offload.offloadFuncEntry, which runs a static method named by class and method on a byte
 * array. Fixture covers a method that echoes its bytes, one that takes none, and one that returns
 * a String.
 */
package com.huawei.haf.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OffloadTest {
    private static final String FIXTURE = Fixture.class.getName();

    public static class Fixture {
        public static byte[] echo(byte[] bytes) {
            return bytes;
        }

        public static byte[] seven() {
            return new byte[]{7};
        }

        public static String text() {
            return "not bytes";
        }
    }

    @Test
    void callsTheStaticMethodByNameWithTheBytesOrWithNone() throws Exception {
        assertArrayEquals(new byte[]{1, 2}, Offload.offloadFuncEntry(FIXTURE, "echo", new byte[]{1, 2}));
        // An empty array still reaches seven, which takes no argument.
        assertArrayEquals(new byte[]{7}, Offload.offloadFuncEntry(FIXTURE, "seven", new byte[0]));
    }

    @Test
    void answersNoBytesWithoutANameAMethodOrABytesResult() throws Exception {
        // A null class name, a missing method, and a String result with null bytes each give an
        // empty array rather than an exception.
        assertEquals(0, Offload.offloadFuncEntry(null, "echo", new byte[]{1}).length);
        assertEquals(0, Offload.offloadFuncEntry(FIXTURE, "missing", new byte[]{1}).length);
        assertEquals(0, Offload.offloadFuncEntry(FIXTURE, "text", null).length);
    }
}
