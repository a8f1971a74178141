/*
 * Abstract unit of work placed on an ExecQueue. It carries an optional ExeHandler, a log SQL
 * string and a parameter array, which execute implementations can read through the getters.
 */
package com.renreria.framework.pub.cmd;

public abstract class Handler {
	ExeHandler exeHandler;
	private String logSql;
	private Object[] params;

	public ExeHandler getExeHandler() {
		return exeHandler;
	}

	public void setExeHandler(ExeHandler exeHandler) {
		this.exeHandler = exeHandler;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public String getLogSql() {
		return logSql;
	}

	public void setLogSql(String logSql) {
		this.logSql = logSql;
	}

	public abstract void execute();  
	
}
