/*
 * Spring controller at /room.do that picks its handler from the "method" request parameter,
 * covering a room's main and list pages, edit, save, delete, and menu-permission assignment. Rooms
 * are keyed by uuid, and the permission handlers read the room row from ja_system_env. Every
 * handler that touches the database opens its own Connection and closes it in finally. Only save
 * runs in an explicit transaction. It follows the role controller's request and reply shapes, but
 * a new room gets its uuid and unit when the edit form is built, save defaults a blank sortflag to
 * "0", and delete uses the bound request fields instead of a stored lookup.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.room.Room;
import com.renreria.system.service.room.RoomService;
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
@RequestMapping("/room.do")
public class RoomAction {
	
	/**
	 * Shared logger; three-argument info calls add a module label and the request.
	 */
	private Log log = new LogCommon(RoomAction.class);

	private static final String MAIN_VIEW = "sys/room/main.jsp";
	
	private static final String EDIT_VIEW = "sys/room/edit.jsp";
	
	private static final String LIST_VIEW = "sys/room/list.jsp";
	
	private static final String POPEDOM = "sys/room/popedom.jsp";
	
	/**
	 * Main page for a unit's rooms. A blank unitId falls back to the organ id of the "userSession"
	 * session attribute, which must then exist.
	 */
	@RequestMapping(params="method=main")
	public ModelAndView main(HttpServletRequest request,HttpServletResponse response) throws Exception{
		log.info("进入房间设备管理主界面", "房间设备管理表", request);
		
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		if(unitId.equals("")){
    		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
    		unitId = userSession.getUserOrganId();
    	}
		
		modelAndView.addObject("unitId", unitId);
		
		return modelAndView;
	}
	
	/**
	 * Same unitId fallback as main, for the list page.
	 */
	@RequestMapping(params="method=list")
	public ModelAndView list(HttpServletRequest request,HttpServletResponse response) throws Exception{
		log.info("进入房间设备管理列表界面", "房间设备管理表", request);
		
 		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
 		
 		String unitId = StringUtil.showNull(request.getParameter("unitId"));
 		if(unitId.equals("")){
    		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
    		unitId = userSession.getUserOrganId();
    	}
 		
 		modelAndView.addObject("unitId", unitId);
 		
 		return modelAndView;
	}

	/**
	 * Loads a room by uuid for the edit form; editType becomes "add" when none is found and
	 * "update" otherwise. For a new room the model's "uuid" entry stays the requested value (often
	 * empty), while the "room" object carries the generated one.
	 */
	@RequestMapping(params="method=edit")
	public ModelAndView edit(HttpServletRequest request,HttpServletResponse response) throws Exception{
		log.info("进入房间设备管理编辑界面", "房间设备管理表", request);
		
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			
			RoomService roomService = new RoomService();
			Room room = (Room)roomService.query(conn, new Object[]{uuid});
			if(room == null){
				room = new Room();
				// A new room receives its key and owning unit here, before the form is shown.
				room.setUuid(StringUtil.getUUID());
				room.setOrganId_(unitId);
				editType = "add";
			}else {
				editType = "update";
			}
			
			view.addObject("room",room);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
		}finally {
			DbUtil.close(conn);
		}
		
		view.addObject("editType",editType);
		view.addObject("uuid",uuid);
		view.addObject("unitId",unitId);
		
		return view;
	}

	/**
	 * Binds request parameters onto a Room and adds or updates it in one transaction, replying
	 * with a one-element JSON array holding result "1", or result "0" with an error cut to 500
	 * characters.
	 */
	@RequestMapping(params="method=save")
	public ModelAndView save(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map<String,String> resultMap = new HashMap<String,String>();
		
		Room room = WebUtil.handleRequestParams(Room.class, request);
		String editType = StringUtil.showNull(request.getParameter("editType"));

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			conn.setAutoCommit(false);
			
			RoomService roomService = new RoomService();
			
			//处理排序字段
			if(StringUtil.showNull(room.getSortflag()).equals("")){
				room.setSortflag("0");
			}
			
			LogInfo logInfo = new LogInfo(request);
			roomService.setLogInfo(logInfo);
			CompareBean roomCompareBean = new CompareBean();
			logInfo.setCompareBean(roomCompareBean);
			
			// The stored version is read first so the CompareBean has the state before the change.
			Room oldRoom = (Room)roomService.query(conn, new Object[]{room.getUuid()});
			roomCompareBean.setOldBean(oldRoom);
			roomCompareBean.setNewBean(room);
			
			// Any editType other than exactly "add" runs update.
			if(editType.equals("add")){
				roomService.add(conn, room);
			}else{
				roomService.update(conn, room);
			}
			
			conn.commit();
			conn.setAutoCommit(true);
			
			resultMap.put("result", "1");
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbUtil.rollback(conn);
			
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		
		return null;
	}

	/**
	 * Deletes using a Room bound straight from request parameters, with no stored lookup, so the
	 * service receives only the fields the request supplied. Errors come back as result "0" with
	 * the message.
	 */
	@RequestMapping(params="method=delete")
	public ModelAndView delete(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map<String,String> resultMap = new HashMap<String,String>();
		
		Room room = WebUtil.handleRequestParams(Room.class, request);
		
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			
			RoomService roomService = new RoomService();
			LogInfo logInfo = new LogInfo(request);
			roomService.setLogInfo(logInfo);
			roomService.delete(conn, room);
			
			resultMap.put("result", "1");
			
			// Runs after the result is set; if it throws, the catch replaces the result with "0".
			log.info(new StringBuilder("删除房间ID为:").append(room.getUuid()).append("的房间").toString(),"机构设备配置管理", request);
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
	 * Reads the ja_system_env row for uuid so the permission page can show its roombh value; on an
	 * exception the page is returned without these entries.
	 */
	@RequestMapping(params="method=roomPopedom")
	public ModelAndView roomPopedom(HttpServletRequest request,HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView(POPEDOM);
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			com.renreria.framework.pub.db.DbUtil db = new com.renreria.framework.pub.db.DbUtil(conn);
			String uuid = StringTools.checkNull(request.getParameter("uuid"));
			Map<String,String> m = db.get("ja_system_env", "uuid", uuid);

			modelAndView.addObject("uuid", uuid);
			modelAndView.addObject("roomBH",StringTools.checkNull( m.get("roombh")));
			
		}catch (Exception e) {
			log.error(this.getClass(),e);
		}finally{
			DbUtil.close(conn);
		}
		return modelAndView;
	}
	
	/**
	 * Same menu-tree JSON as the role controller, but the popedom value passed to getPopedemTree
	 * comes from ja_system_env for the given uuid. A blank parentId means root "00", and a null
	 * tree replies "{}".
	 */
	@RequestMapping(params="method=popedom")
	public void popedom(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			SysMenuService menu = new SysMenuService(conn);
			String parentId = StringTools.checkNull(request.getParameter("parentId"));
			String uuid = StringTools.checkNull(request.getParameter("uuid"));
			if(parentId.equals("")) parentId = "00";
			List<Map<String,Object>> l = menu.getMenuTree(parentId);
			String popedom = StringTools.checkNull(DbUtil.get(conn, "ja_system_env", "uuid", uuid,"popedom"));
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
	 * Same k_userpopedom upsert as the role controller, except a missing property defaults to
	 * "room".
	 */
	@RequestMapping(params="method=popedomOfDepartmentSave")
	public void popedomOfDepartmentSave(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String user_or_role_id = request.getParameter("user_or_role_id");
		String menuid = request.getParameter("menuid");
		String departmentid = request.getParameter("departmentid");
		String property = request.getParameter("property");
		
		if(departmentid == null) departmentid = "";
		if(property == null) property = "room";
		
		String responseJson = null;
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			String sql = "update k_userpopedom set departmentid = ? where userid = ? and menuid = ? and property = ?";
			int affectedRows = DbUtil.executeUpdate(conn, sql, new Object[]{departmentid,user_or_role_id,menuid,property});
			// Zero updated rows means no row exists yet for this userid, menuid and property, so
			// one is inserted; the insert's count goes into the reply.
			if(affectedRows <= 0){
				sql = "insert into k_userpopedom(userid, menuid, departmentid, property) values(?,?,?,?)";
				affectedRows = DbUtil.executeUpdate(conn, sql, new Object[]{user_or_role_id,menuid,departmentid,property});
			}
			
			responseJson = new StringBuilder("{success:").append(affectedRows).append("}").toString();
		}catch (Exception e) {
			e.printStackTrace();
			responseJson = new StringBuilder("{exception:\"").append(e.getMessage()).append("\",cause:\"").append(e.getCause()).append("\"}").toString();
		}finally{
			DbUtil.close(conn);
		}
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
        out.write(responseJson); 
        out.close();
	}
	
	/**
	 * Saves menuIds as the room's permissions, then redirects to roomPopedom with the same uuid;
	 * on an exception it only logs, with no redirect.
	 */
	@RequestMapping(params="method=popedomSave")
	public void popedomSave(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Connection conn=null;
		try{
			conn=new DBConnect().getConnect();
			String uuid = StringTools.checkNull(request.getParameter("uuid"));
			String menuIds = StringTools.checkNull(request.getParameter("menuIds"));
			RoomService roomService = new RoomService();
			LogInfo logInfo = new LogInfo(request);
			roomService.setLogInfo(logInfo);
			roomService.savePopedom(conn, uuid, menuIds);
			response.sendRedirect(new StringBuilder(request.getContextPath()).append("/room.do?method=roomPopedom&uuid=").append(uuid).toString());
		}catch (Exception e) {
			log.error(this.getClass(),e);
		}finally{
			DbUtil.close(conn);
		}
	}
}
