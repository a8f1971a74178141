/*
 * Resolves user.<field> tokens by reading the named field of the UserSession object kept under the
 * session attribute userSession. The field table is built once by reflection.
 */
package com.renreria.impl.other.util.token.impl;

import com.renreria.framework.listener.UserSession;
import com.renreria.impl.other.util.token.ITokenParser;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserSessionTokenParser implements ITokenParser<HttpServletRequest> {
	
	/**
	 * Holds only fields declared on UserSession itself, not inherited ones, each made accessible
	 * and keyed by its name.
	 */
	public static Map<String, Field> userSessionFields = new HashMap<String, Field>();
	
	static {
		try {
			String fieldname;
			Field[] fields = UserSession.class.getDeclaredFields();
			for(int i = 0; i < fields.length; i++) {
				fieldname = fields[i].getName();
				fields[i].setAccessible(true);
				userSessionFields.put(fieldname, fields[i]);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String parse(Map<String, Object> params, String prefix, String argument, String suffix, String defaultvalue, HttpServletRequest request, Object arg){
		Object valueobj = null;
		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
		Field field = UserSessionTokenParser.userSessionFields.get(suffix);
		// A suffix that names no field gives the default. An exception while reading the field is
		// printed, and a null value also gives the default.
		if(field != null){
			try {
				valueobj = field.get(userSession);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return valueobj == null ? defaultvalue : valueobj.toString();
		}
		return defaultvalue;
	}

}
