package com.renreria.impl.other.util.adapter;

import java.util.Map;

/**
 * DIYAdapter interface
 * <pre>
 * 用户自定义适配器
 * </pre>
 */
public interface DIYAdapter<I,O>{
	public O convert(I in,String fieldname,Integer reftype,Map row,Object obj);
}
