/*
 * Repeatable source-only method annotation that pairs a data class with a serializer class;
 * repeated uses on one method are gathered into HafSerializers.
 */
package com.huawei.haf.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Repeatable(HafSerializers.class)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface HafSerializer {

    Class<?> clazz();

    Class<?> serializer();

}
