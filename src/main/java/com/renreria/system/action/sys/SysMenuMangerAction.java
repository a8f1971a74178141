/*
 * Spring controller for the menu-management screens and their AJAX calls. The list and main views
 * only pass sysId (and uuid) through to JSPs. edit reads an s_sysmenu row and parent choices; save
 * and del write s_sysmenu and then refresh the menu caches. A separate concern is the "other menu"
 * groups: initOtherMenu builds them from a JSON system property and SQL results into the static
 * otherMenu map, getOtherMenu fills that map lazily on first use, and refreshOthers rebuilds it on
 * demand. Each handler that touches the database opens its own connection and closes it in
 * finally.
 */
package com.renreria.system.action.sys;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.pub.util.UTILString;
import com.renreria.impl.other.util.json.JsonUtil;
import com.renreria.system.service.cache.Cache;
import com.renreria.system.service.sysmenu.SysMenu;
import com.renreria.system.service.sysmenu.SysMenuService;
import com.renreria.system.service.sysmenu.SystemMenuService;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

@Controller
@RequestMapping("/sysMenuManger.do")
public class SysMenuMangerAction extends MultiActionController {

	private Log log = new LogCommon(SysMenuMangerAction.class);

	/**
	 * Maps a group name to a menu map with keys name, groupname and items. It stays null until
	 * first built, initOtherMenu replaces it as a whole, and being static it is shared by every
	 * request and instance.
	 */
	protected static Map<String, Map<String, Object>> otherMenu;

	private final String _strAddandEdit = "sys/sysMenuManger/AddandEdit.jsp";//新增和编辑
	private final String _others = "sys/sysMenuManger/others.jsp";//其他工单
	private static final String LIST_VIEW = "sys/sysMenuManger/newList.jsp";

	private static final String MAIN_VIEW = "sys/sysMenuManger/main.jsp";


	/**
	 * 进入该页面
	 */
	@RequestMapping(params={"method=main"})
	public ModelAndView main(HttpServletRequest request,
							 HttpServletResponse response) throws Exception {
		log.info("进入菜单管理主界面", "菜单管理表", request);
		ModelAndView md = new ModelAndView(MAIN_VIEW);
		String sysId=StringUtil.showNull(request.getParameter("sysId"));
		md.addObject("sysId", sysId);
		return md;
	}

