/*
 * Logs scheduler job events: database copies job, trigger, content and fire-time fields from a
 * LogQtzInfo into an insert into MT_LOG_QUARTZ_OPT and queues it on the "LOG" execution queue.
 * Other objects go to the inherited info method, and updateLog does nothing.
 */
package com.renreria.framework.pub.log.impl;

import com.renreria.framework.pub.cmd.CommandQueue;
import com.renreria.framework.pub.cmd.Log.LogHandler;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogQtzInfo;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

public class LogQuartz extends Log {
	
	public LogQuartz(Class clazz) {
		super(clazz);
	}

	@Override
	public void updateLog(Object session) {
		
	}

	@Override
	public void database(Object logQtzInfo) {
		if (logQtzInfo instanceof LogQtzInfo) {
			LogQtzInfo logObj = (LogQtzInfo) logQtzInfo;
			String sql = " INSERT INTO MT_LOG_QUARTZ_OPT(LOGID,LOGTYPE,JOBNAME,JOBGROUP,TRIGGERNAME,TRIGGERGROUP,LOGCONTENT,JOBDATAMAP,LOGTIME,PREFIRETIME,NEXTFIRETIME) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
			// Eleven values in column order; LOGTIME is when the log is written, while the
			// previous and next fire times come from the job's own dates, converted to timestamps.
			Object[] params = new Object[] { 
						StringUtil.getUUID(),
						StringUtil.showNull(logObj.getLogType()), 
						StringUtil.showNull(logObj.getJobName()), 
						StringUtil.showNull(logObj.getJobGroup()),
						StringUtil.showNull(logObj.getTriggerName()),
						StringUtil.showNull(logObj.getTriggerGroup()),
						StringUtil.showNull(logObj.getLogContent()), 
						StringUtil.showNull(logObj.getJobDataMap()),
						DateUtils.getNowTimestamp(), 
						DateUtils.convertDateToTimestamp(logObj.getPreFireTime()),
						DateUtils.convertDateToTimestamp(logObj.getNextFireTime())
				   };
			
			LogHandler logHandler = new LogHandler();
			logHandler.setParams(params);
			logHandler.setLogSql(sql);
			CommandQueue.getExecQueue("LOG").addQueue(logHandler);
		} else {
			super.info(logQtzInfo);
		}
	}

}
