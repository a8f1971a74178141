/*
 * Base class whose subclasses log through LogCommon and start with a request-less LogInfo.
 * setLogInfo replaces that record and stamps the subclass name as its type.
 */
package com.renreria.framework.pub.log;

import com.renreria.framework.pub.log.impl.LogCommon;

/**
 * 日志模板
 */
public class LogTemple {

	//定义日志
	protected Log log=new LogCommon(this.getClass());	
	
	//定义日志对象
	protected LogInfo logInfo = new LogInfo(null);  

	 public void setLogInfo(LogInfo logInfo) {
		this.logInfo = logInfo;
		this.logInfo.setLogType(this.getClass().getName());
	  }	
}
