package com.huawei.haf.annotations;

import com.huawei.haf.api.HafException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * used for marking a method which is to be executed on the device
 */

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface HafTarget {

    /**
     * ip of the device which is used for running the function
     */
    String target();

    /**
     * the object parameter serialization
     */
    String[] to() default {};

    /**
     * the object return serialization
     */
    String[] from() default {};

    /**
     * timeout is used to set waiting for device task to be completed
     */
    String timeout() default "1800";

    /**
     * whether to run the function on the host when offloading fails
     */
    boolean runInHostIfFailed() default true;

    /**
     * app name for running the function
     */
    String app() default "";

    /**
     * a exception will be threw when failed to offload
     */
    Class<? extends Exception> exception() default HafException.class;
}
