/*
 * Serializes objects through FST, with one FSTConfiguration per codec preloaded with the classes
 * from CodecClassRegister. getObjectOutput and getObjectInput each wrap a fresh FST stream over
 * that configuration, so objects come back in the order they were written. Checked IOException
 * becomes UncheckedIOException, and ClassNotFoundException becomes IllegalStateException.
 */
package com.huawei.haf.api.codec.fst;

import com.huawei.haf.api.codec.Codec;
import com.huawei.haf.api.codec.CodecClassRegister;
import com.huawei.haf.api.codec.CodecType;
import com.huawei.haf.api.codec.ObjectInput;
import com.huawei.haf.api.codec.ObjectOutput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.nustaq.serialization.FSTObjectSerializer;

/**
 * Codec over FST, with one configuration per codec, so adapters registered on one codec stay there.
 */
public class FstCodec implements Codec {

    private final FSTConfiguration configuration;

    private FstCodec() {
        configuration = FSTConfiguration.createDefaultConfiguration();
        // Registers the shared class list up front, so writers and readers built from this
        // configuration agree on those classes.
        configuration.registerClass(CodecClassRegister.getClasses().toArray(new Class<?>[0]));
    }

    public static FstCodec create() {
        return new FstCodec();
    }

    /**
     * The adapter is an FSTObjectSerializer, used for dataClass and its subclasses.
     */
    @Override
    public void registerAdapter(final Class<?> dataClass, final Object adapter) {
        // An adapter that is not an FSTObjectSerializer fails here with ClassCastException.
        configuration.registerSerializer(dataClass, (FSTObjectSerializer) adapter, true);
    }

    @Override
    public ObjectOutput getObjectOutput() {
        // Each call gets its own stream, which gathers every object written until flushToBytes.
        FSTObjectOutput output = new FSTObjectOutput(configuration);
        return new ObjectOutput() {
            @Override
            public void writeObject(final Object data) {
                try {
                    output.writeObject(data);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public byte[] flushToBytes() {
                // Returns everything written so far as a new array.
                return output.getCopyOfWrittenBuffer();
            }
        };
    }

    @Override
    public ObjectInput getObjectInput(final byte[] bytes) {
        // A new stream over the given bytes, read through the same configuration and adapters that
        // wrote them.
        FSTObjectInput input = new FSTObjectInput(new ByteArrayInputStream(bytes), configuration);
        return () -> {
            try {
                return input.readObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ClassNotFoundException e) {
                // A class that is missing on this side becomes unchecked, like the IOException
                // above.
                throw new IllegalStateException(e);
            }
        };
    }

    @Override
    public CodecType getCodecType() {
        return CodecType.FST;
    }
}
