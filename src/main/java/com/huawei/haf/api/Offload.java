package com.huawei.haf.api;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Offload {

    /**
     * invokes the static method with the given name of the given class,
     * passing the serialized arguments if there are any.
     *
     * @return the bytes returned by the method, or an empty array if there are none
     */
    static byte[] offloadFuncEntry(final String clazz, final String method, byte[] bytes) throws IOException, ClassNotFoundException,
        NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A null class or method name returns an empty array instead of throwing.
        if (clazz == null || method == null) {
            return new byte[0];
        }
        ClassLoader classLoader = Offload.class.getClassLoader();
        // The context loader is set to this class's loader for code the invoked method runs.
        Thread.currentThread().setContextClassLoader(classLoader);
        Class<?> localClass = classLoader.loadClass(clazz);
        Method m = null;

        //find method by method name, the first match is used
        for (Method temp: localClass.getMethods()) {
            if (temp.getName().equals(method)) {
                m = temp;
                break;
            }
        }
        if (m == null) {
            return new byte[0];
        }

        Object ans;
        //no parameter invoke
        if (bytes == null || bytes.length == 0) {
            // Invoked with a null receiver, so the target must be static; with no bytes it must
            // take no parameters.
            ans = m.invoke(null);
        } else {
            // The bytes are wrapped in an Object array so the whole array is passed as one
            // argument.
            ans = m.invoke(null, new Object[]{bytes});
        }
        // A return value that is not byte[], including null or void, becomes an empty array.
        if (ans instanceof byte[]) {
            return (byte[]) ans;
        } else {
            return new byte[0];
        }
    }

}
