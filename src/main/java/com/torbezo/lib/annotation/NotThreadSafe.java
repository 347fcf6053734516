package com.torbezo.lib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * not thread-safe 를 나타낸다.
 *
 */
@Target(ElementType.TYPE)
public @interface NotThreadSafe {

}
