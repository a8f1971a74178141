/*
 * Abstract logging front end over a log4j Logger, with subclasses supplying database and
 * updateLog. The single-argument level methods print a LogInfo through its printLogInfo text and
 * print any other value with String.valueOf. The request overloads read the user name from the
 * "userSession" session attribute. They and the userName overloads prefix the message as
 * [user][function], so user u1 and function save with message done give "[u1][save]done".
 */
package com.renreria.framework.pub.log;

import com.renreria.framework.listener.UserSession;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 日志输出控制类
 */
public abstract class Log {
	
    /**
     * Only the Log(Class) constructor assigns this, so a subclass built through the no-argument
     * constructor must set it before any logging call, or the call fails with a
     * NullPointerException.
     */
    protected Logger log=null;
    
    protected Log(){
        
    }
	public Log(Class clazz){
	    log=Logger.getLogger(clazz);
	}
	
	/**
	 * @param logInfo
	 */
	public void debug(Object logInfo){
	    LogInfo logObj=null;
	    // Any other value, including null, goes through String.valueOf, so null prints as "null"
	    // instead of throwing.
	    if(logInfo instanceof LogInfo){
	        logObj=(LogInfo)logInfo;
	        log.debug(logObj.printLogInfo());
	    }else{
	        log.debug(String.valueOf(logInfo));
	    }
	}

	/**
	 * @param logInfo
	 */
	public void info(Object logInfo){
	    LogInfo logObj=null;
	    if(logInfo instanceof LogInfo){
	        logObj=(LogInfo)logInfo;
	        log.info(logObj.printLogInfo());
	    }else{
	        log.info(String.valueOf(logInfo));
	    }
	}
	
	/**
	 * @param logInfo
	 * @param func
	 * @param request
	 */
	public void info(Object logInfo,String func,HttpServletRequest request){
		// The session must hold a UserSession under "userSession"; without it getUserName throws a
		// NullPointerException, whereas LogInfo.printLogInfo falls back to an empty user.
		UserSession userSession=(UserSession) request.getSession().getAttribute("userSession");
		String userName=userSession.getUserName();
		// logInfo is joined with plain string concatenation, so a LogInfo passed here prints its
		// toString, not printLogInfo.
		log.info("["+userName+"]"+"["+func+"]"+logInfo);
	}
	
	/**
	 * @param logInfo
	 * @param optFunc
	 * @param request
	 * @param optSql
	 */
	public void info(Object logInfo,String optFunc,HttpServletRequest request,String optSql){
		UserSession userSession=(UserSession) request.getSession().getAttribute("userSession");
		String userName=userSession.getUserName();
		log.info("["+userName+"]["+optFunc+"]["+logInfo+"]["+optSql+"]");
	}
	
	/**
	 * @param logInfo
	 * @param func
	 * @param userName
	 */
	public void info(Object logInfo,String func,String userName){
		log.info("["+userName+"]"+"["+func+"]"+logInfo);
	}
	
	/**
	 * @param logInfo
	 * @param optFunc
	 * @param userName
	 * @param optSql
	 */
	public void info(Object logInfo,String optFunc,String userName,String optSql){
		log.info("["+userName+"]["+optFunc+"]["+logInfo+"]["+optSql+"]");
	}
	
	/**
	 * @param logInfo
	 */
	public void warn(Object logInfo){
	    LogInfo logObj=null;
	    if(logInfo instanceof LogInfo){
	        logObj=(LogInfo)logInfo;
	        log.warn(logObj.printLogInfo());
	    }else{
	        log.warn(String.valueOf(logInfo));
	    }
	}

	/**
	 * @param logInfo
	 * @param e
	 */
	public void error(Object logInfo,Throwable e){
	    LogInfo logObj=null;
	    if(logInfo instanceof LogInfo){
	        logObj=(LogInfo)logInfo;
	        // The Throwable is handed to log4j so that its stack trace is written after the
	        // message.
	        log.error(logObj.printLogInfo(),e);
	    }else{
	        log.error(String.valueOf(logInfo),e);
	    }
	}
	
	/**
	 * @param logInfo
	 * @param e
	 * @param func
	 * @param request
	 */
	public void error(Object logInfo,Throwable e,String func,HttpServletRequest request){
		UserSession userSession=(UserSession) request.getSession().getAttribute("userSession");
		String userName=userSession.getUserName();
		log.error("["+userName+"]"+"["+func+"]"+logInfo,e);
	}
	
	/**
	 * @param logInfo
	 * @param e
	 * @param func
	 * @param userName
	 */
	public void error(Object logInfo,Throwable e,String func,String userName){
		log.error("["+userName+"]"+"["+func+"]"+logInfo,e);
	}
	
    /**
     * @param logInfo
     */
    public abstract void database(Object logInfo);
    
    /**
     * @param logInfo
     */
    public abstract void updateLog(Object logInfo);
}
