/*
 * Backs selection controls whose options come from JavaScript files under
 * com/tws/script/autoHitSelect, named by the autoid parameter. getJsonData runs the script's
 * getJsonData function to obtain up to three SQL texts and passes them to AutoHitSelectService. It
 * can serve or store the JSON result through CacheService, keyed by script path and the session's
 * control unit id. getList and getCheckList run the script's getList function instead and turn its
 * key/text map into option items: one per entry, or one combined item for the keys in pk1.
 * Exceptions are logged and yield an empty result.
 */
package com.renreria.impl.javaScript;

import com.renreria.framework.data.autoHitSelect.AutoHitSelect;
import com.renreria.framework.data.autoHitSelect.AutoHitSelectService;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheConfig;
import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheHandler;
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

/**
 * 单元条件脚本服务
 */
public class JsAutoHitSelect extends AutoHitSelect {

	private Log log = new LogCommon(JsAutoHitSelect.class);

	@Override
	public String getJsonData(HttpServletRequest request,
			HttpServletResponse response) {

		Connection conn = null;
		String autoid = StringUtil.showNull(request.getParameter("autoid"));
		// The first three characters of autoid are dropped and dots become folders, so
		// xyzsys.dept.list loads .../autoHitSelect/sys/dept/list.js. autoid must therefore be at
		// least three characters long.
		String filePath = Path.getClassPath() + "com/tws/script/autoHitSelect/" 
				+ autoid.substring(3).replaceAll("\\.", "/") + ".js";
		
		UserSession us = (UserSession) request.getSession().getAttribute("userSession");
		
		//单元用户会话初始化为系统操作主体
		if( us == null){
			us = new UserSession();
		}

		String multiselect = StringUtil.showNull(request.getParameter("multiselect"));
		String checked = StringUtil.showNull(request.getParameter("checked"));
		// A checked=true request is handled as multi-select, so it shares the multi-select cache
		// entry.
		if(checked.equals("true")){
			multiselect="true";
		}
		
		// 标识是否启用缓存, 只有存在缓存配置且条件匹配时才启用缓存
		boolean isEnableCache = true;
		
		// 单元树时不启用缓存
		String treeGrid = StringUtil.showNull(request.getParameter("treeGrid"));
		if(treeGrid.equalsIgnoreCase("true")){
			isEnableCache = false; 
		}
		
		// The labeled block lets the first mismatching condition leave both the loop and the
		// config check at once. Caching stays on only when a config exists for the script path and
		// control unit and every condition key in it equals the request parameter of that name. A
		// treeGrid request still passes through this block but stays uncached, because nothing
		// here sets the flag back to true.
		flag:{
			
			CacheConfig cacheConfig = CacheHandler.getCacheConfigByKey(autoid.substring(3), us.getCtlUnitId());
			
			if(cacheConfig != null){
				
				// 侦听的条件值不等于配置值时,不启用缓存
				Set<String> conKeys = cacheConfig.getCondition().keySet();
				for(String conKey: conKeys){
					if(!StringUtil.showNull(request.getParameter(conKey)).equals(cacheConfig.getCondition().get(conKey))){
						isEnableCache = false;
						break flag;
					}
				}
					
			}else{
				// 找不到对应缓存配置时不启用缓存
				isEnableCache = false;
			}
		}
		
		if(isEnableCache){
			Object cacheValue = null;
			if(multiselect.equals("true")){
				// Multi-select results use a separate key with /checked appended, for example
				// /sys/dept/list/checked versus /sys/dept/list, both scoped by the control unit
				// id. A hit returns the stored text without running the script or the queries.
				cacheValue = CacheService.getCacheByKey("/"+ autoid.substring(3).replaceAll("\\.", "/")+"/checked",us.getCtlUnitId());
			}else{
				cacheValue = CacheService.getCacheByKey("/"+ autoid.substring(3).replaceAll("\\.", "/"),us.getCtlUnitId());
			}
		
			if(cacheValue != null){
				return cacheValue.toString();
			}	
		}
		
		String result = "";
		String strinitsql = "";
		String strsql = "";
		String strchecksql = "";
		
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
			// The script reports sql1 as the initial query, sql2 as strsql and sql3 as strchecksql
			// through dataMap. An empty sql1 hands the request to the parent class, and that
			// result is not cached.
			new ScriptService(FileUtil.readFile(filePath, "utf-8"), params)
					.getFunctionValue("getJsonData");
			
			strinitsql = StringUtil.showNull(dataMap.get("sql1"));
			strsql = StringUtil.showNull(dataMap.get("sql2"));
			strchecksql = StringUtil.showNull(dataMap.get("sql3"));
			if(strinitsql == null || "".equals(strinitsql)){
				return super.getJsonData(request, response);
			}
			
			conn = (new DBConnect()).getConnect();
			AutoHitSelectService autoHitSelectService = new AutoHitSelectService(conn);
			
			Map<String,String> dataSql = new HashMap<String,String>();
			
			dataSql.put("strinitsql", strinitsql);
			dataSql.put("strsql", strsql);
			dataSql.put("strchecksql", strchecksql);
			
			request.setAttribute("orderFields", StringUtil.showNull(dataMap.get("orderFields")));
			
			request.setAttribute("DATAPLUS", StringUtil.showNull(dataMap.get("DATAPLUS")));
			request.setAttribute("DATAPLUSREFER", StringUtil.showNull(dataMap.get("DATAPLUSREFER")));
			
			if(isEnableCache){
				// Marks the request for the service when this result is going to be stored in the
				// cache.
				request.setAttribute("ISENABLECACHE", "true");
			}
			
			result = autoHitSelectService.getJsonData(request, dataSql);
			
			// Storing happens only after the service returns. If it throws, nothing is cached and
			// an empty string is returned.
			if(isEnableCache){
				if(multiselect.equals("true")){
					CacheService.addCache("/"+ autoid.substring(3).replaceAll("\\.", "/") +"/checked",us.getCtlUnitId(), result);
				}else{
					CacheService.addCache("/"+ autoid.substring(3).replaceAll("\\.", "/"),us.getCtlUnitId(), result);
				}
			}
		} catch (Exception e) {
			
			// The autoid is prefixed to the message so the log shows which script failed.
			log.error(autoid + "||" + e.getMessage(), e);
			
		} finally {
			DbUtil.close(conn);
		}

