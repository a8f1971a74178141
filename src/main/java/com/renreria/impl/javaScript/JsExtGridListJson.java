/*
 * Serves grid JSON whose query comes from a server-side JavaScript file picked by the autoid
 * request parameter. The script gets the request parameters, the user session and the date and
 * string helpers, and writes its output into a shared resultMap. If the script sets sql1, that SQL
 * goes to AutoHitSelectService on a fresh connection. Otherwise the inherited AutoHitSelect
 * behaviour answers the request.
 */
package com.renreria.impl.javaScript;

import com.renreria.framework.data.autoHitSelect.AutoHitSelect;
import com.renreria.framework.data.autoHitSelect.AutoHitSelectService;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * js方法扩展获得数据方法
 * @function 扩展获得数据方法：
 * 请求参数autoid去掉前3个字符后，其中的"."依次对应com/tws/script/extGridJson/下的文件夹或者文件名（.js）
 */
public class JsExtGridListJson extends AutoHitSelect{
	
	
	private Log log = new LogCommon(JsExtGridListJson.class);

	public JsExtGridListJson(){}

	/**
	 * Any exception after the script path is built is logged and answered with an empty string.
	 * The connection is closed in finally on every path.
	 */
	public String getJsonData(HttpServletRequest request,
			HttpServletResponse response) {
		Connection conn=null;
		String autoid= StringUtil.showNull(request.getParameter("autoid")); 
		// The first three characters of autoid are dropped and each dot becomes a folder
		// separator; for example "abcfoo.bar" resolves to com/tws/script/extGridJson/foo/bar.js
		// under the class path. An autoid shorter than three characters throws here, before the
		// try block, so the exception reaches the caller.
		String filePath = Path.getClassPath()+"com/tws/script/extGridJson/"+autoid.substring(3).replaceAll("\\.", "/")+".js";
		// A missing session is replaced by an empty UserSession, so the script always receives a
		// userSession object.
		UserSession us=(UserSession)request.getSession().getAttribute("userSession");
		if(us == null){
			us = new UserSession();
		}
		String result = "";
		String strinitsql="";
		try {
			Map<String,Object> params = new HashMap<String,Object>();
			// A LinkedHashMap keeps the script's entries in the order it wrote them.
			Map<String,String> dataMap = new LinkedHashMap<String,String>();
			params.put("resultMap", dataMap);
			Map<String,String> requestParams = WebUtil.requestParams(request);
			params.put("request", requestParams);
			if(us!=null){
				params.put("userSession", us);
			}

			params.put("DateUtil",new DateUtils());
			params.put("StringUtil", new StringUtil());
			
			
//			利用javascript扩展来替换获取数据SQL，必须在js中设置sql1的值，否则走默认的SQL
			//1、读取js文件，然后把处理结果传入sql中
			ScriptService ss = new ScriptService(FileUtil.readFile(filePath, "utf-8"),params);
			// Runs the script's getJsonData function, which fills dataMap through the resultMap
			// binding; its return value is not used.
			ss.getFunctionValue("getJsonData");
			 
			// A missing or blank sql1 means the script did not override the query, so the
			// superclass handles the request.
			strinitsql = StringUtil.showNull(dataMap.get("sql1"));
			if(strinitsql==null||"".equals(strinitsql)){
				return super.getJsonData(request, response);
			}
			
			conn = new DBConnect().getConnect();
			AutoHitSelectService autoHitSelectService= new AutoHitSelectService(conn);
			
			Map<String,String> dataSql = new HashMap<String,String>();
			// Only the initial SQL comes from the script; the other two SQL slots are passed
			// empty.
			dataSql.put("strinitsql",strinitsql);
			dataSql.put("strsql", "");
			dataSql.put("strchecksql", "");
			log.debug(dataSql);
			
			// Optional script outputs are copied into request attributes, as empty strings when
			// unset, before the service call runs.
			request.setAttribute("orderFields", StringUtil.showNull(dataMap.get("orderFields")));
			request.setAttribute("DATAPLUS", StringUtil.showNull(dataMap.get("DATAPLUS")));
			request.setAttribute("DATAPLUSREFER", StringUtil.showNull(dataMap.get("DATAPLUSREFER")));
			
			result = autoHitSelectService.getJsonData(request, dataSql);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}finally{
			DbUtil.close(conn);
		}
		return result;
	}

	public List getCheckList(HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	public List getList(HttpServletRequest request, HttpServletResponse response) {
		return null;
	}

}
