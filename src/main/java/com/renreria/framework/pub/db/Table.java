package com.renreria.framework.pub.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表结构描述
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

	/**
	 * 表名称
	 * 
	 * @return
	 */
	String name();

	/**
	 * 主键。当有组合主键的时候，使用“,”分割
	 * @return
	 */
	String pk();

	/**
	 * 主键是否不使用系统生成的值而直接插入
	 * 
	 * @return
	 */
	boolean insertPk() default true;

	/**
	 * 当对象存在主键外与表字段不一致并不希望与表字段进行置换时使用该值排除
	 * @return
	 */
	String[] excludeColumns() default {};
	
}
