/*
 * Turns one parsed prefix(argument).suffix token into its replacement text, given the caller's
 * parameters.
 */
package com.renreria.impl.other.util.token;

import java.util.Map;

public interface ITokenParser<C> {
	
    String parse(Map<String, Object> params, String prefix, String argument, String suffix, String defaultvalue, C context, Object arg);
	
}
