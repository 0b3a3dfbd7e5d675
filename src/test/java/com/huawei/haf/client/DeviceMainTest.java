/*
 * Starts a device in a child JVM, once with DeviceMain and once with the generated
 * com.huawei.haf.ServerMain, on a free port. It then points this JVM's calls at that port through
 * Device.atPort. job.calls staying 0 shows the body ran in the child.
 */
package com.huawei.haf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.haf.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Devices started in a JVM of their own, by a @HafServerMain method and by the generated ServerMain.
 */
class DeviceMainTest {

    @Test
    void theServerMainBodyRunsOnAStartedDevice() throws Exception {
        String port = Device.freePort();
        Process device = start(DeviceMain.class.getName(), port);
        try (BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()))) {
            // Blocks until the child's main body has printed.
            assertEquals("started", out.readLine());
            // strict does not run on the host when offloading fails, so the result 1 must come
            // from the child.
            assertEquals(1, Device.atPort(port, new Job()::strict));
            assertTrue(device.isAlive());
        } finally {
            device.destroy();
        }
    }

    @Test
    void theGeneratedServerMainServesTheOffloads() throws Exception {
        String port = Device.freePort();
        Process device = start("com.huawei.haf.ServerMain", port);
        try {
            Job job = new Job();
            // The generated ServerMain prints nothing, so the call is retried up to 101 times, 100
            // ms apart, before the last failure is rethrown.
            for (int tries = 0; ; tries++) {
                try {
                    assertEquals(1, Device.atPort(port, job::strict));
                    break;
                } catch (Exception e) {
                    if (tries == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            assertEquals(0, job.calls);
        } finally {
            device.destroy();
        }
    }

    private static Process start(String mainClass, String port) throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the same java executable, JVM options and classpath, so the child can find
        // ServerMain, Job and the processor output.
        command.add(ProcessHandle.current().info().command().orElse("java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Dhaf.device.port=" + port);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        // stdout stays piped for reading, while stderr goes to this process's stderr.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }
}
