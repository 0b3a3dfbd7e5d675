package com.huawei.haf.api.codec;

/**
 * the interface for the decoding object
 */
public interface ObjectInput {
    /**
     * Values come back in the order they were written.
     */
    Object readObject();
}
