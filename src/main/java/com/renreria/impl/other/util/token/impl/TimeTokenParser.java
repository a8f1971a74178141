/*
 * Formats the current time with the token's suffix as a SimpleDateFormat pattern, so time.yyyyMMdd
 * lays out today's date that way. A pattern SimpleDateFormat rejects falls back to yyyy-MM-dd
 * HH:mm:ss, so a value is always returned.
 */
package com.renreria.impl.other.util.token.impl;

import com.renreria.impl.other.util.token.ITokenParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class TimeTokenParser implements ITokenParser<Object> {
	public final static SimpleDateFormat yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	@Override
	public String parse(Map<String, Object> params, String prefix, String argument, String suffix, String defaultvalue, Object context, Object arg){
		String value = null;
		try {
			value = new SimpleDateFormat(suffix).format(new Date());
		} catch (Exception e) {
			value = yyyy_MM_dd_HH_mm_ss.format(new Date());
		}
		return value;
	}
	
}
