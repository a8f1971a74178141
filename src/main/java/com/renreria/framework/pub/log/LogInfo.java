/*
 * Holds one log record: the request, type, message, operation, SQL, affected data, foreign key, an
 * old/new compare pair and extra string entries. printLogInfo turns the user, type, operation and
 * message into one bracketed line, which Log's level methods write out. getBeanCompareInfo hands
 * the old bean to the new bean's own compare when the new bean extends BeanCmpTemple. The type is
 * usually stamped by the setLogInfo of LogTemple or LogGatherTemple.
 */
package com.renreria.framework.pub.log;

import com.renreria.framework.listener.UserSession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 日志信息
 */
public class LogInfo {
	
	/**
	 * 控制层信息
	 */
	private HttpServletRequest request;
	
	/**
	 * 日志类型
	 */
	private String logType;
	
	/**
	 * 日志信息
	 */
	private Object logInfo;
	
	/**
	 * 执行方法
	 */
	private String optFun;
	
	/**
	 * 执行的SQL语句
	 */
	private String optSql;
	
	/**
	 * 获得SQL语句执行后的影响数据
	 */
	private String optData;
	
	/**
	 * 外键，用于关联，不是主键
	 */
	private String foreignid;
	
	/**
	 * 信息比较对象,用于收集对象比较信息
	 */
	private CompareBean compareBean;
	
	/**
	 *  附加信息
	 */
	private Map<String,String> map=new HashMap<String,String>();
	
    /**
     * @param request
     */
    public LogInfo(HttpServletRequest request) {
        super();
        // The request may be null; printLogInfo then leaves the user slot empty.
        this.request = request;
    }

	public LogInfo(HttpServletRequest request,String logType,Object logInfo,String optFun,String optSql,String optData) {
		super();
		this.request=request;
		this.logType=logType;
		this.logInfo=logInfo;
		this.optFun=optFun;
		this.optSql=optSql;
		this.optData=optData;
	}

	/**
	 * @return Object
	 */
	public Object getLogInfo() {
		return logInfo;
	}

	/**
	 * @param logInfo
	 */
	public void setLogInfo(Object logInfo) {
		this.logInfo = logInfo;
	}

	/**
	 * @return String
	 */
	public String getLogType() {
		return logType;
	}

	/**
	 * @param logType
	 */
	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * @return String
	 */
	public String getOptFun() {
		return optFun;
	}

	/**
	 * @param optFun
	 */
	public void setOptFun(String optFun) {
		this.optFun = optFun;
	}

	/**
	 * @return String
	 */
	public String getOptSql() {
		return optSql;
	}

	/**
	 * @param optSql
	 */
	public void setOptSql(String optSql) {
		this.optSql = optSql;
	}

	/**
	 * @return String
	 */
	public String getOptData() {
		return optData;
	}

	/**
	 * @param optData
	 */
	public void setOptData(String optData) {
		this.optData = optData;
	}

	/**
	 * @return HttpServletRequest
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @param request
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	
	/**
	 * @return Map
	 */
	public Map<String,String> getMap() {
		// Returns the live map, never null, so callers add extra entries by putting into it
		// directly.
		return map;
	}
	
	
	/**
	 * @return String
	 */
	public String getForeignid() {
		return foreignid;
	}

	/**
	 * @param foreignid The foreignid to set.
	 */
	public void setForeignid(String foreignid) {
		this.foreignid = foreignid;
	}
	/**
	 * @return Returns the compareBean.
	 */
	public CompareBean getCompareBean() {
		return compareBean;
	}
	/**
	 * @param compareBean The compareBean to set.
	 */
	public void setCompareBean(CompareBean compareBean) {
		this.compareBean = compareBean;
	}

	/**
	 * 设置日志数据
	 */
	public void setLogData(Object logInfo,String optFunc,String optSql,String optData,String foreignid) {
		// Leaves request, logType and compareBean untouched, so those keep whatever was set
		// earlier.
		this.logInfo=logInfo;
		this.optFun=optFunc;
		this.optSql=optSql;
		this.optData=optData;
		this.foreignid=foreignid;
	}
	
	/**
	 * 生成日志输出文本
	 * @return String
	 */
	public String printLogInfo(){
	    StringBuffer printStr=new StringBuffer();
	    
	    // All three branches write the same type, operation and message fields. They differ only
	    // in the user slot, which stays empty when there is no request or no session user. With
	    // user u1, type a.B, operation save and message null, the result is
	    // "[u1][a.B][save][null]".
	    if(request!=null){
		    UserSession userSession=(UserSession)request.getSession().getAttribute("userSession");
		    
		    if(userSession!=null){
			    printStr.append("["+userSession.getUserName()+"]");
			    printStr.append("["+logType+"]");										//1.控制层反射
			    printStr.append("["+optFun+"]");										//4.操作方法
			    printStr.append("["+logInfo+"]");
		    }else{
			    printStr.append("["+""+"]");
			    printStr.append("["+logType+"]");										//1.控制层反射
			    printStr.append("["+optFun+"]");										//4.操作方法
			    printStr.append("["+logInfo+"]");
		    }
	    }else{
		    printStr.append("["+""+"]");
		    printStr.append("["+logType+"]");										//1.控制层反射
		    printStr.append("["+optFun+"]");										//4.操作方法
		    printStr.append("["+logInfo+"]");
	    }
		return printStr.toString();
	}
	
	
	 /**
	 * 获得比较结果
	 * @return String
	 */
	public String getBeanCompareInfo(){
	   // Stays "" when there is no compare pair, no new bean, or the new bean does not extend
	   // BeanCmpTemple. compare itself returns null when the old bean is null.
	   String result="";
	   try{
		   if(compareBean!=null&&compareBean.getNewBean()!=null){
			   
			   //判断是否继承了BeanCmpTemple类
			   boolean   isAssignable=BeanCmpTemple.class.isAssignableFrom(compareBean.getNewBean().getClass());
			   if(isAssignable){
				   // The new bean does the comparing, passing the old bean and itself to
				   // ClassUtil.getCompareValue.
				   BeanCmpTemple beanCmpImpl = (BeanCmpTemple)compareBean.getNewBean();
				   result = beanCmpImpl.compare(compareBean.getOldBean());  
			   }
		   }
		   
	   }catch(Exception e){
		   // Any failure is printed and swallowed, so callers get whatever result held before the
		   // exception, usually "".
		   e.printStackTrace();
	   }
	   
       return result;
	}
	
}
