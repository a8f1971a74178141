/*
 * A Spring MVC controller on /systemManger.do that picks a handler by the "method" request
 * parameter to list, edit, save and delete system records and to give a system its menu
 * permissions. Page handlers return a ModelAndView for a JSP. The AJAX handlers write their reply
 * straight to the response and return null: remove and save send a JSON array with "result" 1 or 0
 * and an "error" message. Each handler opens its own connection and closes it in finally. For
 * permissions, sysPopedom shows the page, popedom returns the menu tree as JSON with the stored
 * popedom string, and popedomSave stores the chosen menu ids and then redirects back to
 * sysPopedom.
 */
package com.renreria.system.action.sys;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.sysmenu.SysMenuService;
import com.renreria.system.service.systemManger.SystemManger;
import com.renreria.system.service.systemManger.SystemMangerService;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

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

/**
 *	系统管理
 */
@Controller
@RequestMapping("/systemManger.do")
public class SystemMangerAction {
	private Log log = new LogCommon(SystemMangerAction.class);
	private static final String LIST_VIEW = "sys/systemManger/list.jsp";
	private static final String EDIT_VIEW = "sys/systemManger/edit.jsp";
	private static final String POPEDOM = "sys/systemManger/popedom.jsp";	//权限分配
	
	/**
	 * 系统管理
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request,HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		// If no one is logged in this attribute is null, and the cast passes that null on to the
		// view unchanged.
		UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
		String view = StringUtil.showNull(request.getParameter("view"));	//取得查询条件
		modelAndView.addObject("userSession",userSession);	//当前登录人
		modelAndView.addObject("view",view);
		return modelAndView;
	}
	
	/**
	 * 加载添加界面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=add")
	public ModelAndView add(HttpServletRequest request,HttpServletResponse response) throws Exception{
			ModelAndView modelAndView = new ModelAndView(EDIT_VIEW);
			// No record is loaded here, unlike edit, so the view gets only the two parameters and
			// no systemManger object.
			String editType = StringTools.checkNull(request.getParameter("editType"));
			String sysId = StringTools.checkNull(request.getParameter("sysId"));
			modelAndView.addObject("sysId",sysId);
			modelAndView.addObject("editType",editType);
			return modelAndView;
	}
	
	/**
	 * 加载修改界面
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(params = "method=edit")
	public ModelAndView edit(HttpServletRequest request,HttpServletResponse response){
		Connection conn = null;
		ModelAndView modelAndView = new ModelAndView(EDIT_VIEW);
		String editType = StringTools.checkNull(request.getParameter("editType"));
		String sysId = StringTools.checkNull(request.getParameter("sysId"));
		try {
			conn = new DBConnect().getConnect();//打开链接
			SystemMangerService systemMangerService = new SystemMangerService();//实例化systemMangerService
			// The lookup takes the id wrapped in an Object array, the same form used by remove,
			// save and popedomSave.
			SystemManger systemManger = (SystemManger) systemMangerService.query(conn, new Object[]{sysId});//通过id 查找
			modelAndView.addObject("systemManger",systemManger);
			modelAndView.addObject("editType",editType);
			modelAndView.addObject("sysId",sysId);
		} catch (Exception e) {
			// On failure the view is still returned, but the objects added after the failing call
			// are missing from it.
			log.error(e.getMessage(), e, "系统管理", request);
		}finally{
			DbUtil.close(conn);
		}
		return modelAndView;
	}
	
	/**
	 * 删除系统
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(params = "method=remove")
	public ModelAndView remove(HttpServletRequest request,HttpServletResponse response){
		Map<String, String> resultMap = new HashMap<String, String>();//用来返回是否更新成功，返回前台解析
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();//打开链接
			String sysId = StringUtil.showNull(request.getParameter("sysId"));
			SystemMangerService systemMangerService = new SystemMangerService();
			// The record is loaded first because the service's delete takes the entity, not the
			// id.
			SystemManger systemManger = (SystemManger) systemMangerService.query(conn, new Object[]{sysId});//获取一个实例
			systemMangerService.delete(conn, systemManger);//删除一个manger对象
			// "1" is set only when both the lookup and the delete finish without an exception.
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e, "系统名称管理", request);
			resultMap.put("result", "0");
			// The message is cut down with StringUtil.left to a length of 500, so the reply stays
			// small.
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		}finally{
			DbUtil.close(conn);
		}
		// JSONArray wraps the single map in an array, so the front end reads a reply like
		// [{"result":"1"}].
		WebUtil.writeHtml(response, net.sf.json.JSONArray.fromObject(resultMap));
		return null;
	}
	/**
	 * 系统管理-保存方法
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=save")
	public ModelAndView save(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map<String, String> resultMap = new HashMap<String, String>();//用来返回是否更新成功，返回前台解析
		//根据提交的参数创建对象并实例化
		SystemManger systemManger = WebUtil.handleRequestParams(SystemManger.class, request);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		//连接数据库，保存数据
		Connection conn = null;
		SystemManger oldSystemManger = null;
		try {
			conn = new DBConnect().getConnect();//链接数据库
			// With auto-commit off, the write and anything the service records through logInfo
			// either commit together or roll back together.
			conn.setAutoCommit(false);//设置是否自动提交
			//处理系统对象
			SystemMangerService systemMangerService = new SystemMangerService();//实例化systemMangerService
			LogInfo logInfo = new LogInfo(request);//获取当前loginInfo
			systemMangerService.setLogInfo(logInfo);//将logInfo set进systemMangerService
			//更新前后对比bean
			CompareBean compareBean = new CompareBean();//实例化更新前后对比bean
			logInfo.setCompareBean(compareBean);
			// The stored record is read before the write, so compareBean can hold the state before
			// and after the change.
			oldSystemManger = (SystemManger) systemMangerService.query(conn, new Object[]{systemManger.getSysid()});//获取更新前的系统信息
			compareBean.setOldBean(oldSystemManger);//设置原数据
			compareBean.setNewBean(systemManger);//设置新数据
			// Only the exact value "add" inserts; any other value, including an empty one, runs an
			// update.
			if(editType.equals("add")){
				systemMangerService.add(conn,systemManger);
			}else{
				systemMangerService.update(conn, systemManger);//更新系统信息
			}
			//前端结果返回
			resultMap.put("result", "1");
			conn.commit();//事务提交
			// Auto-commit is switched back on before the connection is closed in finally.
			conn.setAutoCommit(true);//设置是否自动提交
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any exception from the lookup onward is rolled back, so nothing is left
			// half-written.
			DbUtil.rollback(conn);//手动回滚事务
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		}finally{
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, net.sf.json.JSONArray.fromObject(resultMap));
		return null;
		
	}
	
	/**
	 * 系统管理删除系统前，统计该系统下的菜单数量
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=delSystem")
	public ModelAndView delSystem(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String sysId = StringUtil.showNull(request.getParameter("sysId"));//获取系统id（sysid）
		//连接数据库，查询数据
		Connection conn = null;
		String sql = "";
		try {
			conn = new DBConnect().getConnect();//链接数据库
			// This counts the s_sysmenu rows that belong to the system, so the page can see
			// whether menus still hang under it before it deletes.
			sql = "select COUNT(*) COUNTS from `s_sysmenu` WHERE sysid=?";
			Object[] obj = DbUtil.getOneObject2Array(conn, sql, new Object[]{sysId});
			// The reply is built by hand: a system with 3 menus gives [{count:'3'}]. If an
			// exception occurs, nothing is written.
			WebUtil.writeHtml(response, "[{count:'"+obj[0]+"'}]");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}finally{
			DbUtil.close(conn);
		}
		return null;
	}
	
	/**
	 * 系统权限配置
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params="method=sysPopedom")
	public ModelAndView sysPopedom(HttpServletRequest request,HttpServletResponse response)throws Exception{
		ModelAndView model = new ModelAndView(POPEDOM);
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			com.renreria.framework.pub.db.DbUtil db = new com.renreria.framework.pub.db.DbUtil(conn);
			String uuid = StringTools.checkNull(request.getParameter("uuid"));
			// This reads the s_system row whose sysid equals the uuid parameter; only its sysname
			// is used.
			Map<String, String>m = db.get("s_system", "sysid", uuid);
			model.addObject("uuid", uuid);
			model.addObject("sysname", StringTools.checkNull(m.get("sysname")));
		} catch (Exception e) {
			log.error(this.getClass(),e);
		}finally{
			DbUtil.close(conn);
		}
		return model;
	}
	
	/**
	 * 系统
	 * 权限设置|树
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(params = "method=popedom")
	public void popedom(HttpServletRequest request,HttpServletResponse response)throws Exception {
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			SysMenuService menu = new SysMenuService(conn);
			String parentId = StringTools.checkNull(request.getParameter("parentId"));
			String uuid  = StringTools.checkNull(request.getParameter("uuid"));
			if (parentId.equals("")) {
				// An empty parentId starts the tree from the root id "00".
				parentId = "00";
			}
			List<Map<String, Object>> l = menu.getMenuTree(parentId);
			String popedom = StringTools.checkNull(DbUtil.get(conn, "s_system", "sysid", uuid, "popedom"));
			// The return value is not used; the list l is what gets serialized next.
			menu.getPopedemTree(l, popedom, false);

			response.setContentType("text/html;charset=utf-8");
			// If there is no tree list, the reply is the empty object "{}" and not an array.
			String json = "{}";
			if (l != null) {
				json = net.sf.json.JSONArray.fromObject(l).toString();
			}
			response.getWriter().write(json);

		} catch (Exception e) {
		    // Errors are only printed, so the client may get an empty response.
		    e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}
	
	/**
	 * 系统
	 * 权限设置:保存
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(params = "method=popedomSave")
	public void popedomSave(HttpServletRequest request,HttpServletResponse response) throws Exception {
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			String uuid = StringTools.checkNull(request.getParameter("uuid"));
			// The menuIds string is stored as given in the system's popedom field, with no
			// parsing.
			String menuIds = StringTools.checkNull(request.getParameter("menuIds"));
			SystemMangerService systemMangerService = new SystemMangerService();
			LogInfo logInfo = new LogInfo(request);//获取当前loginInfo
			systemMangerService.setLogInfo(logInfo);
			SystemManger systemManger = (SystemManger) systemMangerService.query(conn, new Object[]{uuid});
			// For an unknown uuid nothing is updated, but the redirect below still happens.
			if (systemManger != null) {
				systemManger.setPopedom(menuIds);
				systemMangerService.update(conn, systemManger);//更新系统信息
			}
			// The redirect reloads the permission page for the same system.
			response.sendRedirect(request.getContextPath()
					+ "/systemManger.do?method=sysPopedom&uuid=" + uuid);
		} catch (Exception e) {
			log.error(this.getClass(),e);
		} finally {
			DbUtil.close(conn);
		}

	}
}
