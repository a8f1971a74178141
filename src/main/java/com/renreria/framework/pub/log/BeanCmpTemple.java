package com.renreria.framework.pub.log;

import com.renreria.util.reflect.ClassUtil;

/**
 * 类比较  JavaBean 用于比较实体数据
 */
public class BeanCmpTemple {
	
	public BeanCmpTemple(){
		
	}
	
	/**
	 * @param oldBean
	 * @return String
	 */
	public String compare(Object oldBean) throws Exception{
		// A null old bean gives null, not an empty string.
		if(oldBean==null)
			return null;
		
		return ClassUtil.getCompareValue(oldBean,this);
	}
	
	
}
