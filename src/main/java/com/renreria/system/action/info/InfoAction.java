/*
 * Spring multi-action controller under /info.do for the home pages, menu badge counts, a
 * refresh-time feed, saving and querying daily work reports, and dictionary lookups. getMenuList
 * is shared by mainCount, mainIndex_other and home: it loads the homePage menus the user's popedom
 * allows and runs each menu's count SQL after filling in system, request, session and
 * URL-parameter values. Handlers that touch the database open their own connection and close it in
 * finally. The report, count and lookup handlers write JSON or text straight to the response
 * instead of returning a view.
 */
package com.renreria.system.action.info;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.pub.util.UTILString;
import com.renreria.util.web.WebUtil;
import com.renreria.impl.other.util.json.JsonUtil;
import com.renreria.system.service.cache.Cache;
import com.renreria.system.service.room.Room;
import com.renreria.system.service.room.RoomService;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * 信息中心
 */
@Controller
@RequestMapping(value = "/info.do")
public class InfoAction extends MultiActionController {
	
	/**
	 * 主页面视图
	 */
	public static final String INDEX_VIEW = "main.jsp";
	/**
	 * 普通用户进入的界面
	 */
	public static final String MAININDEX_VIEW = "mainIndex-beta.jsp";
	
	@RequestMapping(params="method=index")
	/**
	 * 主页面。
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView index(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Returns the main view with no model data.
		ModelAndView modelAndView = new ModelAndView(INDEX_VIEW);
		return modelAndView;
	}
	
	/**
	 * Turns "a=1&b=2" into {a=1, b=2}; a piece without exactly one "=", such as "x" or "a=b=c", is
	 * dropped, and empty input returns null rather than an empty map.
	 */
	private  Map<String,String>  getUrlParams( String param ){
		Map<String,String> map = new HashMap<String, String>();
		if(StringTools.checkNull(param).equals(""))
			return null;
		String[] params = param.split("&");
		
		for (int i = 0; i < params.length; i++) {
			String[] p = params[i].split("=");
			if(p.length==2)
				map.put(p[0],p[1]);
		}
		return map;
	}
	
	/**
	 * Returns null when there is no user session or popedom, which callers pass on as they are.
	 */
	private List<Map<String, String>> getMenuList(DbUtil db, HttpServletRequest request) throws Exception{
		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
		String ppm = "";
		if(userSession!=null && userSession.getUserPopedom()!=null){
			ppm = userSession.getUserPopedom();
			// A popedom such as "m1.m2" becomes "'m1','m2'" for the IN list.
			ppm = "'" + StringTools.replaceStr(ppm, ".", "','") + "'";
			String strW = "";
			// The value "all" removes the id filter, so every homePage menu is listed.
			if(!userSession.getUserPopedom().equals("all"))
				strW = " and id in (" + ppm + ") ";
			String sql = "select * from s_sysmenu where target = 'homePage' " + strW + " order by menu_id";
			List<Map<String,String>> l = db.getList(sql);
			for(Map<String,String> m : l){
				String menusql = StringTools.checkNull(m.get("menusql"));
				String act = StringTools.checkNull(m.get("act"));
				if(!menusql.equals("")){
					// Only an act with exactly one "?" has its query string turned into
					// placeholder values.
					String[] u = act.split("\\?");
					Map<String, String> mm = new HashMap<String, String>();
					if (u.length == 2) {
						mm = getUrlParams(StringTools.checkNull(u[1]));
					}
					// Placeholders are filled from system values first, then request, then
					// session, and last from the act's URL parameters.
					menusql = StringTools.transSystemValue(menusql);
					menusql = StringTools.transRequestValue(request, menusql);
					menusql = StringTools.transSessionValue(request.getSession(), menusql);
					menusql = UTILString.formatString(menusql, mm);  // 翻译完后格式化all、user这样的字符串
					String menucount = StringTools.checkNull(db.queryForString(menusql));
					// A count is attached only when non-empty and not "0", so zero leaves the row
					// without a menucount key.
					if(!"".equals(menucount)){
						if(!"0".equals(menucount))
							m.put("menucount", menucount);
					}
				}
			}
			return l;
		}
		return null;
	}
	
