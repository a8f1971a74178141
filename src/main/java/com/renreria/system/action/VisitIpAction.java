/*
 * Handles records of IP addresses allowed to log in under /visitIp.do, choosing the handler by the
 * method request parameter. The main, list and edit handlers, and the JSON-returning save and
 * delete, follow the same add-or-update and log-comparison pattern used for other record types.
 * Beyond those, updateState switches one record's enabled flag. loginIPPopedom, popedom and
 * popedomSave form the menu-grant flow for one IP record: the page reads the record's loginip, the
 * tree handler returns the menu tree together with the stored popedom value, and the save handler
 * stores the chosen menu ids and redirects back to the page. popedomOfDepartmentSave writes a
 * department grant row in k_userpopedom, updating it if present and inserting it otherwise. Every
 * handler opens its own connection and closes it in finally.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.sysmenu.SysMenuService;
import com.renreria.system.service.visitIp.VisitIp;
import com.renreria.system.service.visitIp.VisitIpService;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Ip限制登录访问Action
 */
@Controller
@RequestMapping("/visitIp.do")
public class VisitIpAction{

	/**
	 * Used for access messages (message, table label, request) and for error logging. The popedom
	 * and popedomOfDepartmentSave handlers print stack traces instead.
	 */
	private Log log = new LogCommon(VisitIpAction.class);
	
	// 主页面
	private static final String MAIN_VIEW = "sys/visitIp/main.jsp";
	// 编辑页面
	private static final String EDIT_VIEW = "sys/visitIp/edit.jsp";
	// 列表页面
	private static final String LIST_VIEW = "sys/visitIp/list.jsp";
	
