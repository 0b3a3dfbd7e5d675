package com.huawei.haf.api.codec;

/**
 * Codec is the class to serialize and deserialize objects
 */
public interface Codec {

    /**
     * Register the adapter for customized serialization
     *
     * @param dataClass register adapter to serialize the object of dataClass
     * @param adapter adapter to serialize and deserialize the object
     */
    void registerAdapter(final Class<?> dataClass, final Object adapter);

    /**
     * an object for the encoding byte arrays
     */
    ObjectOutput getObjectOutput();

    /**
     * an object for the decoding byte arrays
     */
    ObjectInput getObjectInput(final byte[] bytes);

    /**
     * @return codec type
     */
    CodecType getCodecType();


    /**
     * For example FST gives "FST", the form CodecFactory.createCodec(String) accepts.
     */
    default String getCodecTypeAsString() {
        return getCodecType().name();
    }

}
