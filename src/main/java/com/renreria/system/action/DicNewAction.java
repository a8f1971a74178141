/*
 * Spring MVC controller bound to /dicNew.do that picks a handler by the "method" parameter to show
 * dictionary pages and to add, update or delete dictionary entries. The ctype category is
 * URL-decoded as UTF-8 and passed to the list and edit views. save and delete each open a
 * connection with DBConnect, hand a LogInfo to DicNewService and answer with a JSON array built
 * from a result map written to the response, returning null. save wraps its add or update in a
 * transaction and records the stored and submitted entries in a CompareBean.
 */
package com.renreria.system.action;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.system.service.dic.DicNew;
import com.renreria.system.service.dic.DicNewService;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.net.URLDecoder;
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
 * 字典表action
 */
@Controller
@RequestMapping("/dicNew.do")
public class DicNewAction{

	//日志
	private Log log = new LogCommon(DicNewAction.class);
	
	//主界面
	private static final String MAIN_VIEW="sys/dic/main.jsp";
	//编辑界面
	private static final String EDIT_VIEW="sys/dic/edit.jsp";
	//列表界面
	private static final String LIST_VIEW="sys/dic/list.jsp";

	/**
	 * 跳转主界面
	 */
	@RequestMapping(params = "method=main")
	public ModelAndView main(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		log.info("进入字典表主界面", "字典表",request);
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		return modelAndView;
	}
	/**
	 * 跳转列表界面
	 */
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入字典表列表显示界面", "字典表",request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		//字典类别
		String ctype = URLDecoder.decode(StringUtil.showNull(request.getParameter("ctype")),"UTF-8");
		//放入界面
		modelAndView.addObject("ctype",ctype);
		return modelAndView;
	}
	/**
	 * 跳转编辑界面
	 */
	@RequestMapping(params = "method=edit")
	public ModelAndView edit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("进入字典表编辑修改界面", "字典表", request);
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		//编辑类型：add(添加)/update(编辑)
		String editType = StringUtil.showNull(request.getParameter("editType"));
		//字典编号
		String autoId = StringUtil.showNull(request.getParameter("autoId"));
		//字典分类
		String ctype = URLDecoder.decode(StringUtil.showNull(request.getParameter("ctype")),"UTF-8");

		//数据库连接
		Connection conn = null;
		// The entry is looked up by autoId; an empty or unknown id gives null, which selects the
		// "add" branch.
		try {
			conn = new DBConnect().getConnect();
			DicNewService dicNewService = new DicNewService();
			//读取编辑对象
			DicNew dic= (DicNew)dicNewService.query(conn,new Object[]{autoId});
			//没有则创建对象
			if(dic==null){
				dic = new DicNew();
				// Unlike the department edit, a new dictionary entry gets no default fields;
				// editType is always reset from the lookup result.
				editType = "add";
			}else{
				editType = "update";
			}
			view.addObject("dic", dic);
		} catch (Exception e) {
			// A lookup failure is only logged, and the view renders without a "dic" object.
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}
		//放入界面
		view.addObject("editType", editType);
		view.addObject("autoId", autoId);
		view.addObject("ctype", ctype);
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
		DicNew dic = WebUtil.handleRequestParams(DicNew.class, request);
		//编辑类型：add(添加)/update(编辑)
		String editType = StringUtil.showNull(request.getParameter("editType"));
		//字典编号
		String autoId = StringUtil.showNull(request.getParameter("autoId"));
		//数据库连接
		Connection conn = null;
		try {
			// Auto-commit is switched off so that the add or update commits only if it completes,
			// and rolls back in the catch below otherwise.
			conn = new DBConnect().getConnect();
			//开启事务
			conn.setAutoCommit(false);
			//服务类
			DicNewService dicNewService = new DicNewService();
			//日志信息
			LogInfo logInfo = new LogInfo(request);
			dicNewService.setLogInfo(logInfo);
			//日志对比对象 old new
			CompareBean dicCompareBean = new CompareBean();
			logInfo.setCompareBean(dicCompareBean);
			//读取以前信息
			DicNew oldDic = (DicNew)dicNewService.query(conn, new Object[]{
					dic.getAutoId()});
			//旧bean
			dicCompareBean.setOldBean(oldDic);
			//新bean
			dicCompareBean.setNewBean(dic);
			
			// Any editType other than "add", including an empty one, is treated as an update.
			if(editType.equals("add")){
				//增加到数据库
				dicNewService.add(conn, dic);
			}else{
				// On update the row key is taken from the autoId request parameter, while the old
				// bean for the log was looked up with dic.getAutoId() before this assignment.
				dic.setAutoId(autoId);
				//更新到数据库
				dicNewService.update(conn, dic);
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
			// The error text is cut to 500 characters for the JSON reply.
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		//输出
		WebUtil.writeHtml(response,JSONArray.fromObject(resultMap));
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
		//字典编号
		String autoId = StringUtil.showNull(request.getParameter("autoId"));
		//数据库连接
		Connection conn = null;
		try {
			// Delete runs without a transaction: the entry is first loaded by autoId, then the
			// loaded object is passed to the service.
			conn = new DBConnect().getConnect();
			//服务类
			DicNewService dicNewService = new DicNewService();
			//日志信息
			LogInfo logInfo = new LogInfo(request);
			dicNewService.setLogInfo(logInfo);
			//获得对象
			DicNew dic = (DicNew)dicNewService.query(conn, new Object[]{
					autoId});
			//删除
			dicNewService.delete(conn, dic);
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
		// The reply is already written, so null tells Spring not to render a view.
		return null;
	}
}
