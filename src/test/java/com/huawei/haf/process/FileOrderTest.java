/*
 * Writes a caller source and the service it calls into a temporary folder. It compiles both in one
 * run of the JDK's system compiler, with the caller listed first, and expects success.
 */
package com.huawei.haf.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A program of several files compiles with the processor whichever file javac reads first.
 */
class FileOrderTest {
    @Test
    void callerBeforeItsServiceCompiles(@TempDir Path dir) throws Exception {
        // The caller's @HafCall names S.f by simple name, and its ip value is the text D, matching
        // the static field that holds the address.
        Path caller = Files.writeString(dir.resolve("B.java"), "package a; import com.huawei.haf.annotations.*;"
                + " import d.S; import java.io.IOException; public class B { static String D = \"127.0.0.1\";"
                + " @HafCall(ip = \"D\", method = {\"S.f\"}, exception = IOException.class)"
                + " public int g(int x) throws IOException { return S.f(x); } }");
        Path service = Files.writeString(dir.resolve("S.java"), "package d; import com.huawei.haf.annotations.*;"
                + " public class S { @HafService public static int f(int x) { return x + 1; } }");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Null in and out streams fall back to System.in and System.out. The test's own class path
        // lets javac resolve the annotations and find the processor.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, err, "-cp", System.getProperty("java.class.path"),
                "-d", dir.toString(), caller.toString(), service.toString());
        // A nonzero status fails the test, using javac's diagnostics as the message.
        assertEquals(0, status, err.toString());
    }
}
