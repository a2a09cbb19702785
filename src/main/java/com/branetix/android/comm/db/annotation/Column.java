package com.branetix.android.comm.db.annotation;

import com.branetix.android.comm.db.ColumnType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表的字段.
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	/**
	 * 字段名称.
	 * 
	 * @return name
	 */
	String name();

	/**
	 * 字段长度.
	 * 
	 * @return length
	 */
	int length() default 0;

	/**
	 * 字段的数据类型.
	 *
	 * @return 数据类型
	 *
	 */
	ColumnType type();
}
