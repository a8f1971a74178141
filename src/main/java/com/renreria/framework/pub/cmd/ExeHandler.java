/*
 * Abstract task whose execute reads named values from the public PARAMS map.
 */
package com.renreria.framework.pub.cmd;

import java.util.HashMap;
import java.util.Map;

public abstract class ExeHandler {
	public Map<String, Object> PARAMS = new HashMap<String, Object>();

	public abstract void execute();

}
