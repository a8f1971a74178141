/*
 * Spring controller at /roleNew.do that picks its handler from the "method" request parameter,
 * covering role list, edit, save and delete, menu-permission assignment, and user-to-role
 * authorization. Every handler that touches the database opens its own Connection through
 * DBConnect and closes it in a finally block through DbUtil.close. The save and userRoleSave
 * handlers turn auto-commit off and then commit or roll back. Handlers that answer with JSON or
 * plain text write straight to the response and return null or void, so no view is rendered.
 * Before each service call that changes data, a LogInfo built from the request is attached to
 * RoleService; save also gives it a CompareBean holding the old and new role.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.role.Role;
import com.renreria.system.service.role.RoleService;
import com.renreria.system.service.sysmenu.SysMenuService;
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

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/roleNew.do")
public class RoleNewAction {
	
	/**
	 * Shared logger; the three-argument info calls also pass a module label and the request so the
	 * entry records request context.
	 */
	private Log log = new LogCommon(RoleNewAction.class);

	private static final String LIST_VIEW = "sys/role/list.jsp";
	
	private static final String EDIT_VIEW = "sys/role/edit.jsp";
	
	private static final String POPEDOM = "sys/role/popedom.jsp";
	
	private static final String USER_ROLE_VIEW = "sys/role/UserRole.jsp";
	
	private static final String USER_ROLE_MAIN_VIEW = "sys/role/UserRoleMain.jsp";
	
	/**
	 * Logs the visit and returns the list page with an empty model.
	 */
	@RequestMapping(params="method=list")
	public ModelAndView list(HttpServletRequest request,HttpServletResponse response) throws Exception{
		log.info("进入角色管理列表界面", "角色管理表", request);
		
 		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
 		
 		return modelAndView;
	}

	/**
	 * Loads one role by roleId for the edit form. The editType parameter is overwritten: it
	 * becomes "add" when the query returns null and "update" when a role is found. If the lookup
	 * throws, no "role" object is added, but editType (still the request's value) and roleId are
	 * added anyway.
	 */
	@RequestMapping(params="method=edit")
	public ModelAndView edit(HttpServletRequest request,HttpServletResponse response) throws Exception{
		log.info("进入角色管理编辑界面", "角色管理表", request);
		
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String roleId = StringUtil.showNull(request.getParameter("roleId"));
		
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			RoleService roleService = new RoleService();
			Role role = (Role)roleService.query(conn, new Object[]{roleId});
			// Whether the role exists in storage decides add or update, whatever the caller sent.
			if(role == null){
				role = new Role();
				editType = "add";
			}else {
				editType = "update";
			}
			
			view.addObject("role",role);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
		}finally {
			DbUtil.close(conn);
		}
		
		view.addObject("editType",editType);
		view.addObject("roleId",roleId);
		
		return view;
	}

	/**
	 * Binds request parameters onto a Role, then adds or updates it in one transaction. The reply
	 * is a one-element JSON array, e.g. [{"result":"1"}] on success or
	 * [{"result":"0","error":"..."}] on failure.
	 */
	@RequestMapping(params="method=save")
	public ModelAndView save(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map<String,String> resultMap = new HashMap<String,String>();
		
		Role role = WebUtil.handleRequestParams(Role.class, request);
		String editType = StringUtil.showNull(request.getParameter("editType"));

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// With auto-commit off, the add or update and any writes the service makes on this
			// connection commit or roll back together.
			conn.setAutoCommit(false);
			
			RoleService roleService = new RoleService();
			LogInfo logInfo = new LogInfo(request);
			roleService.setLogInfo(logInfo);
			CompareBean roleCompareBean = new CompareBean();
			logInfo.setCompareBean(roleCompareBean);
			
			// The stored version is read before the write so the CompareBean holds the state
			// before the change for the change log. For a new id the query result is expected to
			// be null.
			Role oldRole = (Role)roleService.query(conn,new Object[]{role.getId()});
			roleCompareBean.setOldBean(oldRole);
			roleCompareBean.setNewBean(role);
			
			// Only the exact string "add" takes the add path; an empty or any other editType runs
			// update.
			if(editType.equals("add")){
				roleService.add(conn, role);
			}else{
				roleService.update(conn, role);
			}
			
			conn.commit();
			// Auto-commit is restored only after a successful commit; on failure the catch rolls
			// back and the connection is closed with auto-commit still off.
			conn.setAutoCommit(true);
			
			resultMap.put("result", "1");
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbUtil.rollback(conn);
			
			resultMap.put("result", "0");
			// The error text sent to the client is shortened with StringUtil.left to 500
			// characters.
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		
		return null;
	}

	/**
	 * Looks up the role by roleId and deletes it through the service without an explicit
	 * transaction. Any exception from the lookup, the delete or the log line is reported as result
	 * "0" with its message.
	 */
	@RequestMapping(params="method=delete")
	public ModelAndView delete(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map<String,String> resultMap = new HashMap<String,String>();
		
		String roleId = StringUtil.showNull(request.getParameter("roleId"));
		
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			
			RoleService roleService = new RoleService();
			Role role = (Role)roleService.query(conn, new Object[]{roleId});
			LogInfo logInfo = new LogInfo(request);
			roleService.setLogInfo(logInfo);
			roleService.delete(conn, role);
			
			// Set before the log line; if that line throws, the catch overwrites this with "0".
			resultMap.put("result", "1");
			
			log.info(new StringBuilder("删除角色ID为:").append(role.getId()).append("的角色").toString(),"角色管理", request);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		
		return null;
	}
	
	/**
	 * Reads the k_role row for the given id so the permission page can show the role name; on an
	 * exception the page is still returned without roleId or roleName.
	 */
	@RequestMapping(params="method=rolePopedom")
	public ModelAndView rolePopedom(HttpServletRequest request,HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView(POPEDOM);
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			com.renreria.framework.pub.db.DbUtil db = new com.renreria.framework.pub.db.DbUtil(conn);
			String id = StringTools.checkNull(request.getParameter("id"));
			Map<String,String> m = db.get("k_role", "id", id);

			modelAndView.addObject("roleId", id);
			modelAndView.addObject("roleName",StringTools.checkNull( m.get("rolename")));
			
		}catch (Exception e) {
			log.error(this.getClass(),e);
		}finally{
			DbUtil.close(conn);
		}
		return modelAndView;
	}
	
	/**
	 * Stores the submitted menuIds string as the role's permissions, then redirects back to
	 * rolePopedom with the same id so the page reloads with the saved state. If anything throws,
	 * the error is only logged and no redirect is sent.
	 */
	@RequestMapping(params="method=popedomSave")
	public void popedomSave(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Connection conn=null;
		try{
			conn=new DBConnect().getConnect();
			String roleId=StringTools.checkNull(request.getParameter("roleId"));
			String menuIds=StringTools.checkNull(request.getParameter("menuIds"));
			RoleService roleService = new RoleService();
			LogInfo logInfo = new LogInfo(request);
			roleService.setLogInfo(logInfo);
			roleService.savePopedom(conn, roleId, menuIds);
			response.sendRedirect(new StringBuilder(request.getContextPath()).append("/roleNew.do?method=rolePopedom&id=").append(roleId).toString());
		}catch (Exception e) {
			log.error(this.getClass(),e);
		}finally{
			DbUtil.close(conn);
		}
	}
	/**
	 * Resolves roleId and unitId for the authorization frame page. When unitId is blank it falls
	 * back to the organ id of the "userSession" session attribute, so that attribute must be
	 * present in that case.
	 */
	@RequestMapping(params="method=userRolemain")    //单位------->角色---------->用户授权
	   public ModelAndView userRolemain(HttpServletRequest request,HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView(USER_ROLE_MAIN_VIEW);
		String roleId = StringTools.checkNull(request.getParameter("roleId"));
		String unitId = StringTools.checkNull(request.getParameter("unitId"));
		if(unitId.equals("")){
       		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
       		unitId = userSession.getUserOrganId();
       	}
		modelAndView.addObject("roleId", roleId);
		modelAndView.addObject("unitId", unitId);
		return modelAndView;
	   }
		/**
		 * Same parameter handling and unitId fallback as userRolemain, but renders the inner
		 * user-role view.
		 */
		@RequestMapping(params="method=userRole")
        public ModelAndView userRole(HttpServletRequest request,HttpServletResponse response) throws Exception{
        	ModelAndView mv = new ModelAndView(USER_ROLE_VIEW);
        	String roleId = StringTools.checkNull(request.getParameter("roleId"));
        	String unitId = StringTools.checkNull(request.getParameter("unitId"));
        	if(unitId.equals("")){
        		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
        		unitId = userSession.getUserOrganId();
        	}
        	mv.addObject("roleId", roleId);
        	mv.addObject("unitId", unitId);
        	return mv;
        }
		/**
		 * Passes the raw pope, roleId and unitId parameters (null when absent) to saveUserRole in
		 * a single transaction. Replies with plain text "ok" on success or "no" after rolling
		 * back.
		 */
		@RequestMapping(params="method=userRoleSave")
        public ModelAndView userRoleSave(HttpServletRequest request,HttpServletResponse response) throws Exception{
        	String pope  = request.getParameter("pope");
        	String roleId = request.getParameter("roleId");
        	String unitId = request.getParameter("unitId");
        	Connection conn = null;
        	try{
        		conn = new DBConnect().getConnect();
        		conn.setAutoCommit(false);
        		Map<String,String> data = new HashMap<String,String>();
        		data.put("unitId", unitId);
        		data.put("roleId", roleId);
        		data.put("pope", pope);
        		RoleService roleService = new RoleService();
        		LogInfo logInfo = new LogInfo(request);
    			roleService.setLogInfo(logInfo);
        		roleService.saveUserRole(conn, data);
        		conn.commit();
        		conn.setAutoCommit(true);
        		log.info("角色授权更新","角色权限配置",request);
        		WebUtil.writeHtml(response, "ok");
        	}catch(Exception e){
        		// This error overload also records the module label and the request.
        		log.error(e.getMessage(), e,"角色权限配置",request);
        		DbUtil.rollback(conn);
        		response.getWriter().print("no");
        	}finally{
        		DbUtil.close(conn);
        	}
    		return null;
        }
	
	/**
	 * Returns the menu subtree under parentId as JSON, with the role's stored popedom value from
	 * k_role passed to getPopedemTree along with the tree. A missing parentId means the root "00".
	 * If the tree is null the reply is "{}"; exceptions are only printed, leaving the response
	 * body empty.
	 */
	@RequestMapping(params="method=popedom")
	public void popedom(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			SysMenuService menu = new SysMenuService(conn);
			String parentId = StringTools.checkNull(request.getParameter("parentId"));
			String roleId = StringTools.checkNull(request.getParameter("roleId"));
			if(parentId.equals("")) parentId = "00";
			List<Map<String,Object>> l = menu.getMenuTree(parentId);
			String popedom = StringTools.checkNull(DbUtil.get(conn, "k_role", "id", roleId,"popedom"));
			menu.getPopedemTree(l,popedom,false);
			response.setContentType("text/html;charset=utf-8");
			String json = "{}";
			if (l != null){
				json = JSONArray.fromObject(l).toString();
			}
			response.getWriter().write(json);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}
	
	/**
	 * Upserts one k_userpopedom row keyed by userid, menuid and property, setting its
	 * departmentid. A missing property defaults to "role" and a missing departmentid to "". The
	 * reply has the form {success:n}, where n is the affected row count.
	 */
	@RequestMapping(params="method=popedomOfDepartmentSave")
	public void popedomOfDepartmentSave(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String user_or_role_id = request.getParameter("user_or_role_id");
		String menuid = request.getParameter("menuid");
		String departmentid = request.getParameter("departmentid");
		String property = request.getParameter("property");
		
		if(departmentid == null) departmentid = "";
		if(property == null) property = "role";
		
		String responseJson = null;
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			String sql = "update k_userpopedom set departmentid = ? where userid = ? and menuid = ? and property = ?";
			int affectedRows = DbUtil.executeUpdate(conn, sql, new Object[]{departmentid,user_or_role_id,menuid,property});
			// Example: no row yet for user "5" and menu "0101" makes the update return 0, the
			// insert then adds the row, affectedRows becomes 1, and the reply is {success:1}.
			if(affectedRows <= 0){
				sql = "insert into k_userpopedom(userid, menuid, departmentid, property) values(?,?,?,?)";
				affectedRows = DbUtil.executeUpdate(conn, sql, new Object[]{user_or_role_id,menuid,departmentid,property});
			}
			
			responseJson = new StringBuilder("{success:").append(affectedRows).append("}").toString();
		}catch (Exception e) {
			e.printStackTrace();
			// On failure the reply carries the exception message and its cause's string form
			// instead of a count.
			responseJson = new StringBuilder("{exception:\"").append(e.getMessage()).append("\",cause:\"").append(e.getCause()).append("\"}").toString();
		}finally{
			DbUtil.close(conn);
		}
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
        out.write(responseJson); 
        out.close();
	}
	
}