		return result;

	}

	@Override
	public List getList(HttpServletRequest request,
			HttpServletResponse response) {

		String autoid = StringUtil.showNull(request.getParameter("autoid"));
		String checked = StringUtil.showNull(request.getParameter("checked"));
		String filePath = Path.getClassPath() + "com/tws/script/autoHitSelect/" 
				+ autoid.substring(3).replaceAll("\\.", "/") + ".js";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> fields;
		
		try {

			Map<String, String> dataMap = new LinkedHashMap<String, String>();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("resultMap", dataMap);

			Map<String, String> requestParams = WebUtil.requestParams(request);
			params.put("request", requestParams);

			// Unlike getJsonData, this method creates no fallback UserSession, so the script gets
			// no userSession entry when nobody is logged in.
			UserSession us = (UserSession) request.getSession()
					.getAttribute("userSession");
			if (us != null) {				
				params.put("userSession", us);
			}
			
			params.put("DateUtil", new DateUtils());
			params.put("StringUtil", new StringUtil());
			new ScriptService(FileUtil.readFile(filePath, "utf-8"), params)
					.getFunctionValue("getList");
			
			// Each script entry becomes one leaf option whose id and value are the key and whose
			// text is the entry value, in the order the script added them. checked=true adds an
			// unchecked flag to every option.
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				fields = new LinkedHashMap<String, Object>();
				fields.put("id", entry.getKey());
				fields.put("text", entry.getValue());
				fields.put("value", entry.getKey());
				fields.put("leaf", true);
				if(checked.equalsIgnoreCase("true")){
					fields.put("checked", false);
				}
				list.add(fields);
			}
		} catch (Exception e) {
			
			log.error(e.getMessage(), e);
			
		}

		return list;

	}

	@Override
	public List getCheckList(HttpServletRequest request,HttpServletResponse response) {

		String pk1 = StringUtil.showNull(request.getParameter("pk1"));
		String autoid = StringUtil.showNull(request.getParameter("autoid"));
		String filePath = Path.getClassPath() + "com/tws/script/autoHitSelect/" 
				+ autoid.substring(3).replaceAll("\\.", "/") + ".js";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> fields;
		
		try {

			Map<String, String> dataMap = new LinkedHashMap<String, String>();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("resultMap", dataMap);

			Map<String, String> requestParams = WebUtil.requestParams(request);
			params.put("request", requestParams);

			UserSession us = (UserSession) request.getSession()
					.getAttribute("userSession");
			if (us != null) {				
				params.put("userSession", us);
			}
			
			params.put("DateUtil", new DateUtils());
			params.put("StringUtil", new StringUtil());
			new ScriptService(FileUtil.readFile(filePath, "utf-8"), params)
					.getFunctionValue("getList");
			
			String checked = StringUtil.showNull(request.getParameter("checked"));
			
            // pk1 may arrive as a quoted list such as a','b, and both that and a,b yield keys a
            // and b. Their texts are joined in the same order, giving one item with id a,b and
            // text like North,South. An empty pk1 yields one item with an empty id.
            String pkString = pk1.replaceAll("','", ",");
			
			String[] pkStrs = pkString.split(",");
			
			String fid = "";
			String ftext = "";
			for (String pkStr : pkStrs) {
				if(fid.equals("")){
					fid=pkStr;
					ftext=dataMap.get(pkStr);
				}else{
					fid+=","+pkStr;
					ftext+=","+dataMap.get(pkStr);
				}
			}
			fields = new LinkedHashMap<String, Object>();
			fields.put("id", fid);
			fields.put("text", ftext);
			fields.put("value", fid);
			fields.put("leaf", true);
			if(checked.equalsIgnoreCase("true")){
				fields.put("checked", false);
			}
			list.add(fields);
			
		} catch (Exception e) {
			
			log.error(e.getMessage(), e);
			
		}
		return list;
	}
}
