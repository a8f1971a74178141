/*
 * Carries one scheduler log entry: the job and trigger names and groups, the message, the job data
 * as text and the previous and next fire times. It holds plain fields with getters and setters and
 * has no logic of its own.
 */
package com.renreria.framework.pub.log;

import java.util.Date;

/**
 * 调度日志信息，LogQuartz 写入 MT_LOG_QUARTZ_OPT
 */
public class LogQtzInfo {

	private String logType;
	private String jobName;
	private String jobGroup;
	private String triggerName;
	private String triggerGroup;
	private String logContent;
	/**
	 * The job data is kept as one string rather than a map, so its layout is set by whoever fills
	 * it in.
	 */
	private String jobDataMap;
	/**
	 * The Date fields are stored by reference; the setters and getters share the caller's Date
	 * objects, so changing one afterwards changes this entry.
	 */
	private Date preFireTime;
	private Date nextFireTime;

	public String getLogType() {
		return logType;
	}
	public void setLogType(String logType) {
		this.logType = logType;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public String getJobGroup() {
		return jobGroup;
	}
	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}
	public String getTriggerName() {
		return triggerName;
	}
	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}
	public String getTriggerGroup() {
		return triggerGroup;
	}
	public void setTriggerGroup(String triggerGroup) {
		this.triggerGroup = triggerGroup;
	}
	public String getLogContent() {
		return logContent;
	}
	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}
	public String getJobDataMap() {
		return jobDataMap;
	}
	public void setJobDataMap(String jobDataMap) {
		this.jobDataMap = jobDataMap;
	}
	public Date getPreFireTime() {
		return preFireTime;
	}
	public void setPreFireTime(Date preFireTime) {
		this.preFireTime = preFireTime;
	}
	public Date getNextFireTime() {
		return nextFireTime;
	}
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

}
