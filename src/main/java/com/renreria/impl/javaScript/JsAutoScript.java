/*
 * Loads the JavaScript file under com/tws/script/autoScript named by the autoid parameter and runs
 * its getScript function with the request parameters, user session and the date and string
 * helpers. It returns the text the script stored under script in its result map. The first three
 * characters of autoid are dropped and dots become folders, so xyzsys.form.init loads
 * sys/form/init.js. A request without a UserSession gets a new one, and any failure is logged and
 * returns an empty string.
 */
package com.renreria.impl.javaScript;

import com.renreria.framework.listener.UserSession;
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
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsAutoScript {

	private Log log = new LogCommon(JsAutoScript.class);

	public String getScript(HttpServletRequest request,
			HttpServletResponse response) {

		Connection conn = null;
		String autoid = StringUtil.showNull(request.getParameter("autoid"));
		String filePath = Path.getClassPath() + "com/tws/script/autoScript/"
				+ autoid.substring(3).replaceAll("\\.", "/") + ".js";

		UserSession us = (UserSession) request.getSession().getAttribute(
				"userSession");
		// 单元用户会话初始化为系统操作主体
		if (us == null) {
			us = new UserSession();
		}

		String result = "";
		String script = "";

		try {

			Map<String, String> dataMap = new LinkedHashMap<String, String>();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("resultMap", dataMap);

			Map<String, String> requestParams = WebUtil.requestParams(request);
			params.put("request", requestParams);

			if (us != null) {
				params.put("userSession", us);
			}

			params.put("DateUtil", new DateUtils());
			params.put("StringUtil", new StringUtil());
			// The function's return value is ignored; only the entry the script writes into
			// resultMap matters.
			new ScriptService(FileUtil.readFile(filePath, "utf-8"), params)
					.getFunctionValue("getScript");
			script = StringUtil.showNull(dataMap.get("script"));
			if (script != null) {
				result = script;
			}
		} catch (Exception e) {

			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}

		return result;

	}

}
