package com.tencent.falco.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service implementation for build-time registration (AnnotationProcessor): the
 * interfaces it serves, the services it depends on, the processes it runs in and whether it
 * loads lazily.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface AutoRegisterService {
    Class<?>[] value();

    Class<?>[] dependsClass() default {};

    String[] processName() default {};

    boolean lazyLoad() default false;
}
