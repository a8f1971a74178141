/*
 * Serves the pages and JSON endpoints that maintain auto-numbering rules on /autoCode.do, with the
 * "method" parameter picking the handler. There are two kinds of record: global ones (AutoCode)
 * and per-organization ones (AutoCodeChild). The page handlers work out which unit is meant, and
 * the edit handlers load a record by uuid or build a new one, telling the page whether it is
 * adding or updating. Save and delete handlers bind the request parameters into a bean and open
 * and close their own connection. They reply with a JSON array holding result "1" or "0" plus a
 * clipped error message. The two save handlers run inside a transaction and give the service's
 * LogInfo a CompareBean with the old and new bean before writing.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.system.service.autoNewCode.AutoCode;
import com.renreria.system.service.autoNewCode.AutoCodeChild;
import com.renreria.system.service.autoNewCode.AutoCodeChildService;
import com.renreria.system.service.autoNewCode.AutoCodeService;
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

/**
 * <b>function:</b>自动编号
 */
@Controller
@RequestMapping(value = "/autoCode.do")
public class AutoCodeAction {
	private Log log = new LogCommon(AutoCodeAction.class);

	private final static String MAIN_VIEW = "sys/autoCode/main.jsp";
	private final static String EDIT_VIEW = "sys/autoCode/edit.jsp";
	private final static String LIST_VIEW = "sys/autoCode/list.jsp";
	private final static String CHILD_EDIT_VIEW = "sys/autoCode/childEdit.jsp";
	
	@RequestMapping(params = { "method=main" })
	public ModelAndView main(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入自动编号主界面", "自动编号表", request);
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// With no unitId in the request, the unit falls back to the logged-in user's organization,
		// read from the UserSession stored under "userSession".
		if(unitId.equals("")){
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}
		modelAndView.addObject("unitId", unitId);
		return modelAndView;
	}
	
	@RequestMapping(params = { "method=list" })
	public ModelAndView list(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入全局自动编号列表界面", "自动编号表", request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// Uses the same unit fallback as main, so the list and main pages open on the same
		// organization when neither is given a unitId.
		if(unitId.equals("")){
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}
		modelAndView.addObject("unitId", unitId);
		
		return modelAndView;
	}
	
