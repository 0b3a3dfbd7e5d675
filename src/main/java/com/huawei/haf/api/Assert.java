package com.huawei.haf.api;

/**
 * Precondition helpers that fail with IllegalStateException rather than IllegalArgumentException.
 */
public class Assert {

    /**
     * Assert a boolean expression, throwing a {@code IllegalStateException}
     * if the test result is {@code false}.
     *
     * @param expression a boolean expression
     * @throws IllegalStateException if expression is {@code false}
     */
    public static void isExpression(boolean expression) {
        // No message is attached, so the exception's getMessage() is null.
        if (!expression) throw new IllegalStateException();
    }

    /**
     * Assert a boolean expression, throwing a {@code IllegalStateException}
     * if the test result is {@code false}.
     *
     * @param expression a boolean expression
     * @param message    the exception message to use if the assertion fails
     * @throws IllegalStateException if expression is {@code false}
     */
    public static void isExpression(boolean expression, String message) {
        // The message is used as given, even when null.
        if (!expression) throw new IllegalStateException(message);
    }
}
