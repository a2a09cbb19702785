package com.branetix.android.comm.view.annotation.event;

import android.widget.RadioGroup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RadioGroup选中变化事件: the method takes (RadioGroup, int).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Event(listenerClassType = RadioGroup.OnCheckedChangeListener.class, setterMethodName = "setOnCheckedChangeListener", implMethodName = "onCheckedChanged")
public @interface OnRadioCheckedChange {
	/** The view ids. */
	int[] value();
}
