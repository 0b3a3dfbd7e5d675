package com.huawei.haf.api.codec;

/**
 * Encoding type
 * For new encoding type, be sure to update {@link CodecFactory#createCodec(CodecType)}
 * focus on {@link CodecFactory#CODEC_NAMES} and {@link CodecFactory#DEFAULT_CODEC} accordingly
 */
public enum CodecType {
    /**
     * Every constant needs a branch in CodecFactory.createCodec(CodecType) and an entry in
     * CODEC_NAMES.
     */
    FST;
}