	@RequestMapping(params = { "method=edit" })
	public ModelAndView edit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入全局自动编号编辑界面", "自动编号表", request);
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			AutoCodeService autoCodeService = new AutoCodeService();
			// The service looks records up by key values passed as an Object array. A null result
			// means no record has this uuid, so the page switches to add mode with a freshly
			// generated uuid and state "否".
			AutoCode autoCode = (AutoCode)autoCodeService.query(conn, new Object[]{uuid});
			if(autoCode == null){
				autoCode = new AutoCode();
				autoCode.setUuid(StringUtil.getUUID());
				autoCode.setState("否");
				// The editType sent by the caller is overwritten here: the mode depends only on
				// whether the record exists.
				editType = "add";
			}else{
				editType = "update";
			}
			view.addObject("autoCode", autoCode);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally{
			DbUtil.close(conn);
		}
		view.addObject("editType", editType);
		// This is the uuid from the request, not the generated one. For a new record, "uuid" keeps
		// whatever was sent, possibly empty, while autoCode carries the new key.
		view.addObject("uuid", uuid);
		view.addObject("unitId", unitId);
		return view;
		
	}

	@RequestMapping(params = { "method=save" })
	public ModelAndView save(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		//将request的参数封装成对象
		AutoCode autoCode = WebUtil.handleRequestParams(AutoCode.class, request);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		Connection conn = null;
		
		try {
			conn = new DBConnect().getConnect();
			// Autocommit is turned off so that the audit read and the insert or update commit
			// together or roll back together.
			conn.setAutoCommit(false);
			
			AutoCodeService autoCodeService = new AutoCodeService();
			LogInfo logInfo = new LogInfo(request);
			autoCodeService.setLogInfo(logInfo);
			CompareBean autoCodeCompareBean = new CompareBean();
			logInfo.setCompareBean(autoCodeCompareBean);
			// The stored version is read before writing so the CompareBean holds both old and new
			// for the change log. On an add this normally finds nothing and the old bean is null.
			AutoCode oldAutoCode = (AutoCode)autoCodeService.query(conn, new Object[]{autoCode.getUuid()});
			autoCodeCompareBean.setOldBean(oldAutoCode);
			autoCodeCompareBean.setNewBean(autoCode);
			
			// Only the exact string "add" inserts. Any other value, including an empty one, runs
			// an update keyed by the bound uuid.
			if(editType.equals("add")){
				autoCodeService.add(conn,autoCode);
			}else{
				autoCodeService.update(conn, autoCode);
			}
			
			conn.commit();
			// Autocommit is restored before the finally block closes the connection.
			conn.setAutoCommit(true);
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			// The error text is cut to its first 500 characters; for example, a 2000-character
			// database message reaches the client as its first 500.
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally{
			DbUtil.close(conn);
		}
		// After the JSON is written straight to the response, null is returned so Spring renders
		// no view. The client receives, for example, [{"result":"1"}].
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	@RequestMapping(params = { "method=delete" })
	public ModelAndView delete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		
		AutoCode autoCode = WebUtil.handleRequestParams(AutoCode.class,request);
		Connection conn = null;
		try {
			// Unlike save, delete leaves autocommit as it is, does no rollback and attaches no
			// CompareBean. The service gets only the LogInfo and the bound bean.
			conn = new DBConnect().getConnect();
			
			AutoCodeService autoCodeService = new AutoCodeService();
			LogInfo logInfo = new LogInfo(request);
			autoCodeService.setLogInfo(logInfo);
			
			autoCodeService.delete(conn, autoCode);
			
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally{
			DbUtil.close(conn);
		}
		
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	@RequestMapping(params = { "method=childEdit" })
	public ModelAndView childEdit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入机构自动编号编辑界面", "机构自动编号表", request);
		ModelAndView view = new ModelAndView(CHILD_EDIT_VIEW);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			AutoCodeChildService autoCodeChildService = new AutoCodeChildService();
			AutoCodeChild autoCodeChild = (AutoCodeChild)autoCodeChildService.query(conn, new Object[]{uuid});
			// A new child record is tied at once to the requested unitId through organid_, so the
			// page opens already bound to that organization.
			if(autoCodeChild == null){
				autoCodeChild = new AutoCodeChild();
				autoCodeChild.setUuid(StringUtil.getUUID());
				autoCodeChild.setOrganid_(unitId);
				editType = "add";
			}else{
				editType = "update";
			}
			view.addObject("autoCodeChild", autoCodeChild);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally{
			DbUtil.close(conn);
		}
		view.addObject("editType", editType);
		view.addObject("uuid", uuid);
		view.addObject("unitId", unitId);
		return view;
		
	}

	@RequestMapping(params = { "method=childSave" })
	public ModelAndView childSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		//将request的参数封装成对象
		AutoCodeChild autoCodeChild = WebUtil.handleRequestParams(AutoCodeChild.class, request);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		// organid_ is read on its own because it is also the key for the unit lookup below.
		String organid = StringUtil.showNull(request.getParameter("organid_"));
		Connection conn = null;
		
		try {
			conn = new DBConnect().getConnect();
			conn.setAutoCommit(false);
			
			AutoCodeChildService autoCodeChildService = new AutoCodeChildService();
			LogInfo logInfo = new LogInfo(request);
			autoCodeChildService.setLogInfo(logInfo);
			CompareBean autoCodeChildCompareBean = new CompareBean();
			logInfo.setCompareBean(autoCodeChildCompareBean);
			AutoCodeChild oldAutoCodeChild = (AutoCodeChild)autoCodeChildService.query(conn, new Object[]{autoCodeChild.getUuid()});
			autoCodeChildCompareBean.setOldBean(oldAutoCodeChild);
			autoCodeChildCompareBean.setNewBean(autoCodeChild);
			
			UnitService unitService = new UnitService();
			// The unit is read on the same transactional connection. The organ name saved on the
			// child comes from the unit's departEnName, not from anything the form sent.
			Unit unit = (Unit)unitService.query(conn, new Object[]{organid});
			
			autoCodeChild.setOrgan(StringUtil.showNull(unit.getDepartEnName()));
			// organid_ is set from the same parameter used for the lookup, so the stored id and
			// name always refer to the same unit.
			autoCodeChild.setOrganid_(organid);
			
			if(editType.equals("add")){
				autoCodeChildService.add(conn,autoCodeChild);
			}else{
				autoCodeChildService.update(conn, autoCodeChild);
			}
			
			conn.commit();
			conn.setAutoCommit(true);
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally{
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	@RequestMapping(params = { "method=childDelete" })
	public ModelAndView childDelete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		
		// This mirrors delete: the bound child bean goes straight to the service, with no
		// transaction and no CompareBean.
		AutoCodeChild autoCodeChild = WebUtil.handleRequestParams(AutoCodeChild.class,request);
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			
			AutoCodeChildService autoCodeChildService = new AutoCodeChildService();
			LogInfo logInfo = new LogInfo(request);
			autoCodeChildService.setLogInfo(logInfo);
			
			autoCodeChildService.delete(conn, autoCodeChild);
			
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally{
			DbUtil.close(conn);
		}
		
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
}
