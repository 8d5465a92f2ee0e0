package com.company.product.direct.server.rpc.annotations;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Spring bean as a remoting action. The action name seen by clients is the simple name of
 * the API interface given as value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemotingApiAction {

    /**
     * API interface implemented by the bean.
     */
    Class<?> value();

    /**
     * Adaptors that pick the concrete class of polymorphic parameters while they are read.
     */
    Class<? extends RuntimeTypeAdaptor>[] typeAdaptors() default {};
}
