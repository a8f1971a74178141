/*
 * Substitutes tokens in a template string with values from a parameter map or from parsers
 * registered by prefix. parameterize picks one of three token syntaxes, finds each match with a
 * regex and hands the inner expression to parse. parse either reads the map directly, reads a map
 * entry and passes the rest of a dotted path to Reflector, or splits prefix(argument).suffix and
 * delegates to the ITokenParser registered under the prefix. The shared instance i holds the user,
 * session, time and string parsers, while a Token built with new starts with none.
 */
package com.renreria.impl.other.util.token;

import com.renreria.impl.other.util.reflect.Reflector;
import com.renreria.impl.other.util.token.impl.SessionTokenParser;
import com.renreria.impl.other.util.token.impl.StringTokenParser;
import com.renreria.impl.other.util.token.impl.TimeTokenParser;
import com.renreria.impl.other.util.token.impl.UserSessionTokenParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Token {
	
	/*	${name}
	 *  ${.base.attr.subattr}
	 *  $(user.userName)
	 *  $(session.userSession.userName)
	 *  $(time.yyyyMMdd)
	 */
	public final static Token i = new Token();

	/**
	 * Selectors for parameterize, each naming one of the three patterns below; any other value is
	 * rejected with IllegalArgumentException.
	 */
	public final static int DOLLAR = 1;
	public final static int DOLLAR_C = 2;
	public final static int DOUBLE_BRACE = 3;
	public final static int Q_DOLLAR_C = 1 << 12;
	
	/**
	 * Group 1 of each pattern is the expression between the delimiters and may not contain the
	 * pattern's opening character ('{' or '('), so $(x.y) yields x.y.
	 */
	public final static Pattern dollar_regex = Pattern.compile("\\$\\{([^\\{]+)\\}");
	public final static Pattern dollar_c_regex = Pattern.compile("\\$\\(([^\\(]+)\\)");
	public final static Pattern double_brace_regex = Pattern.compile("\\{\\{([^\\{]+)\\}\\}");
	
	static {
		// The static block runs after i has been constructed, so its instance map already exists;
		// these keys are the prefixes that parse matches.
		i.tokenParsers.put("user", new UserSessionTokenParser());
		i.tokenParsers.put("session", new SessionTokenParser());
		i.tokenParsers.put("time", new TimeTokenParser());
		i.tokenParsers.put("string", new StringTokenParser());
	}
	
	/**
	 * Builds the output with appendReplacement and appendTail, so text between matches is copied
	 * unchanged. For example, "a${n}b" with n=5 gives "a5b". parse returns null only when nothing
	 * resolves and defaultvalue is null; the match is then skipped, and the next replacement or
	 * appendTail copies the token text as written.
	 */
	public <C> String parameterize(int type, String template, Map map, String defaultvalue, C context, Object arg) throws Exception {
		StringBuffer result = new StringBuffer();
		Matcher matcher = null;
		switch(type) {
			case DOLLAR:
				matcher = dollar_regex.matcher(template);
				break;
			case DOLLAR_C:
				matcher = dollar_c_regex.matcher(template);
				break;
			case DOUBLE_BRACE:
				matcher = double_brace_regex.matcher(template);
				break;
			default:
				throw new IllegalArgumentException("regex token not support " + type);
		}
		String strvalue = null;
		while (matcher.find()) {
			strvalue = parse(matcher.group(1), map, defaultvalue, context, arg);
			if(strvalue != null) {
				// appendReplacement reads '$' as a group reference and '\' as an escape, so 123$qq123
				// or C:\dir is quoted to come out as written.
				if(strvalue.indexOf('$') >= 0 || strvalue.indexOf('\\') >= 0) //some string is like '123$qq123'
					strvalue = Matcher.quoteReplacement(strvalue);
				matcher.appendReplacement(result, strvalue);
			}
			
		}
		matcher.appendTail(result);
		return result.toString();
	}
	
	/**
	 * dollar, dollarc and brace are wrappers over parameterize for ${...}, $(...) and {{...}};
	 * they rethrow any failure wrapped in a RuntimeException.
	 */
	public <C> String dollar(String template, Map map, String defaultvalue, C context, Object arg) {//${}
		try {
			return parameterize(DOLLAR, template, map, defaultvalue, context, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public <C> String dollarc(String template, Map map, String defaultvalue, C context, Object arg) {//$()
		try {
			return parameterize(DOLLAR_C, template, map, defaultvalue, context, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	
	public <C> String brace(String template, Map map, String defaultvalue, C context, Object arg) throws Exception {// {{}}
		try {
			return parameterize(DOUBLE_BRACE, template, map, defaultvalue, context, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * There are three shapes. With no dot, as in name, the expression is a plain map key. With a
	 * leading dot, as in .base.a.b, it reads key base and gives path a.b to
	 * Reflector.brutalRecursiveGet. Otherwise, as in string(q).name, it is split into prefix
	 * string, argument q and suffix name for that prefix's parser. An unknown prefix, a missing
	 * key or a null result yields defaultvalue.
	 */
	public <C> String parse(String expression, Map map, String defaultvalue, C context, Object arg) throws Exception {
		Object valueobj = null;
		int dotIndex = expression.indexOf('.');
		if (dotIndex< 0) {//only one item
			valueobj = map.get(expression);
		} else {
			if(dotIndex > 0){//not start with dot, such as prefix(argument).sub
				String prefix = expression.substring(0, dotIndex);
				String argument = "";
				int bracketStart = prefix.indexOf('(');
				// The first dot ends the prefix, so the argument must not contain a dot. An
				// argument is taken only when '(' comes after index 0, so "(x).y" keeps prefix
				// "(x)" with no argument.
				if(bracketStart > 0){
					int bracketEnd = prefix.lastIndexOf(')');
					argument = prefix.substring(bracketStart + 1, bracketEnd);
					prefix = prefix.substring(0, bracketStart);
				}
				String suffix = expression.substring(dotIndex + 1);
				ITokenParser parser = tokenParsers.get(prefix);
				if(parser != null)
					valueobj = parser.parse(map, prefix, argument, suffix, defaultvalue, context, arg);
			} else {//start with dot, such as .base.subitem.x, it cares nothing about expressions
				int nextDotIndex = expression.indexOf('.', 1);
				if(nextDotIndex > 0){
					valueobj = map.get(expression.subSequence(1, nextDotIndex));
					valueobj = Reflector.brutalRecursiveGet(valueobj, expression.substring(nextDotIndex + 1));
				} else {
					// A lone leading-dot segment such as .base is looked up with its dot, as the
					// key ".base".
					valueobj = map.get(expression);
				}
			}
		}
		return valueobj == null ? defaultvalue : valueobj.toString();
	}
	
	/**
	 * Keyed by the text before '(' or the first dot; the methods below synchronize their writes on
	 * this map.
	 */
	protected Map<String, ITokenParser> tokenParsers = new HashMap<String, ITokenParser>();
	
	/**
	 * Replaces the parser under key and returns the one it held before, or null.
	 */
	public ITokenParser registerTokenParser(String key, ITokenParser parser) {
		ITokenParser oldparser = tokenParsers.get(key);
		synchronized (tokenParsers) {
			tokenParsers.put(key, parser);
		}
		return oldparser;
	}
	
	/**
	 * Removes the parser under key and returns the one it held, or null.
	 */
	public ITokenParser removeTokenParser(String key) {
		ITokenParser oldparser = tokenParsers.get(key);
		synchronized (tokenParsers) {
			tokenParsers.remove(key);
		}
		return oldparser;
	}
	
}
