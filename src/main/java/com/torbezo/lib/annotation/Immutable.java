package com.torbezo.lib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * immutable 을 나타낸다.
 *
 */
@Target({ElementType.TYPE})
public @interface Immutable {

}
