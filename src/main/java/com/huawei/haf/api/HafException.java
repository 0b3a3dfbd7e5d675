package com.huawei.haf.api;

/**
 * hafException is the throwableException for the app, if you set it
 * to the @HafTarget annotation, an HafException will always be throw if invoking implements
 * the function failed
 */
public class HafException extends Exception {
    /**
     * Fixed so the serialized form stays compatible across builds.
     */
    static final long serialVersionUID = -3377516983124227947L;

    /**
     * Constructs a new {@code HafException} with the given message.
     *
     * @param message the detail message for the exception.
     */
    public HafException(String message) {
        super(message);
    }

    /**
     * Copies the message and cause of e but not e itself, so e's own stack trace is not kept.
     */
    public HafException(Exception e) {
        super(e.getMessage(), e.getCause());
    }


    /**
     * Constructs a new {@code HafException} with the given message and cause.
     *
     * @param message the detail message for the exception.
     * @param cause   the cause of the exception.
     */
    public HafException(String message, Throwable cause) {
        super(message, cause);
    }

}
