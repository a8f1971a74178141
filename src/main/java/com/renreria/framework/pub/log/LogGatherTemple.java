/*
 * Base class whose subclasses log through LogGather. setLogInfo stamps the given record with the
 * runtime subclass name as its type.
 */
package com.renreria.framework.pub.log;

import com.renreria.framework.pub.log.impl.LogGather;

/**
 * 日志收集
 */
public class LogGatherTemple {

	//定义日志
	protected Log log=new LogGather(this.getClass());	
	
	//定义日志对象
	protected LogInfo logInfo; 
	
	 public void setLogInfo(LogInfo logInfo) {
		this.logInfo = logInfo;
		this.logInfo.setLogType(this.getClass().getName());
	  }	
}
