package com.talvifen.doorapp.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 普通字段
 * 根据不同的方法获取set和get方法所对应的字段
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * 列名
	 */
	String name();
	/**
	 * 列的类型
	 */
	String type() default "";
	/**
	 * 列的长度
	 */
	int length() default 0;
	/**
	 * 默认值
	 * 
	 */
	String defaultValue() default "";
}
