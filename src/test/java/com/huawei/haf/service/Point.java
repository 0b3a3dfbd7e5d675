/*
 * A two-int value crosses as arguments and results only through its own FST serializer. Writing
 * emits x then y as ints. Reading builds the whole Point in instantiate from those two ints, in
 * the same order.
 */
package com.huawei.haf.service;

import java.io.IOException;

import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTClazzInfo;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * Not Serializable: it crosses only through its own FST serializer.
 */
public class Point {
    /**
     * The fields are final, so a Point can only be made through the constructor, which is why
     * reading goes through instantiate.
     */
    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static class Serializer extends FSTBasicObjectSerializer {
        @Override
        public void writeObject(FSTObjectOutput out, Object toWrite, FSTClazzInfo clzInfo,
                                FSTClazzInfo.FSTFieldInfo referencedBy, int streamPosition) throws IOException {
            out.writeInt(((Point) toWrite).x);
            out.writeInt(((Point) toWrite).y);
        }

        @Override
        public Object instantiate(Class objectClass, FSTObjectInput in, FSTClazzInfo serializationInfo,
                                  FSTClazzInfo.FSTFieldInfo referencee, int streamPosition) throws Exception {
            // Java evaluates arguments left to right, so the first int read becomes x and the
            // second becomes y, matching the order writeObject used.
            return new Point(in.readInt(), in.readInt());
        }
    }
}
