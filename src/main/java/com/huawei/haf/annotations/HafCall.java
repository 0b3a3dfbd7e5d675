package com.huawei.haf.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation for call between host and device
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface HafCall {

    /**
     * the ip address for device
     */
    String ip();

    /**
     * to provide a complete host method
     */
    String[] method();

    /**
     * the timeout, default value is 1800
     */
    String timeout() default "1800";

    /**
     * a exception for invoke failed
     */
    Class<? extends Exception> exception();
}
