/*
 * Field annotation kept at runtime, holding English and Chinese names, a description and an isLog
 * flag; ClassUtil.getCompareValue reports changes only for fields whose isLog is true.
 */
package com.renreria.util.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface BeanFieldDesc {
	public String enDbName() default "";      //英文
    public String chDbName() default "";//中文名称
    public boolean isLog() default false;//是否记录业务日志
    public String description() default "";//备注
}