	// ip限制登录权限授权页面
	private final static String POPEDOM = "sys/visitIp/popedom.jsp";
	
	
	/**
	 * 主页面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = {"method=main"})
	public ModelAndView main(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入IP限制访问登录主界面", "IP限制访问登录表", request);
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		// 组织机构id
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// An empty unitId falls back to the session user's organization, which assumes a
		// userSession attribute is present.
		if(unitId.equals("")) {
			UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}
		modelAndView.addObject("unitId",unitId);
		return modelAndView;
	}
	
	
	/**
	 * 列表页面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = {"method=list"})
	public ModelAndView list(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入IP限制访问登录列表界面", "IP限制访问登录表", request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		// 组织机构id
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// Unlike main, the list view gets unitId exactly as received, which may be empty.
		modelAndView.addObject("unitId",unitId);
		return modelAndView;
	}
	
	/**
	 * 编辑页面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = {"method=edit"})
	public ModelAndView edit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入IP限制访问登录编辑修改界面", "IP限制访问登录表", request);
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		// 编辑类型:add 新增     update 修改
		String editType = StringUtil.showNull(request.getParameter("editType"));
		// 主键
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		// 组织机构id
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			VisitIpService visitIpService = new VisitIpService();
			VisitIp visitIp = (VisitIp) visitIpService.query(conn, new Object[]{uuid});
			// A missing record means the form opens in add mode, with a fresh uuid, the given
			// organization, and state "是" so new entries start enabled.
			if(visitIp == null){
				editType = "add";
				visitIp = new VisitIp();
				visitIp.setUuid(StringUtil.getUUID());
				visitIp.setOrganid_(unitId);
				visitIp.setState("是");
			}else{
				editType = "update";
			}
			view.addObject("visitIp",visitIp);
		} catch (Exception e) {
			// On failure the view is still returned, with the request's editType and no visitIp
			// object.
			log.error(e.getMessage(), e);
		}finally{
			DbUtil.close(conn);
		}
		view.addObject("editType", editType);
		view.addObject("uuid", uuid);
		view.addObject("unitId", unitId);
		return view;
	}
	
	
	/**
	 * 保存
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = {"method=save"})
	public ModelAndView save(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String,String> resultMap = new HashMap<String, String>();
		// 请求参数
		VisitIp visitIp = WebUtil.handleRequestParams(VisitIp.class, request);
		// 编辑类型:add 新增     update 修改
		String editType = StringUtil.showNull(request.getParameter("editType"));
		Connection conn = null;
			try {
				conn = new DBConnect().getConnect();
				// Auto-commit is off so the write is committed once below, or rolled back in the
				// catch block.
				conn.setAutoCommit(false);
				// IP限制访问登录表service层
				VisitIpService visitIpService = new VisitIpService();
				// 获取日志信息对象
				LogInfo logInfo = new LogInfo(request);
				visitIpService.setLogInfo(logInfo);
				CompareBean visitIpCompareBean = new CompareBean();
				logInfo.setCompareBean(visitIpCompareBean);
				// The stored row is read first so the change log can compare old and new values.
				// For a new record the old bean is null.
				VisitIp oldVisitIp = (VisitIp) visitIpService.query(conn, new Object[]{visitIp.getUuid()});
				visitIpCompareBean.setOldBean(oldVisitIp);
				visitIpCompareBean.setNewBean(visitIp);
				// 新增
				if(editType.equals("add")){
					visitIpService.add(conn, visitIp);
				}else{
					visitIpService.update(conn, visitIp);
				}
				conn.commit();
				conn.setAutoCommit(true);
				resultMap.put("result", "1");
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				DbUtil.rollback(conn);
				resultMap.put("result", "0");
				resultMap.put("error", StringUtil.left(e.getMessage(), 500));
			}finally{
				DbUtil.close(conn);
			}
		// Writes a one-element JSON array such as [{"result":"0","error":"..."}]. Returning null
		// means no view is rendered.
		WebUtil.writeHtml(response, net.sf.json.JSONArray.fromObject(resultMap));
		return null;
	}
	
	/**
	 * 更新是否可用状态
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=updateState")
	public ModelAndView updateState(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		String state = StringUtil.showNull(request.getParameter("state"));
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			VisitIpService visitIpService = new VisitIpService();
			// If uuid matches no record, visitIp is null, the next call throws, and the client
			// gets result "0".
			VisitIp visitIp = (VisitIp) visitIpService.query(conn, new Object[]{uuid});
			// A state of "1" stores "是". Any other value, including an empty one, stores "否".
			if(state.equals("1")){
				visitIp.setState("是");
			}else{
				visitIp.setState("否");
			}
			// Written in the connection's default commit mode and without log info or a
			// CompareBean, unlike save.
			visitIpService.update(conn, visitIp);
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		}finally{
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, net.sf.json.JSONArray.fromObject(resultMap));
		return null;
	}
	
	
	/**
	 * 删除
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = {"method=delete"})
	public ModelAndView delete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String,String> resultMap = new HashMap<String, String>();
		// 请求参数
		VisitIp visitIp = WebUtil.handleRequestParams(VisitIp.class, request);
		Connection conn = null;
			try {
				conn = new DBConnect().getConnect();
				VisitIpService visitIpService = new VisitIpService();
				LogInfo logInfo = new LogInfo(request);
				visitIpService.setLogInfo(logInfo);
				// Deletes using the fields bound from the request, in the connection's default
				// commit mode.
				visitIpService.delete(conn, visitIp);
				resultMap.put("result", "1");
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				resultMap.put("result", "0");
				resultMap.put("error", StringUtil.left(e.getMessage(), 500));
			}finally{
				DbUtil.close(conn);
			}
		WebUtil.writeHtml(response, net.sf.json.JSONArray.fromObject(resultMap));
		return null;
	}
	
	
	/**
	 * IP限制授权页面
	 */
	@RequestMapping(params = "method=loginIPPopedom")
	public ModelAndView loginIPPopedom(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = new ModelAndView(POPEDOM);
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			com.renreria.framework.pub.db.DbUtil db = new com.renreria.framework.pub.db.DbUtil(conn);
			String uuid = StringTools.checkNull(request.getParameter("uuid"));
			// Reads the oa_visitip row whose uuid matches. That uuid is handed to the page as
			// roleId, which the tree and save handlers receive back.
			Map<String, String> m = db.get("oa_visitip", "uuid", uuid);
			modelAndView.addObject("roleId", uuid);
			modelAndView.addObject("loginIp", StringTools.checkNull(m.get("loginip")));
		}catch (Exception e) {
			// On failure the page is still shown, without roleId or loginIp.
			log.error(getClass(), e);
		}finally {
			DbUtil.close(conn);
		}
		return modelAndView;
	}
	
	/**
	 * 菜单树
	 */
	@RequestMapping(params = "method=popedom")
	public void popedom(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			SysMenuService menu = new SysMenuService(conn);
			String parentId = StringTools.checkNull(request.getParameter("parentId"));
			String roleId = StringTools.checkNull(request.getParameter("roleId"));
			if(parentId.equals("")) {
				// With no parentId, the tree starts from the root id "00".
				parentId = "00";
			}
			List<Map<String, Object>> l = menu.getMenuTree(parentId);	// 获取父节点下的所有子节点
			// Reads the popedom column of the same oa_visitip row. It is passed with the tree list
			// to getPopedemTree, and the list l is serialized afterwards, so anything that call
			// changes in l is part of the reply.
			String popedom = StringTools.checkNull(DbUtil.get(conn, "oa_visitip", "uuid", roleId, "popedom"));
			menu.getPopedemTree(l, popedom, false);
			response.setContentType("text/html;charset=utf-8");
			// "{}" is sent only when the tree list is null; otherwise the reply is a JSON array of
			// tree nodes.
			String json = "{}";
			if(l != null) {
				json = net.sf.json.JSONArray.fromObject(l).toString();
			}
			response.getWriter().write(json);
		}catch (Exception e) {
			// On failure nothing is written to the response body.
			e.printStackTrace();
		}finally {
			DbUtil.close(conn);
		}
	}
	
	/**
	 * 菜单授权保存
	 */
	@RequestMapping(params = "method=popedomSave")
	public void popedomSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			String roleId = StringTools.checkNull(request.getParameter("roleId"));
			String menuIds = StringTools.checkNull(request.getParameter("menuIds"));
			VisitIpService visitIpService = new VisitIpService();
			LogInfo logInfo = new LogInfo(request);
			visitIpService.setLogInfo(logInfo);
			visitIpService.savePopedom(conn, roleId, menuIds);
			// After saving, the browser is sent back to the grant page for the same record so it
			// reloads with the new grant. If saving throws, no redirect is sent.
			response.sendRedirect(request.getContextPath() + "/visitIp.do?method=loginIPPopedom&uuid=" + roleId);
		}catch (Exception e) {
			log.error(getClass(), e);
		}finally {
			DbUtil.close(conn);
		}
	}
	
	/**
	 * 保存部门授权
	 */
	@RequestMapping(params = "method=popedomOfDepartmentSave")
	public void popedomOfDepartmentSave( HttpServletRequest request, HttpServletResponse response ) throws Exception {
		String user_or_ip_id = request.getParameter("user_or_ip_id");
		String menuid = request.getParameter("menuid");
		String departmentid = request.getParameter("departmentid");
		String property = request.getParameter("property");
		
		// A missing departmentid is stored as empty and a missing property as "loginIp".
		// user_or_ip_id and menuid are used as received.
		if( departmentid == null ){
			departmentid = "";
		}
		if( property == null){
			property = "loginIp";
		}
		
		String responseJson = null;
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			
			String sql = "update k_userpopedom set departmentid = ? where userid = ? and menuid = ? and property = ?";
			// An update is tried first. If no row matches userid, menuid and property, for example
			// on the first grant for that pair, a row is inserted. The two statements run
			// separately, with no transaction around them.
			int affectedRows = DbUtil.executeUpdate(conn, sql, new Object[]{ departmentid, user_or_ip_id, menuid, property });
			
			if( affectedRows <= 0 ){
				sql = "insert into k_userpopedom(userid, menuid, departmentid, property) values(?,?,?,?)";
				affectedRows = DbUtil.executeUpdate(conn, sql, new Object[]{ user_or_ip_id, menuid, departmentid, property });
			}
			
			// The reply has the form {success:1}, carrying the affected-row count of whichever
			// statement ran last.
			responseJson = new StringBuilder("{success:").append(affectedRows).append("}").toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// On failure the reply has the form {exception:"...",cause:"..."}, built from the
			// exception's message and cause.
			responseJson = new StringBuilder("{exception:\"").append(e.getMessage()).append("\",cause:\"").append(e.getCause()).append("\"}").toString();
			
		} finally {
			DbUtil.close(conn);
		}
		
		// Both the success and the failure reply are written here and the writer is closed
		// afterwards.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.write(responseJson);
		out.close();
	}
	
	
}
