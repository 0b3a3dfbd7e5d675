/*
 * Copies native libraries and a config file packaged as classpath resources into temp files
 * deleted at JVM exit, then loads them. loadLibrary serves the host: it loads the host library and
 * passes the device library and config paths to native code, while loadLibraryTarget serves the
 * device server.
 */
package com.huawei.haf.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LibraryLoader extracts the native binaries and config from the jar
 * into temp files and loads them
 */
public class LibraryLoader {

    //extract lib as temp resource from jar package and return absolute path
    private static String extractLibrary(final String libraryName) throws IOException {
        // On Linux, for example, hostJNI maps to libhostJNI.so, giving prefix libhostJNI and
        // suffix .so.
        String mappedName = System.mapLibraryName(libraryName);
        String suffix = mappedName.substring(mappedName.lastIndexOf('.'));
        String prefix = mappedName.substring(0, mappedName.lastIndexOf('.'));
        // createTempFile inserts a unique part between prefix and suffix, so concurrent JVMs do
        // not overwrite each other's copies.
        File temp = File.createTempFile(prefix, suffix);
        temp.deleteOnExit();
        try (InputStream inputStream = LibraryLoader.class.getClassLoader().getResourceAsStream(mappedName);
             OutputStream outputStream = new FileOutputStream(temp)) {
            // A missing resource throws, though the empty temp file already exists and is removed
            // only at exit.
            if (inputStream == null) {
                throw new IllegalStateException("Error occurred when getting library " + libraryName + " as stream");
            }
            inputStream.transferTo(outputStream);
        }
        return temp.getCanonicalPath();
    }

    private static String extractConfig(final String configName) throws IOException {
        // The config name must contain a dot; without one, lastIndexOf gives -1 and substring
        // throws.
        String prefix = configName.substring(0, configName.lastIndexOf('.'));
        String suffix = configName.substring(configName.lastIndexOf('.'));
        File temp = File.createTempFile(prefix, suffix);
        temp.deleteOnExit();
        try (InputStream inputStream = LibraryLoader.class.getClassLoader().getResourceAsStream(configName);
             OutputStream outputStream = new FileOutputStream(temp)) {
            if (inputStream == null) {
                throw new IllegalStateException("Error occurred when getting config " + configName + " as stream");
            }
            inputStream.transferTo(outputStream);
        }
        return temp.getCanonicalPath();
    }

    public static void loadLibrary() throws IOException {
        String abstractPath = extractLibrary("hostJNI");
        String devicePath = extractLibrary("hostJNI_device");
        String configPath = extractConfig("LogServiceCfg.json");
        // The host library must be loaded before setInitPath, since that native method is bound
        // from it.
        System.load(abstractPath);
        HostJNI.setInitPath(devicePath, configPath);
    }

    public static void loadLibraryTarget() throws IOException {
        System.load(extractLibrary("offload_jni"));
    }

}
