/*
 * Serves small JSON or plain-text lookups for form pages, each chosen by the method request
 * parameter on /formcheck.do. Most handlers open a connection from DBConnect and build a SQL
 * string from request values passed through escapeSql. They turn the row list from DbUtil into
 * JSON and close the connection in finally. Errors in those handlers are printed and swallowed, so
 * the client may receive an empty body. The userSessionProperty handler uses no database; it reads
 * or writes a string map kept on the UserSession stored in the HTTP session.
 */
package com.renreria.impl.form.check;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.util.StringTools;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

@Controller
@RequestMapping("/formcheck.do")
public class FormCheckAction extends MultiActionController {

	/**
	 * 转义 SQL 字符串字面量中的反斜杠和单引号
	 */
	private static String escapeSql(String value) {
		// The value is meant to sit inside a single-quoted SQL literal, so for example O'Br\an
		// becomes O''Br\\an before it is concatenated between the quotes.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 安全日审查的日管理员列表
	 */
	@RequestMapping(params = { "method=getSafeUser" })
	public void getSafeUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Connection conn = null;
		String sql = "";
		try {
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			String rid = StringTools.checkNull(request.getParameter("rid"));
			conn = (new DBConnect()).getConnect();
			DbUtil db = new DbUtil(conn);
			// GROUP_CONCAT without GROUP BY collapses all users holding the role into one row
			// whose id and name columns are comma-joined lists. If no user matches, that single
			// row holds nulls.
			sql = "SELECT GROUP_CONCAT(id) as id,GROUP_CONCAT(NAME) as name FROM k_user WHERE id IN (SELECT userid FROM k_userrole  WHERE rid='"
					+ escapeSql(rid) + "')";
			List result = db.getListBySql(sql);
			String json = JSONArray.fromObject(result).toString();
			out.write(json);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * 获取当前时间.
	 * */
	@RequestMapping(params = { "method=getTime" })
	public void getTime(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		// Writes the time text exactly as StringTools.getCurDatetime returns it, with no JSON
		// wrapping.
		String curdtime = StringTools.getCurDatetime();
		out.write(curdtime);
		out.close();
	}

	/**
	 * 安全人员审查的日管理员列表  < 审批流程指定人员>
	 */
	@RequestMapping(params = { "method=getUserInfo" })
	public void getUserInfo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Connection conn = null;
		String sql = "";
		try {
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			String rid = StringTools.checkNull(request.getParameter("rid"));
			conn = (new DBConnect()).getConnect();
			DbUtil db = new DbUtil(conn);
			// Joins two role-membership subqueries on userid, so only users who hold both the
			// requested role and the role with the fixed id in the query are returned, each with
			// contact columns.
			sql = "SELECT id,NAME,mobilephone,email FROM k_user WHERE id IN (SELECT t1.userid FROM (SELECT userid FROM k_userrole WHERE rid = '"
					+ escapeSql(rid)
					+ "')t1, "
					+ "(SELECT userid FROM k_userrole  WHERE rid=246)t2 WHERE t1.userid=t2.userid)";
			List result = db.getListBySql(sql);
			String json = JSONArray.fromObject(result).toString();
			out.write(json);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * 根据前台页面传入的查询条件返回相对应的值
	 */
	@RequestMapping(params = { "method=getPersonInfo" })
	public void getPersonInfo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Connection conn = null;
		Map<String, List<Map<String, String>>> returnmap = new HashMap<String, List<Map<String, String>>>();
		try {
			String username = request.getParameter("username");
			String userid = request.getParameter("userid");
			String rolename = request.getParameter("rolename");
			String roleid = request.getParameter("roleid");

			// Each parameter becomes a quoted list for an IN clause, so a,b turns into 'a','b'
			// after escaping. A missing parameter becomes '', which keeps the IN clause
			// syntactically complete.
			username = (username == null) ? "''" : "'"
					+ escapeSql(username).replace(",", "','") + "'";
			userid = (userid == null) ? "''" : "'"
					+ escapeSql(userid).replace(",", "','") + "'";
			rolename = (rolename == null) ? "''" : "'"
					+ escapeSql(rolename).replace(",", "','") + "'";
			roleid = (roleid == null) ? "''" : "'"
					+ escapeSql(roleid).replace(",", "','") + "'";
			conn = (new DBConnect()).getConnect();
			DbUtil db = new DbUtil(conn);
			String sql = null;
			List<Map<String, String>> result = null;
			if (username.length() > 0 || userid.length() > 0) {
				// Matches users by name list or id list, then left joins roles and department and
				// groups by user. Each user therefore yields one row with comma-joined role ids
				// and role names, and users with no roles still appear with null role columns.
				sql = "SELECT u.*, GROUP_CONCAT(r.id) AS roleid, GROUP_CONCAT(rolename) AS rolename , d.departname FROM "
						+ "( SELECT id AS userid, NAME AS username, loginid, departid, departmentid, mobilePhone, email, phone, ip FROM k_user WHERE NAME IN ("
						+ username
						+ ") OR id IN ("
						+ userid
						+ ") "
						+ ") u "
						+ "LEFT JOIN k_userrole ur ON u.userid = ur.userid "
						+ "LEFT JOIN k_role r ON r.id = ur.rid "
						+ "LEFT JOIN k_department d ON d.autoid = u.departmentid "
						+ "GROUP BY userid ";
				result = db.getListBySql(sql);
				returnmap.put("userrole", result);
			}
			if (rolename.length() > 0 || roleid.length() > 0) {
				// Matches roles by name or id and left joins their members without grouping. A
				// role therefore yields one row per member, or a single row with null user columns
				// when it has none.
				sql = "SELECT r.*, u.id AS userid, u.name AS username, loginid, departid, departmentid, mobilePhone, email, phone, ip FROM "
						+ "( SELECT id AS roleid, rolename, rolevalue, property, ltype FROM k_role WHERE rolename IN ("
						+ rolename
						+ ") OR id IN ("
						+ roleid
						+ ") "
						+ ") r "
						+ "LEFT JOIN k_userrole ur ON r.roleid = ur.rid "
						+ "LEFT JOIN k_user u ON ur.userid = u.id "
						+ "LEFT JOIN k_department d ON d.autoid = u.departmentid ";
				result = db.getListBySql(sql);
				returnmap.put("roleuser", result);
			}
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			// Produces a JSON object whose userrole and roleuser keys hold row arrays. A key is
			// absent when its query block did not run.
			String json = JSONObject.fromObject(returnmap).toString();
			out.write(json);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * JS 获取或设置 sessionProperty
	 */
	@RequestMapping(params = { "method=userSessionProperty" })
	public void userSessionProperty(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession httpSession = request.getSession();
		if (httpSession == null) {
			return;
		}
		UserSession userSession = (UserSession) httpSession
				.getAttribute("userSession");
		// Without a UserSession in the HTTP session, the handler returns with an empty body.
		if (userSession == null) {
			return;
		}
		Map<String, String> property = userSession.getProperty();
		if (property == null) {
			// The map is re-read inside the lock on the UserSession, so two concurrent first
			// requests cannot each install their own map and lose the other's writes. Using a
			// ConcurrentHashMap lets later puts from parallel requests proceed without this lock.
			synchronized (userSession) {
				property = userSession.getProperty();
				if (property == null) {
					property = new ConcurrentHashMap<String, String>();
					userSession.setProperty(property);
				}
			}
		}

		String responseText = null;
		Map requestMap = request.getParameterMap();
		// The parameter map always contains the routing parameter method, so more than one entry
		// means the caller sent at least one property. The method entry itself is stored along
		// with the others.
		if (requestMap.size() > 1) {
			request.setCharacterEncoding("utf-8");
			Iterator iterator = requestMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				String[] values = (String[]) entry.getValue();
				String value = null;
				// A repeated parameter such as k=a&k=b is stored as the JSON array text ["a","b"],
				// and a single value is stored as is. A later write replaces an earlier value for
				// the same key.
				if (values.length > 1) {
					value = JSONArray.fromObject(values).toString();
				} else {
					value = values[0];
				}

				property.put(key, value);
			}
			responseText = "done";
		} else {
			// When only the method parameter is present, the whole property map is returned as a
			// JSON object.
			responseText = JSONObject.fromObject(property).toString();
		}

		response.setContentType("text/html;charset=utf-8");
		response.getWriter().write(responseText);

	}

	/**
	 * 根据名称和类型获取字典值
	 */
	@RequestMapping(params = { "method=getvalproperty" })
	public void getvalproperty(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Connection conn = null;
		try {
			String name = StringTools.checkNull(request.getParameter("name"));
			String ctype = StringTools.checkNull(request.getParameter("ctype"));
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			conn = (new DBConnect()).getConnect();
			DbUtil db = new DbUtil(conn);
			// Returns every k_dic row whose name and ctype both match exactly, as a JSON array of
			// value, userdata and property.
			String sql = "select value, userdata , property from k_dic where name='"
					+ escapeSql(name) + "' and ctype = '" + escapeSql(ctype) + "'";
			List result = db.getListBySql(sql);
			String json = JSONArray.fromObject(result).toString();
			out.write(json);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}

}
