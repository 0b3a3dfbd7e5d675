package com.huawei.haf.api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Checks of the annotation values, used at compile time, and the error text sent back by the device.
 */
public class HafUtils {

    /**
     * Only the shape is checked: four dot-separated groups of one to three digits.
     */
    private static final Pattern NUMERIC_IP = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private static final int TIMEOUT_LIMIT = 7200;

    /**
     * A dotted IPv4 address such as "192.168.0.10", written as a literal.
     */
    public static boolean isNumericIp(String ip) {
        return NUMERIC_IP.matcher(ip).matches();
    }

    /**
     * Digits only, so the timeout is a literal rather than the name of a variable.
     */
    public static boolean isNumericTimeout(String timeout) {
        // No sign is accepted, so a negative timeout fails here and 0 is the lower bound.
        return DIGITS.matcher(timeout).matches();
    }

    /**
     * A numeric timeout within [0, 7200] seconds.
     */
    public static boolean isNumericTimeoutLimit(String timeout) {
        // BigInteger, so a long digit string such as "99999999999" is compared without overflowing
        // int; "7200" passes and "7201" fails.
        return isNumericTimeout(timeout) && new BigInteger(timeout).compareTo(BigInteger.valueOf(TIMEOUT_LIMIT)) <= 0;
    }

    /**
     * The exception's text with its stack trace.
     */
    public static String printException(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
