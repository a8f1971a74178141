/*
 * Serves the online-user admin endpoints of a Spring MVC multi-action controller, dispatched by
 * the method request parameter. It reads the shared session list from OnlineListListener to list,
 * kick and check users and to dump them as delimited text, and reads the global lock table for the
 * list view. It also runs a small notice channel: sendMessage records a notice through
 * OnlineUserService and caches it under the userNotice_Info or everyOne_Info node, isOkMessage
 * polls those nodes for the caller, and notReminding records the read state and clears or marks
 * the cached entry.
 */
package com.renreria.system.action.info;

import com.renreria.framework.listener.OnlineListListener;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.pub.lock.LockInfoVO;
import com.renreria.framework.pub.lock.SysGlobalLocker;
import com.renreria.system.service.info.OnlineUserService;
import com.renreria.system.service.login.LoginService;
import com.renreria.util.web.WebUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * 此类为在线用户列表Action
 * */
@Controller
@RequestMapping(value = "/onlineUser.do")
public class OnlineUserAction extends MultiActionController {
	
	/**
	 * Only sendMessage and notReminding write to this log.
	 */
	private Log log = new LogCommon(OnlineUserAction.class);
	/**
	 * The list view is resolved from this JSP path.
	 */
	private static final String ONLINE_USER_VIEW = "AS_SYSTEM/userlist.jsp";//实时在线用户列表视图

	
	/**
	 * 获取在线用户列表
	 */
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = new ModelAndView(ONLINE_USER_VIEW);
		try{
			// Only the lock values are kept, and the keys serve just for lookup. If reading the
			// locks fails, the view gets no lockList attribute but still renders.
			Map map = SysGlobalLocker.getLockList();
			Set set = map.keySet();
			List lockList = new ArrayList();
			String tempKey = null;
			for(Iterator it=set.iterator();it.hasNext();){
				tempKey = (String)it.next();
				lockList.add((LockInfoVO)map.get(tempKey));
			}
			modelAndView.addObject("lockList", lockList);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		UserSession onlineUserSession = null;
		String allUserId = "";
		String tmpUserId = "";
		// A null or empty list leaves allUserId as an empty string.
		List onlineUserList = OnlineListListener.getList();
		try{
			if(onlineUserList != null && !onlineUserList.isEmpty()){
				//遍历session获取userId
				for(int i=0; i<onlineUserList.size(); i++){
					onlineUserSession = (UserSession)onlineUserList.get(i);
					if(onlineUserSession != null){
						tmpUserId = StringTools.checkNull(onlineUserSession.getUserId());
						// An id is skipped when the string already contains it, and every id added
						// ends with a comma. For example, ids 7, 8, 7 give "7,8,".
						if(allUserId.indexOf(tmpUserId)==-1){
							allUserId = allUserId + tmpUserId +",";
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// The view gets the session list itself, including any null entries that the loop above
		// skipped.
		modelAndView.addObject("userList",onlineUserList);
		modelAndView.addObject("allUserId",allUserId);
		return modelAndView;
	}
	
	/**
	 * 根据用户session或登录id踢出用户，用户在下次访问时就会退出系统
	 * 	loginId：踢出用户的登录id
	 * 	sessionId：踢出用户的session id
	 * @throws Exception
	 */
	@RequestMapping(params = "method=kickUser")
	public ModelAndView kickUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String loginId = request.getParameter("loginId");
		String sessionId = request.getParameter("sessionId");
		// A non-empty sessionId takes priority over loginId. When both are missing or empty,
		// nothing is removed.
		if(sessionId != null && !"".equals(sessionId)){
			OnlineListListener.removeUserSessionBySessionId(sessionId);//根据session id踢除用户
		}else if(loginId != null && !"".equals(loginId)){
			OnlineListListener.removeUserSessionByloginId(loginId);//根据登录id踢除用户
		}
		// Returning null renders no view, so the client gets an empty response.
		return null;
	}
	
	/**
	 * 此方法用于，系统JSP页面打开时，通进URL的Ajax验证，
	 * 	判断当前用户是否已被踢出，如果判断为被踢出，用户，
	 * 	要被强制返回登录页面。
	 * @throws Exception
	 */
	@RequestMapping(params = "method=checkUserOnline")
	public void checkUserOnline(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The client gets one of three plain-text answers: the login id, noUser or offLine.
		response.setContentType("text/html;charset=utf-8");
		String userLoginId = StringTools.checkNull(request.getParameter("userLoginId"));
		String userPassword = StringTools.checkNull(request.getParameter("password"));
		PrintWriter out = response.getWriter();
		// When the single-login property is set to 否, every caller is told offLine without any
		// password or session check.
		if("否".equals(UTILSysProperty.getProp("是否单一登录控制"))){
			out.print("offLine");
			return;
		}
		Connection conn = null;
		try {
			DBConnect dbConnect = new DBConnect();
			conn = dbConnect.getConnect();
			LoginService loginService = new LoginService(conn);
			// A null or empty result is taken as a failed credential check.
			String rst = loginService.checkUserPassword(userLoginId,userPassword);
			if(rst == null || "".equals(rst)){//密码错误
				out.print("noUser");
				return;
			}
			List onlineUserList = OnlineListListener.getList();
			UserSession tmpUserSession = null;
			for(int i=0;i<onlineUserList.size();i++){
				tmpUserSession = (UserSession) onlineUserList.get(i);
				// The first session whose login id matches makes the method answer with that login
				// id. When none matches, control falls through to offLine.
				if(userLoginId.equals(tmpUserSession.getUserLoginId())){
					out.print(userLoginId);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is closed on every path, including the early returns. After an
			// exception the answer is offLine.
			DbUtil.close(conn);
		}
		out.print("offLine");
	}
	
	/**
	 * 返回当前在线用户信息，字段之间以``分隔，用户之间以||分隔
	 * @throws Exception
	 */
	@RequestMapping(params = "method=getOnlineUserList")
	public ModelAndView getOnlineUserList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Each user is written as nine fields separated by `` and ended by ||, so a non-empty
		// answer always ends with ||. An empty session list writes nothing.
		response.setContentType("text/html;charset=utf-8");
		UserSession onlineUserSession = null;
		String userId = "";//用户id
		String userName = "";//用户名称
		String loginName = "";//用户登录名
		String curProjectName = "";//当前模块名字
		String curProjectId = "";//当前模块id
		String userIp = "";//用户IP地址
		String userLoginTime = "";//用户登录时间
		String userSessionId = "";//用户session id
		String clientDogSysUi = "";//客户系统串ui(一般客户管理系统无该值)
		List onlineUserList = OnlineListListener.getList();
		try{
			// The two module fields are always the fixed text 无, and the last field is always
			// empty.
			PrintWriter out = response.getWriter();
			if(onlineUserList != null && !onlineUserList.isEmpty()){
				//遍历session获取userId
				for(int i=0; i<onlineUserList.size(); i++){
					onlineUserSession = (UserSession)onlineUserList.get(i);
					if(onlineUserSession != null){
						userId = StringTools.checkNull(onlineUserSession.getUserId());
						userName = StringTools.checkNull(onlineUserSession.getUserName());
						loginName = StringTools.checkNull(onlineUserSession.getUserLoginId());
						userIp = StringTools.checkNull(onlineUserSession.getUserIp());
						userLoginTime = StringTools.checkNull(onlineUserSession.getUserLoginTime());
						curProjectName = "无";//当前模块名字
						curProjectId = "无";//当前模块id
						// The session id comes from the HttpSession held by the UserSession, not
						// from the stored id field.
						userSessionId = StringTools.checkNull(onlineUserSession.getUserSession().getId());//当前session id
						clientDogSysUi = "";//客户系统串ui
						out.print(userName+"``");
						out.print(loginName+"``");
						out.print(userId+"``");
						out.print(userIp+"``");
						out.print(userLoginTime+"``");
						out.print(curProjectName+"``");
						out.print(curProjectId+"``");
						out.print(userSessionId+"``");
						out.print(clientDogSysUi+"||");
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 发送消息方法
	 * @throws Exception
	 */
	@RequestMapping(params = "method=sendMessage")
	public ModelAndView sendMessage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The message body cached and logged is the title and text joined by a fixed marker
		// string. The userId 00A00 takes the broadcast branch, which clears the whole
		// everyOne_Info node before caching the new body.
		log.info("进入到通知消息方法");
		//消息内容
		String msg = StringTools.checkNull(request.getParameter("txtMsg"));
		//消息标题
		String title = StringTools.checkNull(request.getParameter("txtTitle"));
		//消息消毁时间
		String destroy_time = StringTools.checkNull(request.getParameter("destroy_time"));
		//当前登录用户
		String currentUser = request.getSession().getId();
		// The caller's HTTP session id is swapped for the user id of the matching session. The
		// loop doesn't stop at a match, and with no match the session id itself stays as the
		// sender.
		List<UserSession> usList = OnlineListListener.getList();
		for (UserSession us : usList) {
			if (currentUser.equals(us.getUserSessionId())) {
				currentUser = us.getUserId();
			}
		}
		//发送对像用户Id
		String userId = StringTools.checkNull(request.getParameter("userId"));
		//获取数据层接口
		OnlineUserService ous = new OnlineUserService();
		//获取当前时间
		Date dt = new Date();
		//设置时间格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		//判断发送消息是否是所有人的消息
		if(userId.equals("00A00")){// 全局模块
			//获取日志对像
			LogInfo logInfo = new LogInfo(request);
			//设置日志参数
			ous.setLogInfo(logInfo);
			//添加通知消息到日志
			ous.addNoticeLog(currentUser, title+"#B70C6hcA"+msg, "1", sdf.format(dt), destroy_time);
			//清除所有保存为所有人的消息
			CacheService.removeNode("everyOne_Info");
			//重新填充内存通知消息
			CacheService.addCache("everyOne_Info","test", title + "#B70C6hcA" + msg);
		}else{//指定用户
			//添加通知消息到日志
			ous.addNoticeLog(currentUser, title + "#B70C6hcA" + msg, "2", sdf.format(dt), destroy_time);
			//添加发送消息到内存
			CacheService.addCache("userNotice_Info",userId+"#B70C6hcA",title + "#B70C6hcA" + msg);
		}
		//创建数据传输容器
		Map<String,Object> data =new HashMap<String,Object>();
		//返回前台数据
		returnJsonInfo(data, response);
		// The response is the JSON of an empty map, which returnJsonInfo wraps in an array, giving
		// [{}].
		return null;
	}

	/**
	 * 判断是否有消息发送到当前登录用户
	 * @throws Exception
	 */
	@RequestMapping(params = "method=isOkMessage")
	public ModelAndView isOkMessage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		//创建数据传输容器
        Map<String, Object> data = new HashMap<String, Object>();
        //发送消息的内容
        String msg = null;
        //发送是否已阅读的判断
        String total = null;
        //获取当前登录用户
        String currentUser = request.getSession().getId();
        // The caller's session id is mapped to a user id the same way as in sendMessage.
        List<UserSession> usList = OnlineListListener.getList();
        for(UserSession us : usList){
        	if(currentUser.equals(us.getUserSessionId())){
        		currentUser = us.getUserId();
            }
        }
        //判断是否有指定小发送到当前登录用户
		msg = (String)CacheService.getCacheByKey("userNotice_Info",currentUser+"#B70C6hcA");
		if(!"".equals(msg) && msg != null){
			data.put("msg",msg);
			//返回前台数据
			returnJsonInfo(data,response);
			// Returning here means at most one message is written per poll.
			return null;
		}
		//判断是否有所有人的消息
		msg = (String)CacheService.getCacheByKey("everyOne_Info","test");
		//判断是否所有人的消息已阅读
		total = (String)CacheService.getCacheByKey("everyOne_Info",currentUser);
		// The broadcast body is stored under the key test. A value stored under the user's own id
		// is the read marker that notReminding writes.
		if(!"".equals(msg) && msg != null){
			// The broadcast is sent only while the caller has no read marker. When there is no
			// message at all, the response is empty.
			if(total == null || "".equals(total)){
				data.put("msg",msg);
				//返回前台数据
				returnJsonInfo(data, response);
			}
		}
		return null;
	}
	
	/**
	 * 返回前台数据方法
	 */
	@RequestMapping(params = "method=returnJsonInfo")
    public void returnJsonInfo(Map<String,Object> map, HttpServletResponse response) {
        //JSON映射
        JSONArray json = JSONArray.fromObject(map);
        //将映射返回到前台
        WebUtil.writeHtml(response, json);
    }
	
	/**
	 * 不在提醒方法
	 * @throws Exception
	 */
	@RequestMapping(params="method=notReminding")
	public ModelAndView notReminding(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("通知消息不再提醒");
		OnlineUserService ous = new OnlineUserService();
		String total = null,uuid = null;
		//获取当前登录用户
		String currentUser = request.getSession().getId();
		List<UserSession> usList = OnlineListListener.getList();
        for(UserSession us : usList){
        	if(currentUser.equals(us.getUserSessionId())){
        		currentUser = us.getUserId();
            }
        }
		//判断是指定小消息是否已阅读
		total = (String)CacheService.getCacheByKey("userNotice_Info",currentUser+"#B70C6hcA");
		// The type 2 given to selectUuid matches the type sendMessage used when logging per-user
		// notices. Removing the cache entry afterwards stops isOkMessage from returning the notice
		// again.
		if(!"".equals(total) && total != null){
			//获取发送消息到内存中
			String body = (String)CacheService.getCacheByKey("userNotice_Info",currentUser+"#B70C6hcA");
			//获取该消息通知Id
			uuid =  ous.selectUuid(body,"2");
			//将已阅读的消息修改为已阅读状态
			ous.addStateLog(uuid, currentUser, "1");
			//移除内存中的消息
			CacheService.removeCacheByKey("userNotice_Info",currentUser+"#B70C6hcA");
		}else{
			//判断是所有人消息是否已阅读
			total = (String)CacheService.getCacheByKey("everyOne_Info","test");
			// The broadcast body stays cached for other users, and only the caller gets a read
			// marker, with state 2 logged. A later broadcast clears these markers when sendMessage
			// removes the everyOne_Info node, so the new message shows to everyone again.
			if(!"".equals(total) && total != null){
				//获取发送消息到内存中
				String body = (String)CacheService.getCacheByKey("everyOne_Info","test");
				//获取该消息通知Id
				uuid =  ous.selectUuid(body,"1");
				//将已阅读的消息修改为已阅读状态
				ous.addStateLog(uuid, currentUser, "2");
				//将已阅读的状态放到内存中呈加载使用
				CacheService.addCache("everyOne_Info",currentUser,"1");
			}
		}
		// Returning null renders no view, and nothing is written back to the client.
		return null;
	}
}
