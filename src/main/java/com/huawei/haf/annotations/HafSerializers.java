/*
 * Container annotation that holds the repeated HafSerializer entries on one method; like them, it
 * is kept only in source.
 */
package com.huawei.haf.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface HafSerializers {

    HafSerializer[] value();
}
