package com.huawei.haf.process.model;

/**
 * One @HafSerializer: the data class and its serializer, as qualified class names.
 */
public final class SerializerEntry {
    /**
     * For example "com.huawei.haf.service.Point" and its serializer's qualified name.
     */
    public final String clazz;
    public final String serializer;

    public SerializerEntry(String clazz, String serializer) {
        this.clazz = clazz;
        this.serializer = serializer;
    }
}