	/**
	 * 刷新首页右边的各个模块上统计数量。
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(params="method=mainCount")
	public void mainCount(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Connection conn = null;
		PrintWriter out = null;
		try{
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			List<Map<String, String>> l = getMenuList(db, request);
			response.setContentType("text/html;charset=utf-8");
			out = response.getWriter();
			// A null menu list yields "{}" rather than an empty array.
			String json = "{}";
			if(l != null)
				json = JSONArray.fromObject(l).toString();
			out.write(json);
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}
	
	@RequestMapping(params="method=mainIndex_other")
	/**
	 * 用户相关信息展示界面。
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView mainIndex_other(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = new ModelAndView();
		Connection conn = null;
		try {
			String specific = StringTools.checkNull( UTILSysProperty.getProp("系统英文名") );
			if("".equals(specific))
				specific = StringTools.checkNull(request.getParameter("specific")).replaceAll("[./\\\\]", "");//只取页面名的一段，不带路径
			String strResult = "mainIndex-"+specific+".jsp";
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			List<Map<String, String>> l = getMenuList(db, request);
			modelAndView.addObject("menuList", l);
			modelAndView.setViewName(strResult);
			String refreshPerSecond=StringTools.checkNull(UTILSysProperty.getProp("前台获取最新提醒的刷新秒数"));
			// The reminder refresh interval defaults to 10 seconds when unset.
			if(refreshPerSecond.length()==0) refreshPerSecond="10";
			modelAndView.addObject("refreshPerSecond",refreshPerSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
		return modelAndView;
	}
	
	
	@RequestMapping(params="method=home")
	/**
	 * 首页的转发类。
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView home(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = new ModelAndView();
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// The configured home view is given without ".jsp", which is appended below.
			String home = StringTools.checkNull(UTILSysProperty.getProp("SYSTEM.HOME.VIEW"));
			if("".equals(home)){
				String specific = StringTools
						.checkNull(request.getParameter("specific")).replaceAll("[./\\\\]", "");//只取页面名的一段，不带路径
				home = "mainIndex-" + specific;
			}
			String strResult = home+".jsp";
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			// A room matched by the user's IP and organ replaces the view with its index page as
			// stored, with no ".jsp" added; with no user session this throws, and the catch leaves
			// the view name unset.
			Room room = new RoomService().getRoomByRoomIp(conn, userSession.getUserIp(), userSession.getUserOrganId());
			if(room!=null && !StringTools.checkNull(room.getIndexpage()).equals("")){
				strResult = room.getIndexpage();
			}
			DbUtil db = new DbUtil(conn);
			List<Map<String, String>> l = getMenuList(db, request);
			modelAndView.addObject("menuList", l);
			modelAndView.setViewName(strResult);
			String refreshPerSecond=StringTools.checkNull(UTILSysProperty.getProp("前台获取最新提醒的刷新秒数"));
			if(refreshPerSecond.length()==0) refreshPerSecond="10";
			modelAndView.addObject("refreshPerSecond",refreshPerSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
		return modelAndView;
	}
	
	
	@RequestMapping(params = "method=feed_long")
	/**
	 * 返回全局刷新时间。
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void feed_long(HttpServletRequest request,HttpServletResponse response)  throws IOException{
		String an_interval = request.getParameter("an_interval");
		if(an_interval == null || an_interval.length() == 0){
			an_interval = "1";
		}
		// Produces a JavaScript-style object with unquoted keys, such as
		// {grt:123,announcement:[{}]}.
		String ret = "{";
		ret += "grt:"+Cache.getGlobalRefreshTime()+",";
		ret += "announcement:[{}]";
		ret += "}";
		WebUtil.write(ret, response).close();
	}
	
	@RequestMapping(params = "method=schedularSave2")
	/**
	 * 工作日报的保存。
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void schedularSave2(HttpServletRequest request,HttpServletResponse response)  throws Exception{
		Connection conn = null;
		String sql = "";
		String msg = "";

		String workdate = request.getParameter("workdate");
		String status = request.getParameter("status");
		String workmemo = request.getParameter("workmemo");
		String userId = request.getParameter("userId");
		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
		// A user session is required here; a missing one throws before anything is saved.
		if(userId==null || !userId.equals(userSession.getUserId())){//只能保存当前用户自己的日报
			userId=userSession.getUserId();
		}
		
		Map<String, Object> responseMap = new HashMap<String, Object>();
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);

			// 添加新日记
			sql = "delete from oa_timesreport where userid=? AND workdate=?";
			db.execute(sql, new String[] { userId, workdate });
			sql = "insert into oa_timesreport(userid,workdate,updateuser,updatetime,remark, status)values(?,?,?,?,?,?)";
			// updatetime is the current date and time joined by a space.
			db.execute(sql, new String[] { userId, workdate, userId,
					StringTools.getCurrentDate() + " "
							+ StringTools.getCurrentTime(), workmemo , status});
			msg = "保存成功";
		} catch (Exception e) {
			e.printStackTrace();
			// On failure both msg and exception carry the error text.
			msg = "保存失败: " + e.getMessage();
			responseMap.put("exception", e.getMessage());
		}finally{
			DbUtil.close(conn);
		}
		// The reply is written after finally, so a failed save still returns JSON with msg.
		response.setContentType("text/html;charset=utf-8");
		responseMap.put("msg", msg);
		PrintWriter out = response.getWriter();
		out.write(JsonUtil.toJson(responseMap));
		out.close();
	}
	
	@RequestMapping(params = "method=getWorkmemo")
	/**
	 * 获取工作日报。
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getWorkmemo(HttpServletRequest request,HttpServletResponse response)  throws Exception{
		String from = request.getParameter("from");
		String to = request.getParameter("to");
		String userId = request.getParameter("userId");
		// A missing bound defaults to today, so with no parameters only today's reports come back.
		if(from==null) from = StringTools.getCurDate();
		if(to ==null) to=StringTools.getCurDate();
		if(userId==null){
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			userId=userSession.getUserId();
		}
		from = escapeSqlLiteral(from);
		to = escapeSqlLiteral(to);
		// After escaping, "u1,u2" becomes "u1','u2", which the quotes in the SQL turn into IN
		// ('u1','u2').
		userId = escapeSqlLiteral(userId).replaceAll(",","','");//支持多用户查询
		
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			// Both date bounds are inclusive and compared as text against workdate.
			String sql = "SELECT *  FROM oa_timesreport WHERE userid IN ('"+userId+"') AND workdate >= '"+from+"' AND workdate <= '"+to+"'";
			List<Map<String, String>> records = db.getListBySql(sql);
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			out.write(JsonUtil.toJson(records));
			out.close();
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}

	/**
	 * Doubles backslashes and single quotes, so "a'b" becomes "a''b".
	 */
	private static String escapeSqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@RequestMapping(params = "method=getvalue")
	/**
	 * 按名称取字典值，去重后以逗号拼接返回。
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getvalue(HttpServletRequest request,HttpServletResponse response)  throws Exception{
		try{
			String name = StringTools.checkNull(request.getParameter("name"));
			String ctype = StringTools.checkNull(request.getParameter("ctype"));
			
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			
			// Each comma-separated name is looked up under the given ctype, and names with no
			// cached value are skipped.
			String[] nameParts=name.split(",");
			String result="";
			for(String item:nameParts){
				String value=Cache.getDicValue(ctype, item);
				if(value!=null){
					String[] valueParts=value.split(",");
					for(String val:valueParts){
						// Wrapping both sides in commas keeps "1" from matching inside "12"; with
						// result ",a,b", the value "b" is found as ",b," and skipped.
						if(("" + result + ",").indexOf("," + val + ",")==-1)
							result+=","+val;
					}
				}
			}
			// The leading comma is dropped, and nothing is written when no value was found.
			if(!"".equals(result))
				out.write(result.substring(1));
			out.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
