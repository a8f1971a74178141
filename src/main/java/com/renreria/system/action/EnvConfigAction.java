/*
 * Spring MVC controller for /envConfig.do that serves pages and JSON actions for two record kinds,
 * EnvConfig and EnvConfigChild, choosing the handler from the method request parameter. The page
 * handlers (main, list, edit, childEdit) fill a ModelAndView for a JSP; main and list default
 * unitId to the session user's organ id when the request leaves it blank. The write handlers
 * (save, delete, childSave, childDelete, reloadConfig) open a fresh connection per call and close
 * it in finally. Each write handler answers with a one-element JSON array whose result is 1 on
 * success, or 0 plus an error of at most 500 characters. The save handlers choose add or update
 * from the editType request parameter, which the edit pages place in their models.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.ReadSysProperty;
import com.renreria.system.service.envConfig.EnvConfig;
import com.renreria.system.service.envConfig.EnvConfigChild;
import com.renreria.system.service.envConfig.EnvConfigChildService;
import com.renreria.system.service.envConfig.EnvConfigService;
import com.renreria.system.service.sysmenu.SystemMenuService;
import com.renreria.util.date.DateUtils;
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

/**********************************************
 * 全局环境设置控制器
 * 
 *********************************************
 */
@Controller
@RequestMapping(value = "/envConfig.do")
public class EnvConfigAction {
	/** 日志 */
	private Log log = new LogCommon(EnvConfigAction.class);
	/** 主界面 */
	private static final String MAIN_VIEW = "sys/envConfig/main.jsp";
	/** 编辑界面 */
	private static final String EDIT_VIEW = "sys/envConfig/edit.jsp";
	/** 列表界面 */
	private static final String LIST_VIEW = "sys/envConfig/list.jsp";
	/** 子编辑界面 */
	private static final String CHILD_EDIT_VIEW = "sys/envConfig/childEdit.jsp";

