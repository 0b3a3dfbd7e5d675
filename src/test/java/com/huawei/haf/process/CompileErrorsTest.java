/*
 * Compiles a one-class source from a string with -proc:only, once per annotation text, and asserts
 * that the diagnostics contain the expected error fragment. The class gives g() the annotation
 * under test, and every annotation is written against the same fields.
 */
package com.huawei.haf.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The errors that the processor reports on annotated methods whose generated code could not work.
 */
class CompileErrorsTest {
    /**
     * Prefixes that are valid on their own; the rows append the value under test and close the
     * annotation.
     */
    private static final String CALL = "@HafCall(ip = \"ip\", method = {\"Remote.add\"}, exception = IOException.class";
    private static final String TARGET = "@HafTarget(target = \"ip\"";

    /**
     * Rows hold the annotation text, a '|', and the expected error fragment. "7201" and "9000"
     * exceed the 7200 limit; "ip" is a String, so it fails as a timeout; "port" is an int, so it
     * fails as an address. "add" lacks a class part; SQLException is not thrown by g(). The app
     * row declares f() with app "a" before g() with app "b".
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "@HafCall(ip = \"port\", method = {\"Remote.add\"}, exception = IOException.class) | ip in @HafCall should be",
        CALL + ", timeout = \"7201\")                  | timeout in @HafCall should be",
        CALL + ", timeout = \"ip\")                    | timeout in @HafCall should be",
        "@HafCall(ip = \"ip\", method = {\"add\"}, exception = IOException.class) | should be like \"A.func\"",
        "@HafCall(ip = \"ip\", method = {\"Remote.add\"}, exception = java.sql.SQLException.class) | java.sql.SQLException must be thrown",
        TARGET + ", app = \"a\") int f() { return 1; } " + TARGET + ", app = \"b\")        | different app values",
        TARGET + ", app = \"daemon\")                  | should not be daemon",
        "@HafTarget(target = \"port\")                 | target in @HafTarget should be",
        TARGET + ", timeout = \"9000\")                | timeout in @HafTarget should be",
        TARGET + ", timeout = \"ip\")                  | timeout in @HafTarget should be",
        TARGET + ", to = {\"nothing\"})                | nothing in to() or from() of @HafTarget",
        TARGET + ", from = {\"nothing\"})              | nothing in to() or from() of @HafTarget",
    })
    void isReportedOnTheMethod(String annotation, String error) {
        // ip is a String field and port an int field, which the rows rely on; g() calls Remote.add
        // and throws IOException.
        String source = "import com.huawei.haf.annotations.*; import com.huawei.haf.service.Remote; import java.io.*;"
                + "public class Sample implements Serializable { String ip = System.getProperty(\"haf.device\"); int port = 1;"
                + annotation + " public int g() throws IOException { return Remote.add(1, 2); } }";
        // An in-memory source, so no file is written.
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///Sample.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // -proc:only runs the annotation processing without compiling classes, and the test
        // classpath makes the annotations and Remote available.
        ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics,
                List.of("-proc:only", "-cp", System.getProperty("java.class.path")), null, List.of(file)).call();
        String messages = diagnostics.getDiagnostics().stream()
                .map(d -> d.getMessage(null))
                .collect(Collectors.joining("\n"));
        // All messages are joined, so the fragment may appear in any of them.
        assertTrue(messages.contains(error), messages);
    }
}
