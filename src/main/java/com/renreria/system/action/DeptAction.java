/*
 * Spring MVC controller bound to /dept.do that picks a handler by the "method" request parameter,
 * rendering the department main, list and edit pages and serving save, delete, reorder and
 * has-user recount requests. Each data handler opens its own JDBC connection through DBConnect,
 * works through DeptService and UnitService, and closes the connection in a finally block with
 * DbUtil.close. The save, delete and updateHasUser handlers write a JSON array built from a map
 * with result "1" or "0" (plus an "error" text on failure) straight to the response and return
 * null, so no view is rendered. Only save switches off auto-commit and runs as one transaction.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.system.service.dept.Dept;
import com.renreria.system.service.dept.DeptService;
import com.renreria.system.service.unit.UnitService;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * 部门action
 */
@Controller
@RequestMapping("/dept.do")
public class DeptAction{

	//日志
	private Log log = new LogCommon(DeptAction.class);
	
	//主界面
	private static final String MAIN_VIEW="sys/dept/main.jsp";
	//编辑界面
	private static final String EDIT_VIEW="sys/dept/edit.jsp";
	//列表界面
	private static final String LIST_VIEW="sys/dept/list.jsp";

	/**
	 * 跳转主界面
	 */
	@RequestMapping(params = "method=main")
	public ModelAndView main(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		log.info("进入部门管理表主界面", "部门管理表",request);
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		return modelAndView;
	}
	/**
	 * 跳转列表界面
	 */
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入部门管理表列表界面", "部门管理表",request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		//机构ID
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// When no unitId is sent, the list falls back to the organ id of the logged-in user, read
		// from the "userSession" session attribute.
		if(unitId.equals("")){
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}
		modelAndView.addObject("unitId",unitId);
		return modelAndView;
	}
	/**
	 * 跳转编辑界面
	 */
	@RequestMapping(params = "method=edit")
	public ModelAndView edit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入部门管理表编辑界面", "部门管理表", request);
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		//编辑类型 add update
		String editType = StringUtil.showNull(request.getParameter("editType"));
		//部门ID
		String departId = StringUtil.showNull(request.getParameter("departId"));
		//机构ID
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		//数据库连接
		Connection conn = null;
		// The department is looked up by departId; an empty or unknown id gives null, which
		// selects the "add" branch below.
		try {
			conn = new DBConnect().getConnect();
			DeptService deptService = new DeptService();
			//读取编辑对象
			Dept dept= (Dept)deptService.query(conn,new Object[]{departId});
			//没有则创建对象
			if(dept==null){
				// A new department defaults to level0 "1" and isLeaf "1" and belongs to the unit
				// from the request; editType is always reset from the lookup result, so the
				// editType sent by the client is ignored.
				dept = new Dept();
				dept.setLevel0("1");
				dept.setIsLeaf("1");
				dept.setOrganId_(unitId);
				editType = "add";
			}else{
				editType = "update";
			}
			view.addObject("dept", dept);
		} catch (Exception e) {
			// A failed lookup is only logged: the edit view still renders, without a "dept" object
			// and with editType as the client sent it.
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}
		//放入界面
		view.addObject("editType", editType);
		view.addObject("departId", departId);
		view.addObject("unitId", unitId);
		return view;
	}
	/**
	 * 保存对象
	 */
	@RequestMapping(params = "method=save")
	public ModelAndView save(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//用于返回结果
		Map<String, String> resultMap = new HashMap<String, String>();
		//接受参数
		Dept dept = WebUtil.handleRequestParams(Dept.class, request);
		//编辑类型 add update
		String editType = StringUtil.showNull(request.getParameter("editType"));
		//机构ID
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		//数据库连接
		Connection conn = null;
		try {
			// Auto-commit is switched off so that the add or update and the has-user flag updates
			// commit or roll back together.
			conn = new DBConnect().getConnect();
			//开启事务
			conn.setAutoCommit(false);
			//机构服务
			UnitService unitService = new UnitService();
			//部门服务
			DeptService deptService = new DeptService();
			//日志
			LogInfo logInfo = new LogInfo(request);
			// The service gets the LogInfo whose CompareBean holds the stored department (looked
			// up by the submitted autoId) as the old bean and the submitted one as the new bean.
			deptService.setLogInfo(logInfo);
			
			//日志对比对象 old new
			CompareBean deptCompareBean = new CompareBean();
			logInfo.setCompareBean(deptCompareBean);
			//读取以前信息
			Dept oldDept = (Dept)deptService.query(conn,new Object[]{
					dept.getAutoId()});
			//旧bean
			deptCompareBean.setOldBean(oldDept);
			//新bean
			deptCompareBean.setNewBean(dept);
			
			// Any editType other than "add", including an empty one, takes the update path. An add
			// recomputes the has-user flags of every department of the unit and of the unit
			// itself; an update recomputes only this department's flag.
			if(editType.equals("add")){
				//增加到数据库
				deptService.add(conn, dept);
				//更新本机构部门及机构是否有用户
				deptService.updateHasUserByUnit(conn,unitId);
				unitService.updateHasUser(conn, unitId);
			}else{
				//更新到数据库
				deptService.update(conn, dept);
				//更新本部门是否有用户
				deptService.updateHasUser(conn,dept.getAutoId());
			}
			conn.commit();
			//恢复自动提交
			conn.setAutoCommit(true);
			//返回结果
			resultMap.put("result","1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			//回滚事务
			DbUtil.rollback(conn);
			//返回结果
			resultMap.put("result","0");
			// The error message is cut to 500 characters before it goes into the JSON reply.
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		//输出
		WebUtil.writeHtml(response,JSONArray.fromObject(resultMap));
		// The reply has already been written, so null tells Spring not to render a view.
		return null;
	}
	
	/**
	 * 删除
	 */
	@RequestMapping(params = "method=delete")
	public ModelAndView delete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//用于返回结果
		Map<String, String> resultMap = new HashMap<String, String>();
		//接受参数
		Dept dept = WebUtil.handleRequestParams(Dept.class, request);
		//机构ID
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		//数据库连接
		Connection conn = null;
		// Delete runs without switching off auto-commit, so no rollback is attempted if the unit
		// flag update fails after the delete.
		try {
			conn = new DBConnect().getConnect();
			//机构服务
			UnitService unitService = new UnitService();
			//部门服务
			DeptService deptService = new DeptService();
			//日志
			LogInfo logInfo = new LogInfo(request);
			deptService.setLogInfo(logInfo);

			//删除
			deptService.delete(conn, dept);
			// Only the unit's has-user flag is recomputed after the removal.
			unitService.updateHasUser(conn, unitId);
			//返回结果
			resultMap.put("result","1");
			// The deletion is logged only after both database calls have succeeded.
			log.info("删除部门ID为:"+dept.getAutoId()+"部门","部门管理",request);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			//返回结果
			resultMap.put("result","0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		//输出
		WebUtil.writeHtml(response,JSONArray.fromObject(resultMap));
		return null;
	}
	/**
	 * 排序
	 */
	@RequestMapping(params = "method=updateSort")
	public ModelAndView updateSort(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//参数
		String values = request.getParameter("values");
		// values is a comma-separated list of department ids in their new order; for "7,3,9" the
		// loop sets ordercode 0 on 7, 1 on 3 and 2 on 9.
		String[] vals = values.split(",");
		//数据库连接
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			String sql = "UPDATE k_department SET ordercode=? WHERE autoid=? ";
			// split drops trailing empty strings, so the else branch is reached only when values
			// holds nothing but commas, such as ",,".
			if(vals.length>0){
				for(int i=0;i<vals.length;i++){
					// Each id is updated by its own statement, with no transaction around the
					// loop.
					DbUtil.execute(conn, sql, new Object[]{i,vals[i]});
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			DbUtil.close(conn);
		}
		// Every path returns null without writing a reply, so the client gets an empty response
		// whether or not the update succeeded.
		return null;
	
	}
	/**
	 * 更新机构是否有部门、部门及机构是否有用户
	 */
	@RequestMapping(params = "method=updateHasUser")
	public ModelAndView updateHasUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//用于返回结果
		Map<String, String> resultMap = new HashMap<String, String>();
		//数据库连接
		Connection conn = null;
		try {
			// The no-argument overloads are used here, unlike the per-unit and per-department
			// calls in save and delete. They run in this order: unit has-department flags, then
			// department has-user flags, then unit has-user flags.
			conn = new DBConnect().getConnect();
			//机构服务
			UnitService unitService = new UnitService();
			//部门服务
			DeptService deptService = new DeptService();
			
			//更新机构是否有部门
			unitService.updateHasDept(conn);
			//更新部门是否有用户
			deptService.updateHasUser(conn);
			//更新机构是否有用户
			unitService.updateHasUser(conn);		
		
			//返回结果
			resultMap.put("result","1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			//返回结果
			resultMap.put("result","0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		//输出
		WebUtil.writeHtml(response,JSONArray.fromObject(resultMap));
		return null;
	}
}