	/**
	 * 全局环境设置主界面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=main")
	public ModelAndView main(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Records the page visit against the request before building the view.
		log.info("进入环境设置主界面", "全局环境设置表", request);

		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		// A blank unitId falls back to the logged-in user's organ id, so the session must hold a
		// userSession attribute whenever the parameter is missing or empty.
		String unitId = StringUtil.showNull(request.getParameter("unitId"));

		if (unitId.equals("")) {
			UserSession userSession = (UserSession) request.getSession()
					.getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}

		modelAndView.addObject("unitId", unitId);

		return modelAndView;
	}
	/**
	 * 全局环境设置查询列表
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入全局环境设置列表界面", "全局环境设置表", request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		// Same unitId resolution as main, so both pages receive the same organ id for the same
		// request.
		String unitId = StringUtil.showNull(request.getParameter("unitId"));

		if (unitId.equals("")) {
			UserSession userSession = (UserSession) request.getSession()
					.getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}

		modelAndView.addObject("unitId", unitId);

		return modelAndView;
	}

	/**
	 * 全局环境设置编辑界面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=edit")
	public ModelAndView edit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入全局环境设置编辑界面", "全局环境设置表", request);
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		// The incoming editType is replaced inside the try, so the request value only reaches the
		// view when the lookup throws first.
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));

		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();

			EnvConfigService envConfigService = new EnvConfigService();
			// The key array holds just uuid; a null result means no stored record, and the page
			// switches to add mode.
			EnvConfig envConfig = (EnvConfig) envConfigService.query(conn,
					new Object[]{uuid});

			if (envConfig == null) {
				envConfig = new EnvConfig();
				// New global records start with property "user".
				envConfig.setProperty("user");				
				editType = "add";
			} else {
				editType = "update";
			}

			view.addObject("envConfig", envConfig);
		} catch (Exception e) {
			// Failures are only logged; the view still renders, but without an envConfig object in
			// the model.
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}

		// Added after the try block so the page gets these values even when the database lookup
		// failed.
		view.addObject("editType", editType);
		view.addObject("uuid", uuid);
		view.addObject("unitId", unitId);

		return view;
	}

	/**
	 * 全局环境设置编辑保存
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=save")
	public ModelAndView save(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		// Builds the bean from the request parameters that match EnvConfig fields.
		EnvConfig envConfig = WebUtil.handleRequestParams(EnvConfig.class,
				request);
		String editType = StringUtil.showNull(request.getParameter("editType"));

		// 设置修改者和修改时间
		UserSession userSession = (UserSession) request.getSession()
				.getAttribute("userSession");
		// The modifier and modification time are stamped on the server from the session, not taken
		// from the form.
		envConfig.setUpuser(userSession.getUserName());
		envConfig.setUptime(DateUtils.getCurrentDateTime());
		
		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();
			// Autocommit is off so the old-row query and the add or update form one transaction,
			// which is either committed below or rolled back in the catch.
			conn.setAutoCommit(false);// 设置事务的方式

			EnvConfigService envConfigService = new EnvConfigService();
			LogInfo logInfo = new LogInfo(request) ;
			envConfigService.setLogInfo(logInfo);
			
			// The LogInfo handed to the service carries both the stored row (null when none exists
			// yet) and the submitted bean.
			CompareBean envConfigCompareBean = new CompareBean();//老对新对比
			logInfo.setCompareBean(envConfigCompareBean);
			EnvConfig oldEnvConfig = (EnvConfig)envConfigService.query(conn, new Object[]{envConfig.getAutoid()});
			envConfigCompareBean.setOldBean(oldEnvConfig);
			envConfigCompareBean.setNewBean(envConfig);
			
			// Only the exact value "add" inserts; any other editType, including an empty one, runs
			// an update.
			if (editType.equals("add")) {
				envConfigService.add(conn, envConfig);
			} else {
				envConfigService.update(conn, envConfig);
			}

			conn.commit();
			// Autocommit is restored only after a successful commit.
			conn.setAutoCommit(true);

			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			// The message is cut to its first 500 characters to bound the JSON error field.
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}

		// The body is a single-object array, for example [{"result":"1"}] or
		// [{"result":"0","error":"..."}].
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		// Returning null tells Spring to render no view, because the response body has already
		// been written.
		return null;
	}

	/**
	 * 全局环境设置删除
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=delete")
	public ModelAndView delete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		String uuid = StringUtil.showNull(request.getParameter("uuid"));

		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();

			EnvConfig envConfig = new EnvConfig();
			// Only the key is set; delete identifies the row from autoid alone.
			envConfig.setAutoid(uuid);

			EnvConfigService envConfigService = new EnvConfigService();
			LogInfo logInfo = new LogInfo(request) ;
			envConfigService.setLogInfo(logInfo);
			envConfigService.delete(conn, envConfig);
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Unlike save, there is no rollback call here; the failure is only reported as result
			// 0.
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}

		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}
	
	/**
	 * 机构环境设置编辑界面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=childEdit")
	public ModelAndView childEdit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入机构环境设置编辑界面", "机构环境设置表", request);
		ModelAndView view = new ModelAndView(CHILD_EDIT_VIEW);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));

		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();

			// Same add-or-update decision as edit, but for EnvConfigChild looked up by uuid.
			EnvConfigChildService envConfigChildService = new EnvConfigChildService();
			EnvConfigChild envConfigChild = (EnvConfigChild) envConfigChildService.query(conn,
					new Object[]{uuid});

			if (envConfigChild == null) {
				envConfigChild = new EnvConfigChild();
				// A new child gets a fresh UUID and the requested unit as its organ, so childSave
				// finds no old row for it and inserts.
				envConfigChild.setUuid(StringUtil.getUUID()) ;
				envConfigChild.setOrganid_(unitId) ;					
				editType = "add";
			} else {
				editType = "update";
			}

			// The child object only enters the model when the lookup succeeds.
			view.addObject("envConfigChild", envConfigChild);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}

		view.addObject("editType", editType);
		view.addObject("uuid", uuid);
		view.addObject("unitId", unitId);

		return view;
	}

	/**
	 * 机构环境设置编辑保存
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=childSave")
	public ModelAndView childSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		// Unlike save, no modifier or time is stamped on the child before writing.
		EnvConfigChild envConfigChild = WebUtil.handleRequestParams(EnvConfigChild.class,
				request);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		
		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();
			// The compare query and the write share one transaction, which is committed or rolled
			// back below.
			conn.setAutoCommit(false);// 设置事务的方式

			EnvConfigChildService envConfigChildService = new EnvConfigChildService();
			LogInfo logInfo = new LogInfo(request) ;
			envConfigChildService.setLogInfo(logInfo);
			
			CompareBean envConfigChildCompareBean = new CompareBean();//老对新对比
			logInfo.setCompareBean(envConfigChildCompareBean);
			// The stored child (null for a new uuid) becomes the old side of the comparison
			// attached to the log.
			EnvConfigChild oldEnvConfigChild = (EnvConfigChild)envConfigChildService.query(conn, new Object[]{envConfigChild.getUuid()});
			envConfigChildCompareBean.setOldBean(oldEnvConfigChild);
			envConfigChildCompareBean.setNewBean(envConfigChild);
			
			// Any editType other than "add" takes the update path.
			if (editType.equals("add")) {
				envConfigChildService.add(conn, envConfigChild);
			} else {
				envConfigChildService.update(conn, envConfigChild);
			}

			conn.commit();
			conn.setAutoCommit(true);

			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Rolls back the transaction, then reports result 0 with the truncated message.
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}

		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}

	/**
	 * 机构环境设置删除
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=childDelete")
	public ModelAndView childDelete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		String uuid = StringUtil.showNull(request.getParameter("uuid"));

		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();

			EnvConfigChild envConfigChild = new EnvConfigChild();
			// The delete target is identified by uuid only.
			envConfigChild.setUuid(uuid);

			EnvConfigChildService envConfigChildService = new EnvConfigChildService();
			LogInfo logInfo = new LogInfo(request) ;
			envConfigChildService.setLogInfo(logInfo);
			// No transaction is opened here, so there is nothing to roll back on failure.
			envConfigChildService.delete(conn, envConfigChild);
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}

		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}
	
	/**
	 * 重新加载所有的基础配置
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=reloadConfig")
	public ModelAndView reloadConfig(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		UserSession userSession = (UserSession) request.getSession().getAttribute(
				"userSession");
		String result = "";

		Connection conn = null;

		try {
			// The connection is used only by the menu rebuild; reading the properties takes just
			// the organ id.
			conn = new DBConnect().getConnect();

			// 初始化系统参数
			ReadSysProperty.readConfig(userSession.getUserOrganId());
			// 初始化菜单
			new SystemMenuService().getAllMenu(conn);
			// Result 1 is set only when both reload steps complete.
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e, "调度器管理", request);
			result += "初始化全局配置信息失败...\n";
			resultMap.put("result", "0");
			// Either failing step yields result 0 with its message cut to 500 characters.
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}
}
