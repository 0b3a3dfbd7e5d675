/*
 * Invokes a named method on a remote device and returns its decoded result. Arguments are encoded
 * with the default codec in call order, copied into a direct buffer and passed to the native host
 * layer with the method name, class name, device ip and timeout. The reply bytes are decoded as a
 * failure flag followed by either a message or the return value.
 */
package com.huawei.haf.api;

import com.huawei.haf.api.codec.Codec;
import com.huawei.haf.api.codec.CodecFactory;
import com.huawei.haf.api.codec.ObjectInput;
import com.huawei.haf.api.codec.ObjectOutput;

import java.nio.ByteBuffer;

/**
 * HafClient is used to invoke a function on the device
 */
public class HafClient {

    private final Codec codec;
    private final int timeout;
    /**
     * Not final, so setIp can send later calls to another device.
     */
    private String ip;

    /**
     * HafClient for one service
     */
    public HafClient(String ip, int timeout) {
        codec = CodecFactory.createCodec();
        this.ip = ip;
        this.timeout = timeout;
    }

    public HafClient(String ip) {
        // Uses the default timeout of 1800, the same default the annotations declare.
        this(ip, 1800);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }


    private byte[] invokeOffload(final String className, final String method, final Object... args) throws HafException {
        // offload task on device
        String initDevicePath = "";
        String initLogConfPath = "";
        // Native configuration init runs before every offload, ahead of encoding the arguments.
        HostJNI.hostOffloadInitConfig(initDevicePath, initLogConfPath);
        ObjectOutput objectOutput = codec.getObjectOutput();
        for (Object o : args) {
            objectOutput.writeObject(o);
        }
        byte[] bytes = objectOutput.flushToBytes();
        ByteBuffer directBuffer = toDirectBuffer(bytes);
        return HostJNI.hostOffload(method, className, directBuffer, ip, timeout);
    }

    /**
     * serialize the arguments, invoke the method remotely and wait for its result.
     * It also is synchronous methods
     */
    public <T> T call(final String className, final String method, final Object... args) throws HafException {
        byte[] result = invokeOffload(className, method, args);
        // the first object tells whether the remote call failed
        ObjectInput objectInput = codec.getObjectInput(result);
        // The reply starts with a Boolean flag; true means the next object is the error message,
        // otherwise it is the return value.
        boolean isException = (boolean) objectInput.readObject();
        if (isException) {
            String s = (String) objectInput.readObject();
            throw new HafException(s);
        } else {
            // The cast is unchecked, so a mismatched T surfaces as a ClassCastException at the
            // caller.
            return (T) objectInput.readObject();
        }
    }

    public void callVoid(final String className, final String method, final Object... args) throws HafException {
        // Same reply handling as call, but any value after a false flag is ignored.
        byte[] result = invokeOffload(className, method, args);
        ObjectInput objectInput = codec.getObjectInput(result);
        boolean isException = (boolean) objectInput.readObject();
        if (isException) {
            String s = (String) objectInput.readObject();
            throw new HafException(s);
        }
    }

    /**
     * Register the adapter used for customized serialization
     */
    public void registerAdapter(final Class<?> className, final Object adapter) {
        codec.registerAdapter(className, adapter);
    }

    private static ByteBuffer toDirectBuffer(byte[] source) {
        // Direct allocation sized exactly to the encoded bytes, for handing to native code.
        ByteBuffer toSendDirectBuffer = ByteBuffer.allocateDirect(source.length);
        toSendDirectBuffer.put(source);
        return toSendDirectBuffer;
    }
}
