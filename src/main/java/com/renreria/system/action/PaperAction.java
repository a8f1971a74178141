/*
 * Spring MVC controller for /paper.do that manages paper templates through PaperService, using the
 * same page-plus-JSON pattern as the other system actions. main and list resolve unitId, falling
 * back to the session organ; edit loads or creates a template and lists the candidate form
 * implementation classes. save and delete write through one connection per call and answer with a
 * one-element JSON result array. Changes to an existing template are allowed only for the login id
 * admin or for users whose organ id equals the template's organId_. For anyone else, edit sets the
 * view flag to "true", and save and delete throw before writing, so the response carries result 0
 * and the refusal message.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.system.service.paper.Paper;
import com.renreria.system.service.paper.PaperDataInterface;
import com.renreria.system.service.paper.PaperService;
import com.renreria.util.db.DbUtil;
import com.renreria.util.reflect.ClassUtil;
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
 * 文书模版服务类界面控制器
 * 
 *********************************************
 */
@Controller
@RequestMapping(value = "/paper.do")
public class PaperAction {
	/** 日志 */
	private Log log = new LogCommon(PaperAction.class);
	/** 主界面 */
	private static final String MAIN_VIEW = "sys/paper/main.jsp";
	/** 编辑界面 */
	private static final String EDIT_VIEW = "sys/paper/edit.jsp";
	/** 列表界面 */
	private static final String LIST_VIEW = "sys/paper/list.jsp";

	/**
	 * 文书模版服务类主界面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=main")
	public ModelAndView main(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.info("进入文书模版主界面", "文书模版表", request);

		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		// A blank unitId falls back to the session user's organ id, which requires a userSession
		// attribute in the session.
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
	 * 文书模版实现类查询列表
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入文书模版列表界面", "文书模版表", request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		// Same fallback as main for the list page.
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
	 * 文书模版实现类编辑界面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=edit")
	public ModelAndView edit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入文书模版编辑界面", "文书模版表", request);
		ModelAndView modelAndView = new ModelAndView(EDIT_VIEW);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String papId = StringUtil.showNull(request.getParameter("papId"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// The view flag stays "false" for new templates, so the form opens editable.
		String view = "false" ;

		UserSession userSession = (UserSession) request.getSession().getAttribute(
				"userSession");		
		

		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();

			PaperService paperService = new PaperService();
			Paper paper = (Paper) paperService.query(conn,
					new Object[]{papId});

			if (paper == null) {
				paper = new Paper();
				// A new template gets a fresh UUID as papid and the requested unit as its owning
				// organ.
				paper.setPapid(StringUtil.getUUID());
				paper.setOrganId_(unitId);
				editType = "add";
			} else {
				editType = "update";
				// Example: a user whose login is not admin, from organ A, opening a template owned
				// by organ B gets view "true"; the same user opening an organ A template gets
				// "false".
				if(userSession.getUserLoginId().equals("admin")){//如果是系统管理员则全部可以编辑删除
					view= "false";
				}else{
					if(userSession.getUserOrganId().equals(paper.getOrganId_())){//如果是模版所属机构的用户，则可编辑删除
						view= "false";
					}else{
						view= "true";
					}
				}
			}

			modelAndView.addObject("paper", paper);
			// paper and view only enter the model when the lookup succeeds; on failure the page
			// gets neither.
			modelAndView.addObject("view", view);
			
			// Supplies the classes implementing PaperDataInterface found under the named package,
			// for the template form to choose from.
			modelAndView.addObject("classList", ClassUtil.getClassListByInterface(PaperDataInterface.class,"com.tws.impl.paper"));//获取文书表单实现类
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}

		modelAndView.addObject("editType", editType);
		modelAndView.addObject("papId", papId);
		modelAndView.addObject("unitId", unitId);

		return modelAndView;
	}

	/**
	 * 文书模版编辑保存
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=save")
	public ModelAndView save(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		Paper paper = WebUtil.handleRequestParams(Paper.class,
				request);
		// Only the exact value "add" inserts below; anything else updates.
		String editType = StringUtil.showNull(request.getParameter("editType"));

		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();
			// The ownership check, the default sort flag and the write all run inside one
			// transaction.
			conn.setAutoCommit(false);// 设置事务的方式

			PaperService paperService = new PaperService();
			LogInfo logInfo = new LogInfo(request) ;
			paperService.setLogInfo(logInfo);
			
			CompareBean paperCompareBean = new CompareBean();//老对新对比
			logInfo.setCompareBean(paperCompareBean);
			// The stored template, looked up by the submitted papid, is both the old side of the
			// log comparison and the owner reference for the check below.
			Paper oldPaper = (Paper)paperService.query(conn, new Object[]{paper.getPapid()});
			paperCompareBean.setOldBean(oldPaper);
			paperCompareBean.setNewBean(paper);
			UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
			// The check only applies when a stored template exists, so new templates always pass.
			// An organ A user who is not admin updating an organ B template throws here, which
			// rolls back and returns result 0.
			if (oldPaper != null && !userSession.getUserLoginId().equals("admin")
					&& !userSession.getUserOrganId().equals(oldPaper.getOrganId_())) {//只有系统管理员和模版所属机构的用户可修改
				throw new RuntimeException("无权修改其他机构的文书模版！");
			}
			
			// An empty or missing sortflag is saved as "0".
			if(StringUtil.showNull(paper.getSortflag()).equals("")){
				paper.setSortflag("0");//给个0
			}
			
			if (editType.equals("add")) {
				paperService.add(conn, paper);
			} else {
				paperService.update(conn, paper);
			}

			conn.commit();
			// Autocommit is restored only after a successful commit.
			conn.setAutoCommit(true);

			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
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
	 * 文书模版删除
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=delete")
	public ModelAndView delete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		// The whole request is bound to a Paper, but only its papid is used to find the row to
		// check.
		Paper paper = WebUtil.handleRequestParams(Paper.class,
				request);

		Connection conn = null;

		try {
			conn = new DBConnect().getConnect();
			PaperService paperService = new PaperService();
			LogInfo logInfo = new LogInfo(request) ;
			paperService.setLogInfo(logInfo);
			Paper oldPaper = (Paper)paperService.query(conn, new Object[]{paper.getPapid()});
			UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
			// Same ownership rule as save; a template that no longer exists skips the check and
			// goes straight to delete.
			if (oldPaper != null && !userSession.getUserLoginId().equals("admin")
					&& !userSession.getUserOrganId().equals(oldPaper.getOrganId_())) {//只有系统管理员和模版所属机构的用户可删除
				throw new RuntimeException("无权删除其他机构的文书模版！");
			}
			paperService.delete(conn, paper);
			resultMap.put("result", "1");
			// The audit entry is written only after delete returns without throwing.
			log.info("删除模版ID为:"+paper.getPapid()+"的文书模版", "模版管理",
					request);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			// There is no rollback here; a failure is only reported as result 0 with the truncated
			// message.
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}

		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}
	

	
}
