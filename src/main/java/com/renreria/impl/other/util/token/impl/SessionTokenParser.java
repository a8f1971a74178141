/*
 * Resolves session.<name> tokens from the HTTP session of the request passed as context. A plain
 * name returns that session attribute. A name.path suffix reads attribute name and gives path to
 * Reflector.brutalRecursiveGet.
 */
package com.renreria.impl.other.util.token.impl;

import com.renreria.impl.other.util.reflect.Reflector;
import com.renreria.impl.other.util.token.ITokenParser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionTokenParser implements ITokenParser<HttpServletRequest> {
	
	@Override
	public String parse(Map<String, Object> params, String prefix, String argument, String suffix, String defaultvalue, HttpServletRequest context, Object arg){
		Object valueobj = null;
		HttpSession session = context.getSession();
		Object object = null;
		int dotIndex = suffix.indexOf('.');
		// For example, session.userSession.userName reads attribute userSession and then path
		// userName. A missing attribute, or a reflection failure (which is printed), gives the
		// default.
		if (dotIndex > 0) {
			object = session.getAttribute(suffix.substring(0, dotIndex));
			try {
				valueobj = object == null ? defaultvalue : Reflector.brutalRecursiveGet(object, suffix.substring(dotIndex + 1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			valueobj = session.getAttribute(suffix);
		}
		return valueobj == null ? defaultvalue : valueobj.toString();
	}
	
}
