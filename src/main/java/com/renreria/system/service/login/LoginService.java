/*
 * Authenticates against k_user and turns a successful login into a session-scoped UserSession.
 * login first decides from the existing session and the request path whether to act at all. It
 * then checks the login name, the state and the MD5 password in that order, and only after all
 * three pass does it build the UserSession, log the login and redirect. A failure goes into the
 * caller's map and a request attribute, with no redirect. checkUserPassword runs the same password
 * test without touching the session.
 */
package com.renreria.system.service.login;

import com.renreria.framework.listener.OnlineListListener;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogUserLogin;
import com.renreria.framework.pub.net.Web;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.filter.SZKFilter;
import com.renreria.system.service.popedom.PopedomService;
import com.renreria.util.date.DateUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 登录：SZKFilter 对每个未放行的请求调用 login。已登录的会话请求 /login.do 时转到主页面，
 * 若是指名用户 (AS_usr) 的登录请求，则先结束原会话再登录该用户；其余已登录的请求不做任何事。登录请求
 * (/login.do?method=login，登录名 AS_usr，密码 AS_pwd；单点登录 AS_dog=singleLogin 不验密码)
 * 验证 k_user 后建立 UserSession，存为会话属性 userSession，记登录日志，再转到 destination_url
 * 或主页面。失败时把原因放入请求属性 message，留在登录页面。
 */
public class LoginService {
	private Connection conn;

	public LoginService(Connection conn) {
		this.conn = conn;
	}

	public void login(HttpServletRequest request, HttpServletResponse response, HashMap map,
			String mainView, String loginView) throws Exception {
		HttpSession session = request.getSession();
		UserSession loggedIn = (UserSession) session.getAttribute("userSession");
		// A login request needs both the /login.do path and method=login.
		boolean loginRequest = "/login.do".equals(request.getServletPath()) && "login".equals(request.getParameter("method"));
		if (loggedIn != null && loginRequest && request.getParameter("AS_usr") != null) {
			// Re-login with AS_usr while logged in ends the old UserSession first. The session is
			// then fetched again, which gives a new one if the old one was invalidated.
			OnlineListListener.removeUserSession(loggedIn);
			session = request.getSession();
		} else if (loggedIn != null && "/login.do".equals(request.getServletPath())) {
			response.sendRedirect(request.getContextPath() + "/" + mainView);
			return;
		} else if (loggedIn != null || !loginRequest) {
			return;
		}
		// The name is trimmed, so ' admin ' looks up 'admin'.
		String loginId = StringTools.checkNull(request.getParameter("AS_usr")).trim();
		boolean singleLogin = "singleLogin".equals(request.getParameter("AS_dog"));
		Map<String, String> user = new DbUtil(conn).get("k_user", "loginid", loginId);
		String message = null;
		// Stops at the first failure: an empty or unknown name, then state '1', then the password,
		// which singleLogin skips.
		if (loginId.equals("") || user.isEmpty()) {
			message = "用户不存在！";
		} else if ("1".equals(user.get("state"))) {
			message = "用户已停用！";
		} else if (!singleLogin && !StringTools.md5(request.getParameter("AS_pwd")).equals(user.get("password"))) {
			message = "密码错误！";
		}
		if (message != null) {
			// The reason goes to both the caller's map and the request, and returning here sends
			// no redirect.
			map.put("message", message);
			request.setAttribute("message", message);
			return;
		}

		UserSession userSession = buildUserSession(request, user);
		// Stored before the log write, so the session counts as logged in even if logging throws.
		session.setAttribute("userSession", userSession);
		new LogUserLogin(LoginService.class).database(new LogInfo(request, singleLogin ? "单点登录" : "登录", "登录", "", "", ""));

		// The saved target is read once and removed. An empty target or one pointing back to
		// /login.do, e.g. '/login.do?method=login', becomes '/' + mainView.
		String destination = StringTools.checkNull(session.getAttribute(SZKFilter.DESTINATION_URL));
		session.removeAttribute(SZKFilter.DESTINATION_URL);
		if (destination.equals("") || destination.startsWith("/login.do")) {
			destination = "/" + mainView;
		}
		response.sendRedirect(request.getContextPath() + destination);
	}

	private UserSession buildUserSession(HttpServletRequest request, Map<String, String> user) throws Exception {
		DbUtil db = new DbUtil(conn);
		// The organ name, English name and innercode all come from the one organ row found by the
		// user's departid.
		Map<String, String> organ = db.get("k_organ", "departid", StringTools.checkNull(user.get("departid")));
		Map<String, String> department = db.get("k_department", "autoid", StringTools.checkNull(user.get("departmentid")));
		// The same session login stores into, so the UserSession holds its own session and id.
		HttpSession session = request.getSession();

		UserSession userSession = new UserSession();
		userSession.setUserId(user.get("id"));
		userSession.setUserLoginId(user.get("loginid"));
		userSession.setUserName(user.get("name"));
		userSession.setMobilePhone(user.get("mobilephone"));
		userSession.setUserIp(Web.getIp(request));
		userSession.setUserLoginTime(DateUtils.getCurrentDateTime());
		userSession.setLastAccessedTime(System.currentTimeMillis());
		userSession.setUserSession(session);
		userSession.setUserSessionId(session.getId());
		userSession.setUserOrganId(user.get("departid"));
		userSession.setUserOrganName(organ.get("departname"));
		userSession.setUserOrganEnName(organ.get("departenname"));
		userSession.setUnitInnerCode(organ.get("innercode"));
		// The controlling unit is set to the user's own organ, with the same id and innercode as
		// the organ fields above.
		userSession.setCtlUnitId(user.get("departid"));
		userSession.setCtlUnitInnerCode(organ.get("innercode"));
		userSession.setUserDepartmentId(user.get("departmentid"));
		userSession.setUserDepartmentName(department.get("departname"));
		// The user's id column, not loginid, is passed to getUserPopedomByLoginId.
		userSession.setUserPopedom(new PopedomService(conn).getUserPopedomByLoginId(user.get("id"), request));
		return userSession;
	}

	/**
	 * 验证登录名与密码，相符时返回用户 id，否则返回 ""。
	 */
	public String checkUserPassword(String loginId, String password) throws Exception {
		Map<String, String> user = new DbUtil(conn).get("k_user", "loginid", StringTools.checkNull(loginId));
		// Unlike login, this does not check the state column, so a disabled user whose password
		// matches still gets an id.
		if (!user.isEmpty() && StringTools.md5(password).equals(user.get("password"))) {
			return user.get("id");
		}
		return "";
	}
}
