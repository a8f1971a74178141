/*
 * Turns a LogInfo record into queued database inserts. database builds one parameter array for
 * MT_LOG_USER_OPT and, when there is a user and SQL, a second one for operate_log. Each array goes
 * into a handler on the "LOG" execution queue instead of being run here. User fields come from the
 * "userSession" attribute of the request's HTTP session, or from a fresh UserSession when no
 * request is attached. Any argument that is not a LogInfo goes to the inherited info method, and
 * updateLog does nothing.
 */
package com.renreria.framework.pub.log.impl;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cmd.CommandQueue;
import com.renreria.framework.pub.cmd.ExecQueue;
import com.renreria.framework.pub.cmd.Log.LogHandler;
import com.renreria.framework.pub.cmd.Log.LogPushHandler;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

public class LogCommon extends Log {

	public LogCommon(Class clazz) {
		super(clazz);
	}

	@Override
	public void updateLog(Object session) {
	}

	@Override
	public void database(Object logInfo) {
		if (logInfo instanceof LogInfo) {
			ExecQueue execQueue = CommandQueue.getExecQueue("LOG");
			// When no "LOG" queue is registered, nothing is written and a message saying the log
			// thread has not started is printed.
			if (execQueue!=null) {
				LogInfo logObj = (LogInfo) logInfo;				
				String strBeanCmp = logObj.getBeanCompareInfo();
				// A non-empty bean comparison string replaces the log text, so both LOGCONTENT and
				// the operation-type check below see it.
				if (strBeanCmp!=null && !strBeanCmp.equals("")) {
					logObj.setLogInfo(strBeanCmp);
				}
				
				// This empty default lets records without a request still fill every user column.
				UserSession userSession = new UserSession();
				if(logObj.getRequest() != null){
					//无request时使用空的用户会话
					userSession = (UserSession) logObj.getRequest().getSession()
								.getAttribute("userSession");
				}

				String sql = " INSERT INTO MT_LOG_USER_OPT(LOGID,SESSIONID,FOREIGNID,LOGTYPE,LOGTIME,LOGCONTENT,OPTFUN,OPTSQL,OPTDATA,USERID,USERNAME,USERLOGINID,USERIP,USERUNITID,USERUNITNAME,USERDEPTID,USERDEPTNAME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// The 17 values follow the insert's column order; a fresh UUID keys each row, and
				// LOGTIME is the moment of logging.
				Object[] params = new Object[] { StringUtil.getUUID(),
						StringUtil.showNull(userSession.getUserSessionId()),
						StringUtil.showNull(logObj.getForeignid()),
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
						StringUtil.showNull(userSession.getUserDepartmentName()) };
				LogHandler logHandler = new LogHandler();
				logHandler.setParams(params);
				logHandler.setLogSql(sql);
				execQueue.addQueue(logHandler);
				
				//推送操作日志到operate_log表
				String sqlPush = "INSERT INTO operate_log (Reg_ID,User_ID,Organization,Organization_ID,User_Name,Terminal_ID,Operate_Time,Operate_Type,Operate_Result,Error_Code,Operate_Name,Operate_Condition,Operate_Number,Operate_Table,Operate_Key)"
						+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				String sourceSign=StringUtil.showNull(UTILSysProperty.getProp("SOURCESIGN"));
				
				//根据日志内容判断操作类型：增2、删4、改3，其他10
				int operateType = 10;
				String logcontent =  StringUtil.showNull(logObj.getLogInfo());
				// The checks run in order, so "修改并删除" gives 4, because 删 is tested before 改; text
				// with none of these characters keeps 10.
				if(logcontent.contains("增")){
					operateType=2;
				}else if(logcontent.contains("删")){
					operateType=4;
				}else if(logcontent.contains("改") || logcontent.contains("更")){
					operateType=3;
				}
				//终端标识：python来源用sessionID，否则用IP
				String OptFun = StringUtil.showNull(logObj.getOptFun());
				String userIP = "";
				if(OptFun.contains("python")){
					userIP = StringUtil.showNull(userSession.getUserSessionId());
				}else{
					userIP = StringUtil.showNull(userSession.getUserIp());
				}
				// The fifteen values match the operate_log columns: the source sign from the
				// SOURCESIGN system property, the time as a yyyyMMddHHmmss string, the result
				// fixed at "1", the operation number 1, an empty error code and table, the
				// condition set to the SQL and the key set to the foreign id.
				Object[] paramPushs = new Object[] {  sourceSign,
						StringUtil.showNull(userSession.getUserId()),
						StringUtil.showNull(userSession.getUserOrganName()),
						StringUtil.showNull(userSession.getUserOrganId()),
						StringUtil.showNull(userSession.getUserName()),
						userIP,
						DateUtils.getCurrentDateTime("yyyyMMddHHmmss"),
						operateType,
						StringUtil.showNull("1"),
						StringUtil.showNull(""),
						StringUtil.showNull(logObj.getOptFun()),
						StringUtil.showNull(logObj.getOptSql()),
						StringUtil.showNull(1),
						StringUtil.showNull(""),
						StringUtil.showNull(logObj.getForeignid())
				};
				
				// The push is queued only when the session has a non-empty user id and the log
				// carries SQL; the MT_LOG_USER_OPT row above is queued either way.
				if(userSession.getUserId()!=null && !userSession.getUserId().equals("") && logObj.getOptSql()!=null && !logObj.getOptSql().equals("")){
					LogPushHandler logPushHandler = new LogPushHandler();
					logPushHandler.setParams(paramPushs);
					logPushHandler.setLogSql(sqlPush);
					CommandQueue.getExecQueue("LOG").addQueue(logPushHandler);
				}
				
				
			} else {
				System.out.println("日志线程没有启动！");
			}
		} else {
			// Objects that are not a LogInfo skip the database and go through the parent's info
			// method.
			super.info(logInfo);
		}
	}
}
