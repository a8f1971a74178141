/*
 * Handles the surveillance video records page flow under /video.do, choosing the handler by the
 * method request parameter. main and list only resolve an organization id and forward to their
 * JSP. edit loads a MovieEnv by uuid, or prepares a new one with a fresh uuid, and tells the page
 * whether it is adding or updating. save and delete answer with a JSON array rather than a view.
 * save copies the room number and type from the Room given by mainformid and records the old and
 * new values for the change log before writing. Each handler opens its own connection and closes
 * it in finally.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.system.service.room.Room;
import com.renreria.system.service.room.RoomService;
import com.renreria.system.service.video.MovieEnv;
import com.renreria.system.service.video.MovieEnvService;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * 视频管理Action
 */
@Controller
@RequestMapping("/video.do")
public class VideoAction {

	/**
	 * Used both for access messages (message, table label, request) and for error logging in every
	 * catch block.
	 */
	private Log log = new LogCommon(VideoAction.class);
	
	// 主页面
	private static final String MAIN_VIEW = "sys/video/main.jsp";
	// 编辑页面
	private static final String EDIT_VIEW = "sys/video/edit.jsp";
	// 列表页面
	private static final String LIST_VIEW = "sys/video/list.jsp";
	
	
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
		log.info("进入监控视频管理主界面", "监控视频管理表", request);
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		// 组织机构id
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// When the request gives no unitId, the logged-in user's organization from the session is
		// used. This assumes a userSession attribute is present.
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
		log.info("进入监控视频管理列表界面", "监控视频管理表", request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		// 组织机构id
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		if(unitId.equals("")) {
			UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}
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
		log.info("进入监控视频管理编辑界面", "监控视频管理表", request);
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
			MovieEnvService movieEnvService = new MovieEnvService();
			// Looks the record up by primary key. Opening the form for a new record, for example
			// with an empty uuid, finds nothing and takes the add branch.
			MovieEnv movieEnv = (MovieEnv) movieEnvService.query(conn, new Object[]{uuid});
			if(movieEnv == null) {
				movieEnv = new MovieEnv();
				// The new record gets its uuid here, so the form posts it back and save can later
				// look it up under that key.
				movieEnv.setUuid(StringUtil.getUUID());
				movieEnv.setOrganid_(unitId);
				// The incoming editType is overridden: add or update is decided only by whether
				// the record already exists.
				editType = "add";
			}else{
				editType = "update";
			}
			view.addObject("movieEnv",movieEnv);
		} catch (Exception e) {
			// On failure the view is still returned, with the request's editType and no movieEnv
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
		MovieEnv movieEnv = WebUtil.handleRequestParams(MovieEnv.class, request);
		// 编辑类型:add 新增     update 修改
		String editType = StringUtil.showNull(request.getParameter("editType"));
		Connection conn = null;
			try {
				conn = new DBConnect().getConnect();
				// Auto-commit is off so the add or update is committed once below, or undone by
				// the rollback in the catch block.
				conn.setAutoCommit(false);
				// 监控视频管理表service层
				MovieEnvService movieEnvService = new MovieEnvService();
				// 摄像机校正
				if(movieEnv.getCamrejust() == null || movieEnv.getCamrejust().equals("")) {
					// A missing or empty camera correction value is stored as "0".
					movieEnv.setCamrejust("0");
				}
				// 房间service层，用于根据房间id查询出房间编号和房间类型
				RoomService roomService = new RoomService();
				// 房间对象
				Room room = (Room) roomService.query(conn, new Object[]{movieEnv.getMainformid()});
				// If no room matches mainformid, the query result is null, so this call throws.
				// The catch block then rolls back and reports result "0".
				movieEnv.setRoombh(room.getRoombh());
				movieEnv.setRoomtype(room.getRoomtype());
				// 获取日志信息对象
				LogInfo logInfo = new LogInfo(request);
				movieEnvService.setLogInfo(logInfo);
				CompareBean movieEnvCompareBean = new CompareBean();
				logInfo.setCompareBean(movieEnvCompareBean);
				// The stored row is read before writing so the CompareBean attached to the log
				// info holds old and new values. For a new record the old bean is null.
				MovieEnv oldMovieEnv = (MovieEnv) movieEnvService.query(conn, new Object[]{movieEnv.getUuid()});
				movieEnvCompareBean.setOldBean(oldMovieEnv);
				movieEnvCompareBean.setNewBean(movieEnv);
				// 新增
				if(editType.equals("add")){
					movieEnvService.add(conn, movieEnv);
				}else{
					movieEnvService.update(conn, movieEnv);
				}
				conn.commit();
				// Auto-commit is restored before the connection is closed.
				conn.setAutoCommit(true);
				resultMap.put("result", "1");
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				DbUtil.rollback(conn);
				resultMap.put("result", "0");
				// The client gets result "0" and the exception message, passed through
				// StringUtil.left with a limit of 500.
				resultMap.put("error", StringUtil.left(e.getMessage(), 500));
			}finally{
				DbUtil.close(conn);
			}
		// Writes the map as a one-element JSON array, for example [{"result":"1"}]. Returning null
		// tells Spring MVC that the response has already been written.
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
		MovieEnv movieEnv = WebUtil.handleRequestParams(MovieEnv.class, request);
		Connection conn = null;
			try {
				// Deletes with the connection's default commit mode; no explicit transaction or
				// CompareBean is used here.
				conn = new DBConnect().getConnect();
				MovieEnvService movieEnvService = new MovieEnvService();
				LogInfo logInfo = new LogInfo(request);
				movieEnvService.setLogInfo(logInfo);
				movieEnvService.delete(conn, movieEnv);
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
	
}
