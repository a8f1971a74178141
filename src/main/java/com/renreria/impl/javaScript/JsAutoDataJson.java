/*
 * Produces JSON for a data request by running a server-side JavaScript file chosen by the autoid
 * parameter and passing the SQL it yields to AutoHitSelectService. The script fills a result map
 * with sql1 and optional ordering and DATAPLUS entries. When sql1 is empty, the parent
 * AutoHitSelect handles the request instead. The two list methods return null.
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

public class JsAutoDataJson extends AutoHitSelect {
	private Log log = new LogCommon(JsAutoDataJson.class);
	@Override
	public String getJsonData(HttpServletRequest request,
			HttpServletResponse response) {

		Connection conn = null;
		String autoid = StringUtil.showNull(request.getParameter("autoid"));
		// autoid must have at least three characters: the first three are dropped and dots become
		// folders, so xyzsys.dept.list loads com/tws/script/autoData/sys/dept/list.js from the
		// class path. A shorter value throws before the try block.
		String filePath = Path.getClassPath() + "com/tws/script/autoData/" 
				+ autoid.substring(3).replaceAll("\\.", "/") + ".js";
		
		UserSession us = (UserSession) request.getSession().getAttribute("userSession");
		
		//单元用户会话初始化为系统操作主体
		if( us == null){
			// Without a logged-in user, the script still receives a new UserSession rather than
			// none.
			us = new UserSession();
		}

		String result = "";
		String strinitsql = "";
		
		try {

			Map<String, String> dataMap = new LinkedHashMap<String, String>();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("resultMap", dataMap);

			Map<String, String> requestParams = WebUtil.requestParams(request);
			params.put("request", requestParams);

			if(us != null){
				params.put("userSession", us);
			}
						
			params.put("DateUtil", new DateUtils());
			params.put("StringUtil", new StringUtil());
			// Calls the script's getJsonData function only for its side effects. Its return value
			// is ignored, and the results arrive through dataMap, which the script sees as
			// resultMap.
			new ScriptService(FileUtil.readFile(filePath, "utf-8"), params)
					.getFunctionValue("getJsonData");
			
			strinitsql = StringUtil.showNull(dataMap.get("sql1"));
			if(strinitsql == null || "".equals(strinitsql)){
				return super.getJsonData(request, response);
			}
			
			conn = (new DBConnect()).getConnect();
			AutoHitSelectService autoHitSelectService = new AutoHitSelectService(conn);
			
			Map<String,String> dataSql = new HashMap<String,String>();
			
			dataSql.put("strinitsql", strinitsql);
			// Only the initial query comes from the script here, so the other two query slots are
			// passed as empty strings.
			dataSql.put("strsql", "");
			dataSql.put("strchecksql", "");
			
			// Ordering and DATAPLUS values from the script reach the service as request attributes
			// rather than through dataSql.
			request.setAttribute("orderFields", StringUtil.showNull(dataMap.get("orderFields")));
			
			request.setAttribute("DATAPLUS", StringUtil.showNull(dataMap.get("DATAPLUS")));
			request.setAttribute("DATAPLUSREFER", StringUtil.showNull(dataMap.get("DATAPLUSREFER")));
			
			result = autoHitSelectService.getJsonData(request, dataSql);
			
		} catch (Exception e) {
			
			// On any failure, including a missing script file, the error is logged and an empty
			// string is returned.
			log.error(e.getMessage(), e);
			
		} finally {
			DbUtil.close(conn);
		}

		return result;

	}

	@Override
	public List getCheckList(HttpServletRequest request,HttpServletResponse response) {
		return null;
	}

	@Override
	public List getList(HttpServletRequest request, HttpServletResponse response) {
		return null;
	}
	
}
