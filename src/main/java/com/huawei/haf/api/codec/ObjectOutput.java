package com.huawei.haf.api.codec;

/**
 * the interface for the encoding object
 */
public interface ObjectOutput {

    /**
     * write a generic object to the stream
     */
    void writeObject(final Object data);

    /**
     * returns the written objects as a byte array
     */
    byte[] flushToBytes();

}