	/**
	 * 编辑信息信息
	 */
	@RequestMapping(params={"method=edit"})
	public ModelAndView edit(HttpServletRequest req,HttpServletResponse res) throws Exception{
		Connection conn = null;
		String sysId=StringUtil.showNull(req.getParameter("sysId"));
		ModelAndView md = new ModelAndView(_strAddandEdit);
		try{
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			String autoId = StringTools.checkNull(req.getParameter("chooseValue"));
			Map<String, String> menu=new HashMap<String, String>();
			SysMenuService menuMangerService=new SysMenuService(conn);
			// Parent choices for the form are loaded from sysId whether the form is for adding or
			// editing.
			Vector<String> vector = menuMangerService.getParentid(sysId);
			md.addObject("vector", vector);
			// A non-empty chooseValue means editing, so that row of s_sysmenu fills menu. An empty
			// one means adding: no row is read, and the form gets instead the distinct dogversion
			// names from k_dic, joined by MySQL group_concat into one string.
			if(!"".equals(autoId)){
				menu=db.get("s_sysmenu", "id", autoId);
				List<Map<String ,String >> fieldList = new ArrayList<Map<String, String>>();
				md.addObject("fieldList",fieldList);
			}else{
				String sql = "select group_concat(distinct `name`)as dogversions from k_dic where ctype='dogversion'";
                String dogVersion = db.queryForString(sql);
                md.addObject("dogVersion", dogVersion);
			}
			// When adding, menu stays an empty map, so the JSP sees no existing values.
			md.addObject("menu",menu);
			md.addObject("sysId", sysId);
		}catch(Exception e){
			// Errors are only printed, and the view is still returned with whatever objects were
			// added before the failure.
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
		return md;
	}

	/**
	 *添加或修改菜单
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(params={"method=save"})
	public void save(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Connection conn = null;
		// Read with lower-case sysid, unlike sysId in the other handlers; it is only used to build
		// the redirect.
		String sysId=StringUtil.showNull(request.getParameter("sysid"));
		try{
			Map<String,String> parameters = new HashMap<String, String>();
			Map<String,String[]> multiValues = new HashMap<String, String[]>();
			Enumeration<?> paramNames = request.getParameterNames();
			// Parameters with a single value go into parameters, which serves as the column map
			// for s_sysmenu. Parameters with several values are kept apart in multiValues and are
			// not written to the table.
			while (paramNames.hasMoreElements()) {
				String paramName = (String) paramNames.nextElement();
				String[] paramValue = request.getParameterValues(paramName);
				if (paramValue.length == 1) {
					parameters.put(paramName, paramValue[0]);
				} else {
					multiValues.put(paramName, paramValue);
				}
			}
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			SysMenuService menuService = new SysMenuService(conn);
			String id = StringTools.checkNull(parameters.get("id"));
			String menuid=StringTools.checkNull(parameters.get("menu_id"));
			// An empty id means insert. The new row's id is then looked up by menu_id, so menu_id
			// must identify the inserted row.
			if("".equals(id)){
				//add
				db.add("s_sysmenu", "id", parameters);
				id = menuService.getIdByMenuId(menuid);//id等于自动生成的
			}else{
				//edit
				db.update("s_sysmenu", "id", parameters);
			}
			//更新菜单缓存
			Cache.loadMenuByAutoId(id);
			// Both caches are refreshed by row id after the write. The redirect back to newlist is
			// sent only if every step before it succeeded.
			new SystemMenuService().updateCacheById(conn, id);
			response.sendRedirect(request.getContextPath()+"/sysMenuManger.do?method=newlist&sysId="+sysId);
		}catch(Exception e){
			// On failure neither a redirect nor a body is sent.
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}

	/**
	 * 删除菜单
	 */
	@RequestMapping(params={"method=del"})
	public void del(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			String id = StringTools.checkNull(request.getParameter("chooseValue"));
			// A missing chooseValue skips the delete but still answers ok.
			if(!"".equals(id)){
				db.del("s_sysmenu", "id", id);
				// The cache is refreshed for the id just removed, once the row is gone.
				new SystemMenuService().updateCacheById(conn, id);
			}
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.write("ok");
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}

	/**
	 * 新的删除方法
	 */
	@RequestMapping(params={"method=sysMenuMangerRemove"})
	public ModelAndView sysMenuMangerRemove(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map<String, String> resultMap = new HashMap<String, String>();
		String id = StringTools.checkNull(request.getParameter("id"));
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			SysMenuService sysMenuService = new SysMenuService();
			SysMenu sysMenu = new SysMenu();
			sysMenu.setId(id);
			sysMenuService.deleteSysMenuById(conn, id);
			resultMap.put("result", "1");
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		// The reply is a JSON array wrapping one map: result 1 on success, or result 0 with at
		// most the first 500 characters of the exception message.
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	/**
	 * 判斷刪除的節點是否存在子級。
	 */
	@RequestMapping(params={"method=isExist"})
	public ModelAndView isExist(HttpServletRequest request,HttpServletResponse response) throws Exception{
			// These headers forbid caching, so each check reaches the database.
			response.setHeader("Pragma","No-cache");
	        response.setHeader("Cache-Control","no-cache");
	        response.setDateHeader("Expires", 0);
	        request.setCharacterEncoding("utf-8");
			PrintWriter out=response.getWriter();
			// 根据参数传递过来的主键ID，查当中间表，看是否还有下级，如果有，不做删除操作
			String menuid = StringTools.checkNull(request.getParameter("menuid"));
			Connection conn=null;
			PreparedStatement stemt = null;
			ResultSet rs = null;
			String sql = "";
			int count = 0;
			try {
				conn = new DBConnect().getConnect();
				// 查当前节点有没有下级，如果有，提将下级节点删除后，再能删除自己
				sql = "select count(*) from s_sysmenu a, s_sysmenu b where a.id=? and a.menu_id=b.parentid";
				// The menuid parameter is bound to a.id. Children are the rows whose parentid
				// equals that row's menu_id, and any count above zero answers exist.
				stemt = conn.prepareStatement(sql);
				stemt.setString(1, menuid);
				rs = stemt.executeQuery();
				rs.next();
				count = rs.getInt(1);
				if (count > 0) {
					//表示有下级，不能删除
					out.print("exist");
				} else {
					out.print("noExist");
				}
			}catch(Exception e){
				// Any error also answers exist, which makes the caller treat the node as not
				// deletable.
				out.print("exist");
			}finally{
				// Resources are closed in reverse order of opening, and a failure while closing is
				// only printed.
				try {
					if(rs!=null){
						rs.close();
					}
					if(stemt!=null){
						stemt.close();
					}
					if(conn!=null){
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
	}

	/**
	 * 展示其他菜单
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params={"method=others"})
	public ModelAndView others(HttpServletRequest request,HttpServletResponse response) throws Exception{
		ModelAndView md=new ModelAndView(_others);
		String group=request.getParameter("group");
		// For an unknown or missing group this is null, and that null is what gets converted to
		// JSON.
		Map<String,Object> menu=getOtherMenu(group);
		md.addObject("menu",JsonUtil.toJson(menu));
		return md;
	}

	/**
	 *刷新其他工单
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(params={"method=refreshOthers"})
	public void refreshOthers(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String msg=null;
		try{
			// Rebuilds the static map. The reply is written in both cases, carrying either the
			// success text or the exception message.
			initOtherMenu();
			msg="成功刷新其他工单";
		}catch(Exception ex){
			ex.printStackTrace();
			msg="系统异常: "+ex.getMessage();
		}
		response.setContentType("text/html;charset=utf-8");
		PrintWriter writer=response.getWriter();
		writer.write(msg);
		writer.close();
	}

	/**
	 *初始化其他菜单
	 * @throws Exception
	 */
	@RequestMapping(params={"method=initOtherMenu"})
	@ResponseBody
	public static synchronized void initOtherMenu() throws Exception{
		// A new map is assigned before any group loads, and groups are added one by one. If an
		// exception occurs, the groups loaded so far remain and the exception is rethrown.
		otherMenu=new HashMap<String,Map<String,Object>>();
		String json=UTILSysProperty.getProp("其他菜单");
		// The property is a JSON object keyed by group name. Each value is a config map with
		// optional keys sql, sql_param, url, accept, reject and name.
		Map<String,Object> config=JsonUtil.toMapQuickly(json);
		Connection conn = null;
		try{
			conn= new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			for(Map.Entry<String,Object> entry:config.entrySet()){
				Map<String,Object> aconfig=(Map<String,Object>)entry.getValue();
				String sql=(String)aconfig.get("sql");
				List<Map<String,String>> records;
				// Without sql the group starts with no records, so only accept entries can give it
				// items.
				if(sql==null){
					records=new ArrayList<Map<String,String>>();
				}else{
					Map<String,Object> sql_param=(Map<String,Object>)aconfig.get("sql_param");
					if(sql_param!=null){
						// sql_param values are substituted into the sql template before it is run.
						sql=UTILString.formatString(sql, sql_param);
					}
					records=db.getListBySql(sql);
				}
				List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
				String url=(String)aconfig.get("url");
				for(Map<String,String> record:records){
					String act=record.get("act");
					// A record's own act column takes precedence as the item url; only when act is
					// null or empty is the url template filled from the record's columns.
					if(act==null||act.length()==0){
						act=UTILString.formatString(url, record);
					}
					Map<String,Object> item=new HashMap<String,Object>();
					item.put("name", record.get("pname"));
					item.put("url", act);
					item.put("record", record);
					items.add(item);
				}
				// accept entries are appended as fixed items, using the key as name and the value
				// as url, with no record attached.
				Map<String,Object> accept=(Map<String,Object>)aconfig.get("accept");
				if(accept!=null){
					for(Map.Entry<String,Object> oneaccept:accept.entrySet()){
						Map<String,Object> item=new HashMap<String,Object>();
						item.put("name", oneaccept.getKey());
						item.put("url", oneaccept.getValue());
						items.add(item);
					}
				}
				List<String> reject=(List<String>)aconfig.get("reject");
				if(reject!=null){
					for(String onereject:reject){
						int menu_size=items.size();
						// The loop walks backwards so removals do not shift the indexes still to
						// be visited. Every item whose name equals a reject entry, ignoring case,
						// is dropped, accept items included. For example, items named A, B and a
						// with reject [a] leave only B.
						for(int i=menu_size-1;i>=0;i--){
							Map<String,Object> item=items.get(i);
							if(onereject.equalsIgnoreCase(((String)item.get("name")))){
								items.remove(i);
							}
						}
					}
				}
				String groupname=entry.getKey();
				Map<String,Object> menu=new HashMap<String,Object>();
				menu.put("name", aconfig.get("name"));
				menu.put("groupname", groupname);
				menu.put("items", items);
				otherMenu.put(groupname, menu);//得到所有的其他菜单
			}
		}catch(Exception ex){
				ex.printStackTrace();
			throw ex;
		}finally{
			DbUtil.close(conn);
		}
	}

	/**
	 * 获取其他菜单
	 * @param group
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params={"method=getOtherMenu"})
	@ResponseBody
	public static  Map<String,Object> getOtherMenu(String group) throws Exception{
		// Lazy initialisation: the first caller builds the map while holding the class lock.
		// initOtherMenu, being static synchronized, takes that same lock.
		if(otherMenu==null){
			synchronized(SysMenuMangerAction.class){
				if(otherMenu==null){
					initOtherMenu();
				}
			}
		}
		// An unknown or null group returns null.
		return otherMenu.get(group);
	}

	/**
	 * 重构后的列表
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params={"method=newlist"})
	public ModelAndView newlist(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// The view gets only uuid and sysId; it loads its data by other requests.
		ModelAndView md=new ModelAndView(LIST_VIEW);
		String uuid=StringUtil.showNull(request.getParameter("uuid"));
		String sysId=StringUtil.showNull(request.getParameter("sysId"));
		md.addObject("sysId", sysId);
		md.addObject("uuid", uuid);
		return md;
	}
}
