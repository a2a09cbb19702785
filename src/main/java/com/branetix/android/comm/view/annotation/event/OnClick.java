package com.branetix.android.comm.view.annotation.event;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 点击事件: the method takes (View).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Event(listenerClassType = View.OnClickListener.class, setterMethodName = "setOnClickListener", implMethodName = "onClick")
public @interface OnClick {
	/** The view ids. */
	int[] value();
}
