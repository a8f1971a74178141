/*
 * Records gathering operations. database reads user details from the request's "userSession"
 * session attribute, or from an empty UserSession when there is no request. It builds a parameter
 * array for an insert into MT_LOG_GATHER_OPT and places it on the "LOG" execution queue. Other
 * argument types go to the inherited info method, and updateLog does nothing.
 */
package com.renreria.framework.pub.log.impl;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cmd.CommandQueue;
import com.renreria.framework.pub.cmd.Log.LogHandler;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

public class LogGather extends Log {

	public LogGather(Class clazz) {
		super(clazz);
	}

	@Override
	public void updateLog(Object session) {
		
	}

	@Override
	public void database(Object logInfo) {	
		if (logInfo instanceof LogInfo) {
			LogInfo logObj = (LogInfo) logInfo;
			UserSession userSession = new UserSession();
			// Without a request, every user column is taken from the empty default session.
			if(logObj.getRequest()!=null){
				userSession = (UserSession) logObj.getRequest().getSession().getAttribute("userSession");
			}
			String sql = " INSERT INTO MT_LOG_GATHER_OPT(LOGID,SESSIONID,LOGTYPE,LOGTIME,LOGCONTENT,OPTFUN,OPTSQL,OPTDATA,USERID,USERNAME,USERLOGINID,USERIP,USERUNITID,USERUNITNAME,USERDEPTID,USERDEPTNAME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// Sixteen values in the insert's column order; unlike the user-operation log, this
			// table has no FOREIGNID column.
			Object[] params = new Object[] { 
							StringUtil.getUUID(), 
							StringUtil.showNull(userSession.getUserSessionId()), 
							StringUtil.showNull(logObj.getLogType()), 
							DateUtils.getNowTimestamp(), 
							StringUtil.showNull(logObj.getLogInfo()), 
							StringUtil.showNull(logObj.getOptFun()),
							StringUtil.showNull(logObj.getOptSql()),
							StringUtil.showNull(logObj.getOptData()),
							StringUtil.showNull(userSession.getUserId()),
							StringUtil.showNull(userSession.getUserName()),
							StringUtil.showNull(userSession.getUserLoginId()),
							StringUtil.showNull(userSession.getUserIp()),
							StringUtil.showNull(userSession.getUserOrganId()),
							StringUtil.showNull(userSession.getUserOrganName()),
							StringUtil.showNull(userSession.getUserDepartmentId()),
							StringUtil.showNull(userSession.getUserDepartmentName())
			    };	
			LogHandler logHandler = new LogHandler();
			logHandler.setParams(params);
			logHandler.setLogSql(sql);
			CommandQueue.getExecQueue("LOG").addQueue(logHandler);
		} else {
			// Objects that are not a LogInfo go through the parent's info method instead of the
			// database.
			super.info(logInfo);
		}
	}

}
