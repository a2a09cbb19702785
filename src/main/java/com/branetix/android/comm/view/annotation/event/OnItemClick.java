package com.branetix.android.comm.view.annotation.event;

import android.widget.AdapterView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 列表项点击事件: the method takes (AdapterView, View, int, long).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Event(listenerClassType = AdapterView.OnItemClickListener.class, setterMethodName = "setOnItemClickListener", implMethodName = "onItemClick")
public @interface OnItemClick {
	/** The view ids. */
	int[] value();
}
