/*
 * Serves the list and edit pages and the JSON save and remove endpoints for dropdown
 * configurations on /autoHint.do, with the "method" parameter picking the handler. Each AutoHint
 * record holds a numeric id, an init SQL, a query SQL, a check SQL and a memo. On add, save checks
 * that the id is unused and inserts the record under a new uuid. On update, it overwrites the
 * record by the uuid from the request and records the old and new versions for the log. Each write
 * handler opens and closes its own connection and replies with a JSON array holding the result
 * and, on failure, an error message.
 */
package com.renreria.system.action;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.autoHint.AutoHint;
import com.renreria.system.service.autoHint.AutoHintService;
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
 * <b>function:</b>下拉配置维护
 */
@Controller
@RequestMapping(value = "/autoHint.do")
public class AutoHintAction {
	private Log log = new LogCommon(AutoHintAction.class);

	private final static String LIST_VIEW = "sys/autoHint/list.jsp";
	private final static String EDIT_VIEW = "sys/autoHint/edit.jsp";
	
	@RequestMapping(params = { "method=list" })
	public ModelAndView list(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入下拉配置列表界面", "下拉配置", request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		
		String uuid = StringUtil.showNull(request.getParameter("uuid"));
		modelAndView.addObject("uuid", uuid);
		
		return modelAndView;
	}
	
	@RequestMapping(params = { "method=add" })
	public ModelAndView add(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The add page touches no database. It only passes editType and uuid to the shared edit
		// view, which edit also fills, but with a loaded record.
		log.info("进入下拉配置新增界面", "下拉配置表", request);
		ModelAndView modelAndView = new ModelAndView(EDIT_VIEW);
		String editType = StringTools.checkNull(request.getParameter("editType"));
		String uuid = StringTools.checkNull(request.getParameter("uuid"));
		
		modelAndView.addObject("uuid", uuid);
		modelAndView.addObject("editType", editType);
		
		return modelAndView;
	}
	
	@RequestMapping(params = { "method=edit" })
	public ModelAndView edit(HttpServletRequest request,
			HttpServletResponse response){
		log.info("进入下拉配置编辑界面", "下拉配置表", request);
		Connection conn = null;
		ModelAndView modelAndView = new ModelAndView(EDIT_VIEW);
		String editType = StringTools.checkNull(request.getParameter("editType"));
		String uuid = StringTools.checkNull(request.getParameter("uuid"));
		try {
			conn = new DBConnect().getConnect();
			AutoHintService autoHintService = new AutoHintService();
			AutoHint autoHint = autoHintService.getAutoHintByUUId(conn,uuid);
			modelAndView.addObject("autoHint", autoHint);
			modelAndView.addObject("uuid", uuid);
			modelAndView.addObject("editType", editType);
		}catch (Exception e) {
			log.error(e.getMessage(), e, "下拉配置管理", request);
		} finally{
			DbUtil.close(conn);
		}
		
		return modelAndView;
		
	}

	@RequestMapping(params = { "method=save" })
	public ModelAndView save(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		//将request的参数封装成对象
		String editType = StringTools.checkNull(request.getParameter("editType"));
		String uuid = StringTools.checkNull(request.getParameter("uuid"));
		String id = StringTools.checkNull(request.getParameter("id"));
		String strinitsql = StringTools.checkNull(request.getParameter("strinitsql"));
		String strsql = StringTools.checkNull(request.getParameter("strsql"));
		String strchecksql = StringTools.checkNull(request.getParameter("strchecksql"));
		String memo = StringTools.checkNull(request.getParameter("memo"));
		
		AutoHintService autoHintService = new AutoHintService();
		Connection conn = null;
		
		try {
			conn = new DBConnect().getConnect();
		   
			boolean tag = editType.equals("add");
			AutoHint autoHint = new AutoHint();
			// A blank or non-numeric id makes Integer.valueOf throw. The catch below turns that
			// into result "0" with the exception message.
			autoHint.setId(Integer.valueOf(id));
			autoHint.setStrinitsql(strinitsql);
			autoHint.setStrsql(strsql);
			autoHint.setStrchecksql(strchecksql);
			autoHint.setMemo(memo);
			// Every record saved through this handler gets systemId "0".
			autoHint.setSystemId("0");
			
			LogInfo logInfo = new LogInfo(request);
			autoHintService.setLogInfo(logInfo);
			
			if(editType.equals("add")){
				// The lookup returns a count as a string. Any value other than "0", for example
				// "1", means the id is taken, so nothing is inserted and the client is told to
				// pick another id.
				String count = autoHintService.getAutoHintById(conn, id);
				if(!count.equals("0")){
					resultMap.put("result", "0");
					resultMap.put("error", "该id已存在请重新输入");
				}else{
				  // A new uuid is generated only after the id check passes, and any uuid the add
				  // request sent is replaced.
				  uuid = StringTools.getUUID();
				  autoHint.setUuid(uuid);
				  autoHintService.add(conn, autoHint);
				  resultMap.put("result", "1");
				}
			}else{
			  // Updates are keyed by the uuid from the request. Only this branch reads the old
			  // record into a CompareBean, so the log keeps before and after values for updates
			  // only.
			  autoHint.setUuid(uuid);
	    	  CompareBean autoHintCompareBean = new CompareBean();
			  logInfo.setCompareBean(autoHintCompareBean);
			  AutoHint oldAutoHint = (AutoHint)autoHintService.query(conn, new Object[]{uuid});
			  autoHintCompareBean.setOldBean(oldAutoHint);
			  autoHintCompareBean.setNewBean(autoHint);
			  autoHintService.updateAutoHint(conn, autoHint);
			  resultMap.put("result", "1");
			}
			
			// Runs after either branch, including when a duplicate id is rejected with result "0".
			log.info("下拉配置管理", "下拉配置管理", request);
		} catch (Exception e) {
			log.error(e.getMessage(), e, "下拉配置管理", request);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally{
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	@RequestMapping(params = { "method=autoHintRemove" })
	public ModelAndView autoHintRemove(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		String uuid = StringTools.checkNull(request.getParameter("uuid"));
		String editType = StringTools.checkNull(request.getParameter("editType"));
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			AutoHintService autoHintService = new AutoHintService();
			// Removal needs only the uuid, so the bean passed to the service carries nothing else.
			AutoHint autoHint = new AutoHint();
			autoHint.setUuid(uuid);
			LogInfo logInfo = new LogInfo(request);
			autoHintService.setLogInfo(logInfo);
			autoHintService.delete(conn, autoHint);
			resultMap.put("result", "1");
		} catch (Exception e) {
			// The log entry gets the class rather than the message, but the client still receives
			// the message cut to 500 characters.
			log.error(getClass(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(),500));
		}finally{
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
}
