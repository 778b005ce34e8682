package com.ralrotia.route;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class retention: only the compile-time processor reads this, and runtime reflection cannot see
 * it.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface DMRouteUri {
    /**
     * the host of the route uri
     */
    String host();

    /**
     * intent flags added when starting the activity
     */
    int flags() default 0;

    /**
     * the class to intercept DMRouteNavigator before jump
     */
    Class interceptor() default DEFAULT.class;
    // Marker meaning no interceptor; the processor recognises it by its canonical name.
    final class DEFAULT {}
}
