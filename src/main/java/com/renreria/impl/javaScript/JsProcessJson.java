/*
 * Builds one JSON row for a workflow form by running a JavaScript file named by the autoid request
 * attribute and executing every SQL string the script returns. Besides the request parameters and
 * session, the script gets a processParam map holding the process identifiers from the request.
 * Each value the script puts in resultMap is run as a single-row query, and all columns are merged
 * into one map. That map is serialized as a one-element JSON array. When the script writes
 * nothing, the inherited AutoHitSelect behaviour answers the request.
 */
package com.renreria.impl.javaScript;

import com.renreria.framework.data.autoHitSelect.AutoHitSelect;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.script.ScriptService;
import com.renreria.util.common.Path;
import com.renreria.util.date.DateUtils;
import com.renreria.util.db.DbUtil;
import com.renreria.util.file.FileUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

/**
 * Javascript 脚本获得数据方法（用于流程）
 * @function 使用Javascript 脚本获得数据方法，
 * 其中autoid必须作为request属性传入
 */
public class JsProcessJson extends AutoHitSelect {
	
	private Log log = new LogCommon(JsProcessJson.class);

	public JsProcessJson() {
	}

	/**
	 * Returns "" when no script file exists or when any step inside the try block throws. Any
	 * exception is logged.
	 */
	public String getJsonData(HttpServletRequest request,
			HttpServletResponse response) {
		Connection conn=null;
		String foreignId= StringUtil.showNull(request.getParameter("foreignId")); 
		String pId= StringUtil.showNull(request.getParameter("pId")); 
		String pKey= StringUtil.showNull(request.getParameter("pKey")); 
		String view= StringUtil.showNull(request.getParameter("view")); 
		String formId= StringUtil.showNull(request.getParameter("formId")); 
		String pdId= StringUtil.showNull(request.getParameter("pdId")); 
		String taskId= StringUtil.showNull(request.getParameter("taskId")); 
		// Read from request attributes rather than parameters, so the caller must set autoid
		// before dispatching here. Dots become folders, so "a.b" resolves to
		// com/tws/script/process/a/b.js.
		String autoid=StringUtil.showNull(request.getAttribute("autoid")); 
		String filePath= Path.getClassPath()+"com/tws/script/process/"+autoid.replaceAll("\\.", "/")+".js";
		
		if(!FileUtil.isFileExists(filePath)){
			return "";
		}
		
		UserSession us=(UserSession)request.getSession().getAttribute("userSession");
		if(us == null){
			us = new UserSession();
		}
		
		String result="";
		try {
			Map<String,Object> params= new HashMap<String,Object>();
			Map<String,String> dataMap= new LinkedHashMap<String,String>();
			params.put("resultMap", dataMap);
			Map<String,String> requestParams= WebUtil.requestParams(request);
			params.put("request", requestParams);
			if(us!=null){
				params.put("userSession", us);
			}
			
			// Empty strings stand in for absent parameters, so the script sees every key, never
			// null.
			Map<String,String> processParam= new HashMap<String,String>();
			processParam.put("foreignId",foreignId);
			processParam.put("pId",pId);
			processParam.put("pKey",pKey);
			processParam.put("view",view);
			processParam.put("pdId",pdId);
			processParam.put("taskId",taskId);
			processParam.put("formId",formId);
			params.put("DateUtil",new DateUtils());
			params.put("StringUtil", new StringUtil());
			params.put("processParam", processParam);
			
			//1、读取js文件，然后把处理结果传入sql中
			ScriptService ss= new ScriptService(FileUtil.readFile(filePath, "utf-8"),params);
			ss.getFunctionValue("getJsonData");
			
			// Every entry the script writes counts as SQL, whatever its key, and runs in insertion
			// order.
			Set<Map.Entry<String,String>> entrys = dataMap.entrySet();
			if(entrys==null||entrys.isEmpty()){
				return super.getJsonData(request, response);
			}
			
			conn=new DBConnect().getConnect();
			List<Map<String,Object>> datas= new ArrayList<Map<String,Object>>();
			for(Map.Entry<String,String> entry:entrys){
				String sql= StringUtil.showNull(entry.getValue());
				Map<String,Object> mapResult= DbUtil.getOneObject2MapUpper(conn, sql, null);
				
				// 所有SQL的结果合并到第一行中
				if(datas.size()<=0){
					datas.add(mapResult);
				}else{
					datas.get(0).putAll(mapResult);
				}
			}
			
			result= JSONArray.fromObject(datas).toString();
			
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}finally{
			DbUtil.close(conn);
		}
		
		return result;
	}

	public List getCheckList(HttpServletRequest request, HttpServletResponse response) {
		return null;
	}
	
	public List getList(HttpServletRequest request, HttpServletResponse response) {
		return null;
	}

}
