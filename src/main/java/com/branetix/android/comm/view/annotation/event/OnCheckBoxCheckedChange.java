package com.branetix.android.comm.view.annotation.event;

import android.widget.CompoundButton;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CheckBox选中变化事件: the method takes (CompoundButton, boolean).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Event(listenerClassType = CompoundButton.OnCheckedChangeListener.class, setterMethodName = "setOnCheckedChangeListener", implMethodName = "onCheckedChanged")
public @interface OnCheckBoxCheckedChange {
	/** The view ids. */
	int[] value();
}
