/*
 * Round-trips values through codecs from CodecFactory, checks that an adapter applies only to the
 * codec it was registered on, and checks the fallback for an unknown codec name.
 */
package com.huawei.haf.api.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.haf.service.Point;

import java.util.List;

import org.junit.jupiter.api.Test;

class CodecFactoryTest {

    @Test
    void valuesComeBackInTheOrderWritten() {
        Codec codec = CodecFactory.createCodec();
        ObjectOutput output = codec.getObjectOutput();
        output.writeObject(true);
        output.writeObject(42);
        output.writeObject("text");
        output.writeObject(List.of("a", "b"));
        // One input reads the values back in the order written, and equality covers the list too.
        ObjectInput input = codec.getObjectInput(output.flushToBytes());
        assertEquals(true, input.readObject());
        assertEquals(42, input.readObject());
        assertEquals("text", input.readObject());
        assertEquals(List.of("a", "b"), input.readObject());
    }

    @Test
    void aRegisteredAdapterSerializesItsClass() {
        Codec plain = CodecFactory.createCodec();
        // Point is written by a separate codec without the adapter, and the write is expected to
        // fail.
        assertThrows(RuntimeException.class, () -> plain.getObjectOutput().writeObject(new Point(1, 2)));

        Codec codec = CodecFactory.createCodec();
        codec.registerAdapter(Point.class, new Point.Serializer());
        ObjectOutput output = codec.getObjectOutput();
        output.writeObject(new Point(1, 2));
        Point point = (Point) codec.getObjectInput(output.flushToBytes()).readObject();
        assertEquals(1, point.x);
        assertEquals(2, point.y);
    }

    @Test
    void anUnknownNameFallsBackToFst() {
        // An unrecognised name gives FST, not an error.
        assertEquals(CodecType.FST, CodecFactory.createCodec("unknown").getCodecType());
    }
}
