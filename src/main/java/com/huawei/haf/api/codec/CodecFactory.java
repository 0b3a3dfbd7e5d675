/*
 * Builds codecs by name or by type, falling back to FST with a warning when a name is not
 * supported.
 */
package com.huawei.haf.api.codec;

import com.huawei.haf.api.codec.fst.FstCodec;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodecFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(CodecFactory.class);

    private static final CodecType DEFAULT_CODEC = CodecType.FST;
    /**
     * Upper-case names of supported types; each must match a CodecType constant, because valueOf
     * is applied to it.
     */
    private static final Set<String> CODEC_NAMES =
            Collections.unmodifiableSet(
            new HashSet<>(
                Arrays.asList(
                        CodecType.FST.name())));
    public static Codec createCodec(String codecName) {
        // Locale.ROOT keeps case mapping independent of the default locale, so fst becomes FST; a
        // null name throws NullPointerException.
        String upperName = codecName.toUpperCase(Locale.ROOT);
        if (!CODEC_NAMES.contains(upperName)) {
            LOGGER.warn("{} is not supported. {} will be chosen for serialization by default.",
                    codecName, DEFAULT_CODEC.name()
            );
            return createCodec(DEFAULT_CODEC);
        } else {
            return createCodec(CodecType.valueOf(upperName));
        }
    }

    public static Codec createCodec(CodecType type) {
        if (type == CodecType.FST) {
            return FstCodec.create();
        }
        // Reached for any type without a branch above, including null.
        throw new IllegalArgumentException("Error CodecType.");
    }

    public static Codec createCodec() {
        return createCodec(DEFAULT_CODEC);
    }


}
