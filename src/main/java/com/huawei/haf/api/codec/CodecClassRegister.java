package com.huawei.haf.api.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ClassRegister keeps the classes registered by user or framework
 * for serialization
 */
public class CodecClassRegister {

    /**
     * Static and unsynchronized, so registrations from any thread add to one shared list.
     */
    private static List<Class<?>> regClassList = new ArrayList<>();

    public static void register(final Class<?>... regClass) {
        // Duplicates are kept; the same class can appear more than once.
        regClassList.addAll(Arrays.asList(regClass));
    }

    public static List<Class<?>> getClasses() {
        // Returns the live list, so callers see and can change later registrations.
        return regClassList;
    }

}
