package com.renreria.framework.pub.util;

import java.util.Comparator;

/**
 * 类比较器类
 * 按类的简单名称比较两个类的先后
 */
class ComparatorClass implements Comparator{
	/**
	 * o1和o2的大小比较方法
	 * 按简单类名比较,o1小于o2返回负数,相等返回0,大于返回正数
	 * @param o1 比较对象一
	 * @param o2 比较对象二
	 * @return int
	 */
	@Override
	public int compare(Object o1,Object o2){
		Class class1 = (Class)o1 ;
		Class class2 = (Class)o2 ;
		return class1.getSimpleName().compareTo(class2.getSimpleName());
	}
}
