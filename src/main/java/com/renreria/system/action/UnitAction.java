/*
 * Spring controller at /unit.do that picks a handler by the "method" request parameter to show and
 * maintain organisation (unit) records. The main, list and edit handlers return JSP views with
 * model values, and edit loads a Unit to decide whether the form adds or updates. The save, delete
 * and initParam handlers call UnitService and write a JSON array holding "result" ("1" or "0")
 * and, on failure, "error", then return null so no view is rendered. Each database handler opens
 * its own DBConnect connection and closes it in finally.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.system.service.unit.Unit;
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

@Controller
@RequestMapping(value="/unit.do")
public class UnitAction {
	/**
	 * 日志操作对象
	 */
	private Log log = new LogCommon(UnitAction.class);
	/**
	 * 机构信息表主界面
	 * */
	private static final String MAIN_VIEW = "sys/unit/main.jsp"; //主页面
	private static final String EDIT_VIEW = "sys/unit/edit.jsp"; //编辑页面
	private static final String LIST_VIEW = "sys/unit/list.jsp"; //列表界面
	
	@RequestMapping(params="method=main")
	public ModelAndView main(HttpServletRequest request, HttpServletResponse response) throws Exception{
		//log记录
		log.info("进入机构信息表主界面", "机构信息表", request);
		//声明ModelAndView
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		//返回页面
		return modelAndView;
	}
	
	@RequestMapping(params="method=list")
	public ModelAndView list(HttpServletRequest request, HttpServletResponse response) throws Exception{
		log.info("进入机构信息表列表界面", "机构信息表", request);
		//声明ModelAndView
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		//获取参数，部门ID
		String departId = StringUtil.showNull(request.getParameter("departId"));
		// An empty or missing departId falls back to the organ ID of the logged-in user, read from
		// the "userSession" session attribute, so this branch needs that attribute to be set.
		if (departId.equals("")) {
			//如果departId为空，则使用当前用户机构信息赋值
			UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
			departId = userSession.getUserOrganId();
		}
		//父机构ID
		String parentId = StringUtil.showNull(request.getParameter("parentId"));
		// With no parentId the department is treated as its own parent, so departId "D1" gives
		// parentId "D1".
		if (parentId.equals("")) {
			//如果父机构ID为空，默认当前机构为父机构
			parentId = departId;
		}
		modelAndView.addObject("departId", departId);
		modelAndView.addObject("parentId", parentId);
		//返回列表界面
		return modelAndView;
	}
	
	@RequestMapping(params="method=edit")
	public ModelAndView edit(HttpServletRequest request, HttpServletResponse response) throws Exception{
		log.info("进入机构信息表编辑界面", "机构信息表", request);
		//声明ModelAndView
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		//编辑类型
		String editType = StringUtil.showNull(request.getParameter("editType"));
		//部门ID
		String departId = StringUtil.showNull(request.getParameter("departId"));
		//父机构ID
		String parentId = StringUtil.showNull(request.getParameter("parentId"));
		//数据库连接
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			UnitService unitService = new UnitService();
			//查询机构信息对象
			Unit unit = (Unit)unitService.query(conn, new Object[]{departId});
			// A null result means no record matches departId, for example an empty departId for a
			// new unit. A blank Unit is then built under parentId, and editType is forced to "add"
			// whatever the request sent.
			if (unit == null) {
				//如果unit为空则代表是新增加的
				unit = new Unit();
				unit.setParentDepartId(parentId);
				editType = "add";
			} else {
				editType = "update";
			}
			view.addObject("unit", unit);
		} catch (Exception e) {
			// On failure only the log is written; the view is still returned, without a "unit"
			// object.
			log.error(e.getMessage(),e);
		} finally {
			//关闭数据库连接
			DbUtil.close(conn);
		}
		// If the lookup failed, editType keeps the value from the request.
		view.addObject("editType", editType);
		view.addObject("departId", departId);
		view.addObject("parentId", parentId);
		//返回编辑页面
		return view;
	}
	
	@RequestMapping(params="method=save")
	public ModelAndView save(HttpServletRequest request, HttpServletResponse response) throws Exception{
		//声明方法执行返回map内容
		Map<String, String> resultMap = new HashMap<String, String>();
		//处理属性，将request内容转化为unit对象
		Unit unit = WebUtil.handleRequestParams(Unit.class, request);
		//编辑类型
		String editType = StringUtil.showNull(request.getParameter("editType"));
		//原父机构ID
		String parentId = StringUtil.showNull(request.getParameter("parentId"));
		//数据库连接
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			//保存内容事务开启
			conn.setAutoCommit(false);
			UnitService unitService = new UnitService();
			LogInfo logInfo = new LogInfo(request);
			unitService.setLogInfo(logInfo);
			CompareBean unitCompareBean = new CompareBean();
			logInfo.setCompareBean(unitCompareBean);
			// The existing record is loaded before any change, so the CompareBean holds the before
			// and after states for the change log. For an add there is normally no old record.
			Unit oldUnit = (Unit)unitService.query(conn, new Object[]{unit.getDepartId()});
			unitCompareBean.setOldBean(oldUnit);
			unitCompareBean.setNewBean(unit);
			// Any editType other than "add", including an empty one, takes the update path.
			if (editType.equals("add")) {
				//新增方法
				unitService.add(conn, unit);
				//新增后更新父机构内部码
				unitService.updateInnerCode(conn, parentId);
			} else {
				//修改机构信息方法
				unitService.update(conn, unit);
				//如果父机构发生变化则计算新父机构内部码
				if (!parentId.equals(unit.getParentDepartId())) {
					// The parentId parameter holds the original parent. When the saved unit names
					// a different parent, inner codes are recomputed under that new parent only.
					unitService.updateInnerCode(conn, unit.getParentDepartId());
				}

			}
			// The insert or update and the inner-code refresh commit together. Auto-commit is
			// restored before the connection is closed.
			conn.commit();
			conn.setAutoCommit(true);
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			// Rolling back undoes every statement of this save, so a failed inner-code update also
			// discards the add or update.
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			// The error text is cut to 500 characters before it is sent to the page.
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			//关闭数据库连接
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	@RequestMapping(params="method=delete")
	public ModelAndView delete(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Map<String, String> resultMap = new HashMap<String, String>();
		//通过WebUtil方法将request封装为Unit对象
		Unit unit = WebUtil.handleRequestParams(Unit.class, request);
		//数据库连接
		Connection conn = null;
		// Unlike save, no explicit transaction is opened here.
		try {
			conn = new DBConnect().getConnect();
			UnitService unitService = new UnitService();
			LogInfo logInfo = new LogInfo(request);
			unitService.setLogInfo(logInfo);
			//执行删除对象方法
			unitService.delete(conn, unit);
			resultMap.put("result", "1");
			// The audit message is written only after the delete returns without an exception.
			log.info(new StringBuilder("删除单位ID为:").append(unit.getDepartId()).append("单位").toString(),
					 "单位管理", request);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			//关闭数据库连接
			DbUtil.close(conn);
		}
		//通过writeHtml方法向前端输出信息
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	/**
	 * 更新排序内容
	 * */
	@RequestMapping(params="method=updateSort")
	public ModelAndView updateSort(HttpServletRequest request, HttpServletResponse response) throws Exception{
		//获取参数
		String values = request.getParameter("values");
		//对内容进行拆分成数组
		String[] vals = values.split(",");
		//数据库连接
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// Each ID's position in the comma-separated list becomes its departcode. For example,
			// "A,B,C" sets A to 0, B to 1 and C to 2.
			String sql = "UPDATE k_organ SET departcode=? WHERE departid=? ";
			if (vals.length > 0) {
				//如果vals长度大于0，则遍历更改信息内容
				for (int i = 0 ; i < vals.length; i++) {
					DbUtil.execute(conn, sql, new Object[]{i, vals[i]});
				}
			}
		} catch (Exception e) {
			// Failures are only logged. No JSON result is written here, and any rows updated
			// before the failure are not rolled back by this method.
			log.error(e.getMessage(),e);
		} finally {
			DbUtil.close(conn);
		}
		
		return null;
	}
	
	/**
	 * 用于完成初始化参数工作
	 * 初始化计算机构内部代码
	 * 初始化机构是否有下属部门
	 * 初始化机构是否有人员
	 */
	@RequestMapping(params="method=initParam")
	public ModelAndView initParam(HttpServletRequest request , HttpServletResponse response) throws Exception{
		//声明方法执行返回map内容
		Map<String, String> resultMap = new HashMap<String, String>();
		//数据库连接
		Connection conn = null;
		// Rebuilds derived data for every unit in this order: inner codes, then the has-department
		// flags, then the has-user flags.
		try {
			conn = new DBConnect().getConnect();
			UnitService unitService = new UnitService();
			//更新内部码
			unitService.updateInnerCode(conn);
			//更新hasDept标识
			unitService.updateHasDept(conn);
			//更新是否有人员标识
			unitService.updateHasUser(conn);
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
}
