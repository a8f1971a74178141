package com.renreria.impl.other.util.token.impl;

import com.renreria.impl.other.util.reflect.Reflector;
import com.renreria.impl.other.util.token.ITokenParser;

import java.util.Map;

public class StringTokenParser implements ITokenParser<Object> {

	@Override
	public String parse(Map<String, Object> params, String prefix, String argument, String suffix, String defaultvalue, Object context, Object arg){
		Object valueobj = params.get(suffix);
		if(suffix.charAt(0) == '.' && suffix.indexOf('.', 1) > 0) {
			// ".base.a.b" reads key "base", then path "a.b" by reflection, as Token does.
			int dotIndex = suffix.indexOf('.', 1);
			Object subobj = params.get(suffix.subSequence(1, dotIndex));
			if(subobj == null)
				return null;
			try {
				valueobj = Reflector.brutalRecursiveGet(subobj, suffix.substring(dotIndex + 1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// a missing value gives null, so the caller uses its default
		if(valueobj == null)
			return null;
		String value = valueobj.toString();
		// values placed inside quoted literals get their own quotes doubled
		if(argument.indexOf('q') >= 0 || argument.indexOf('i') >= 0)
			value = value.replace("'", "''");
		// l runs after the quote doubling and before q, so argument "lq" turns a'b into '%a''b%'.
		if(argument.indexOf('l') >= 0)
			value =  "%".concat(value).concat("%");
		if(argument.indexOf('q') >= 0)
			value =  "'".concat(value).concat("'");
		// Together with q, a,b becomes 'a','b'.
		if(argument.indexOf('i') >= 0)
			value = value.replaceAll(",", "\\',\\'");
		return value;
	}
	
}
