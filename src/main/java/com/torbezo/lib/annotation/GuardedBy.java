package com.torbezo.lib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 변수에 대한 Synchronization 상태를 나타낸다.
 *
 */
@Target({ElementType.FIELD})
public @interface GuardedBy {
	
	// With no @Retention this is kept in class files only, so reflection never sees it.
	String value();
}
