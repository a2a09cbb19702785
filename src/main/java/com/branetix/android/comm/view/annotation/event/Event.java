package com.branetix.android.comm.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事件注解的元注解: names the listener an event annotation binds, the view's setter for it and
 * the listener method that reaches the annotated method.
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Event {
	Class<?> listenerClassType();

	String setterMethodName();

	String implMethodName();
}
