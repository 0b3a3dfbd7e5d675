/*
 * Calls the @HafService methods of Remote on the device started inside this JVM, through
 * HafClient. The tests cover a result, a void call, an exception thrown by a service, and the
 * unreachable, timed-out and unknown-class failures, which each arrive as HafException. The last
 * test loads LibraryLoader through a loader whose resource streams report nothing available.
 */
package com.huawei.haf.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.haf.Device;
import com.huawei.haf.service.Remote;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * HafClient against the device of this JVM, and the @HafService methods it calls there.
 */
class RemoteCallTest {
    private static final String SERVICE = Remote.class.getName();

    /**
     * Device.address starts the in-JVM device on first use. The test below expects a 3-second
     * sleep to time out, which relies on this 1.
     */
    private final HafClient client = new HafClient(Device.address(), 1);

    @Test
    void callReturnsTheResultOfTheService() throws Exception {
        // call returns a generic result, hence the cast; the names are the hafGenerated forms of
        // Remote's services.
        assertEquals(5, (int) client.call(SERVICE, "hafGeneratedAdd", 2, 3));
        assertEquals("hello", client.call(SERVICE, "hafGeneratedGreet"));
    }

    @Test
    void callVoidRunsTheService() throws Exception {
        // The service ran in this JVM's device, so the static Remote.recorded is visible here.
        client.callVoid(SERVICE, "hafGeneratedRecord", "seen");
        assertEquals("seen", Remote.recorded);
    }

    @Test
    void anExceptionInTheServiceArrivesWithItsText() {
        // The text begins with the exception class and its message, as a printed stack trace does.
        HafException e = assertThrows(HafException.class, () -> client.call(SERVICE, "hafGeneratedFail", "bad input"));
        assertTrue(e.getMessage().startsWith("java.lang.IllegalArgumentException: bad input"), e.getMessage());
    }

    @Test
    void failuresOfTheDeviceArriveAsHafException() {
        // unreachable points the port at a free one for this call only, then restores it.
        HafException unreachable = assertThrows(HafException.class,
                () -> Device.unreachable(() -> client.call(SERVICE, "hafGeneratedGreet")));
        assertTrue(unreachable.getMessage().contains("can't be reached"), unreachable.getMessage());

        HafException timeout = assertThrows(HafException.class, () -> client.callVoid(SERVICE, "hafGeneratedSleep", 3));
        assertTrue(timeout.getMessage().contains("timed out"), timeout.getMessage());

        // An unknown service class comes back as the device's ClassNotFoundException text.
        HafException error = assertThrows(HafException.class, () -> client.call("no.such.Service", "greet"));
        assertTrue(error.getMessage().contains("ClassNotFoundException: no.such.Service"), error.getMessage());
    }

    @Test
    void theLibraryIsExtractedWholeFromAStreamThatReportsNothingAvailable() throws Exception {
        String name = LibraryLoader.class.getName();
        // Defines LibraryLoader itself, so that its getResourceAsStream calls reach this loader
        // instead of the parent.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                // Every other class is delegated to the parent.
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(className, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }

            // Like many streams, this one leaves available() at 0 while it still has data.
            @Override
            public InputStream getResourceAsStream(String resource) {
                InputStream in = getParent().getResourceAsStream(resource);
                // Only read() is overridden, so available() keeps InputStream's default of 0.
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return in.read();
                    }
                };
            }
        };
        // The test passes if loading the library this way throws nothing.
        loader.loadClass(name).getMethod("loadLibraryTarget").invoke(null);
    }
}
