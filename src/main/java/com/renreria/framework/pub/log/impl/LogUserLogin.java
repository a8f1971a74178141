/*
 * Maintains the login table MT_LOG_USER_LOGIN. database queues a row when a user logs in and also
 * pushes a login entry to operate_log. updateLog later stamps the last access and logout times
 * onto the row with the same session id and user id. Both build parameter arrays and hand handlers
 * to the "LOG" execution queue instead of running SQL here. User fields come from the request's
 * "userSession" attribute, or from an empty UserSession when no request is attached, and
 * non-LogInfo arguments go to the inherited info method.
 */
package com.renreria.framework.pub.log.impl;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cmd.CommandQueue;
import com.renreria.framework.pub.cmd.Log.LogHandler;
import com.renreria.framework.pub.cmd.Log.LogPushHandler;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

import java.sql.Timestamp;

public class LogUserLogin extends Log {

	public LogUserLogin(Class clazz) {
		super(clazz);
	}

	@Override
	public void updateLog(Object session) {
		String sql = "UPDATE MT_LOG_USER_LOGIN T SET T.LASTOPTTIME=?,T.LOGOUTTIME=? WHERE T.SESSIONID=? AND T.USERID=? ";
		// The argument must be a UserSession; any other type fails this cast.
		UserSession userSession = (UserSession) session;
		Long lastAccessedTime = userSession.getLastAccessedTime();
		// The null test comes first, so a null value is never unboxed by the comparison; a missing
		// or non-positive time such as 0 is replaced by the current time in milliseconds.
		if(lastAccessedTime==null||lastAccessedTime<=0){
			lastAccessedTime = DateUtils.getTimeInMillis();
		}
		// LOGOUTTIME is always the time of this call, and the row is matched by session id and
		// user id, which are passed without showNull.
		Object[] params = new Object[]{		
				new Timestamp(lastAccessedTime),
				DateUtils.getNowTimestamp(),
				userSession.getUserSessionId(),
				userSession.getUserId()
		};
		LogHandler logHandler = new LogHandler();
		logHandler.setParams(params);
		logHandler.setLogSql(sql);
		CommandQueue.getExecQueue("LOG").addQueue(logHandler);
	}

	@Override
	public void database(Object logInfo) {	
		if (logInfo instanceof LogInfo) {
			LogInfo logObj = (LogInfo) logInfo;
			UserSession userSession = new UserSession();
			if(logObj.getRequest()!=null){
				userSession = (UserSession) logObj.getRequest().getSession().getAttribute("userSession");
			}
			String sql = " INSERT INTO MT_LOG_USER_LOGIN(LOGID,SESSIONID,USERID,USERNAME,USERLOGINID,USERIP,USERUNITID,USERUNITNAME,USERDEPTID,USERDEPTNAME,LOGINTIME,LOGINTYPE) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
			// LOGINTYPE takes the log type as given, not through showNull like the other columns.
			Object[] params = new Object[] { 
							StringUtil.getUUID(), 
							StringUtil.showNull(userSession.getUserSessionId()), 
							StringUtil.showNull(userSession.getUserId()),
							StringUtil.showNull(userSession.getUserName()),
							StringUtil.showNull(userSession.getUserLoginId()),
							StringUtil.showNull(userSession.getUserIp()),
							StringUtil.showNull(userSession.getUserOrganId()),
							StringUtil.showNull(userSession.getUserOrganName()),
							StringUtil.showNull(userSession.getUserDepartmentId()),
							StringUtil.showNull(userSession.getUserDepartmentName()),
							DateUtils.getNowTimestamp(),
							logObj.getLogType()}; 	
			LogHandler logHandler = new LogHandler();
			logHandler.setParams(params);
			logHandler.setLogSql(sql);
			CommandQueue.getExecQueue("LOG").addQueue(logHandler);	
			
			//推送登录日志到operate_log表
			String sqlPush = "INSERT INTO operate_log (Reg_ID,User_ID,Organization,Organization_ID,User_Name,Terminal_ID,Operate_Time,Operate_Type,Operate_Result,Error_Code,Operate_Name,Operate_Condition,Operate_Number,Operate_Table,Operate_Key)"
							+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			String sourceSign=StringUtil.showNull(UTILSysProperty.getProp("SOURCESIGN"));
			String loginType = StringUtil.showNull(logObj.getLogType());
			
			//终端标识：APP登录用sessionID，否则用IP
			String userIP = "";
			// A log type containing "APP登录" puts the session id in Terminal_ID; any other type,
			// including an empty one, uses the client IP.
			if(loginType.contains("APP登录")){
				userIP = StringUtil.showNull(userSession.getUserSessionId());
			}else{
				userIP = StringUtil.showNull(userSession.getUserIp());
			}
			
			// Operate_Type is fixed at 0 for logins, and the condition and key are empty; unlike
			// the operation log, this push is queued for every LogInfo, with or without a user id.
			Object[] paramPushs = new Object[] {  sourceSign,
					StringUtil.showNull(userSession.getUserId()),
					StringUtil.showNull(userSession.getUserOrganName()),
					StringUtil.showNull(userSession.getUserOrganId()),
					StringUtil.showNull(userSession.getUserName()),
					userIP,
					DateUtils.getCurrentDateTime("yyyyMMddHHmmss"),
					0,
					StringUtil.showNull("1"),
					StringUtil.showNull(""),
					StringUtil.showNull(logObj.getOptFun()),
					StringUtil.showNull(""),
					StringUtil.showNull(1),
					StringUtil.showNull(""),
					StringUtil.showNull("")
			};
			
			LogPushHandler logPushHandler = new LogPushHandler();
			logPushHandler.setParams(paramPushs);
			logPushHandler.setLogSql(sqlPush);
			CommandQueue.getExecQueue("LOG").addQueue(logPushHandler);
			
		} else {
			super.info(logInfo);
		}
	}
}
