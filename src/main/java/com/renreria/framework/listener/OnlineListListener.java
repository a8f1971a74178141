/*
 * Keeps a static registry of logged-in users, fed by session attribute events for "userSession":
 * adding one registers it, and removing one logs it and unregisters it. Two stores are kept.
 * sessions is keyed by user id in single-login mode and by session id otherwise. id_session_map
 * maps the numeric user id to that user's list of sessions. The mode is read once from a system
 * property and cached, and in single-login mode a new login invalidates the user's earlier
 * session. The static lookups, counts and removal helpers all read these shared maps.
 */
package com.renreria.framework.listener;

import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogUserLogin;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

public class OnlineListListener implements HttpSessionAttributeListener {
	/**
	 * Used by attributeRemoved to record the end of a login before the user is unregistered.
	 */
	private Log log = new LogUserLogin(OnlineListListener.class);

	/**
	 * 单用户是否开启Session
	 */
	protected static Boolean is_single_login = null;
	
	/** 存放已经登录用户的所有session,单用户登陆时以userId为键，否则以sessionId为键 */
	protected static final Map<String, UserSession> sessions = new ConcurrentHashMap<String, UserSession>();

	/** 存放已经登录用户的所有用户、session,以userId为键 */
	protected static final Map<Integer, List<UserSession>> id_session_map = new HashMap<Integer, List<UserSession>>();

	/**
	 * 服务器状态
	 */
	private static volatile int serverState = 0;

	/**
	 * 注意这个方法只检查session的attribute值，不检查session的新建和删除
	 */
	public synchronized void attributeAdded(HttpSessionBindingEvent se) {
		if ("userSession".equals(se.getName())) {
			final UserSession userSession = (UserSession) se.getValue();
			addUserSession(userSession);
		}
	}

	public synchronized void attributeRemoved(final HttpSessionBindingEvent se) {
		if ("userSession".equals(se.getName())) {
			final UserSession userSession = (UserSession) se.getValue();
			// The login is logged before removal, while the UserSession still holds its data.
			log.updateLog(userSession);
			removeUserSession(userSession);
		}
	}


	/**
	 * Replacing the attribute with another value leaves the registry unchanged.
	 */
	public void attributeReplaced(HttpSessionBindingEvent se) {
	}

	/**
	 * 添加 用户到登陆区域中
	 * 
	 * @param userSession
	 */
	public static void addUserSession(final UserSession userSession) {
		if (userSession == null)
			return;
		// Creates the list if absent; userId must parse as an integer, or parseInt throws.
		List<UserSession> id_session_list = getUserSessionList(userSession.userId);
		if (isSingleLogin()) {// 单用户登陆
			UserSession oldSession = sessions.get(userSession.userId);
			if (oldSession != null) {
				try {
					// Any exception from invalidating the earlier session, for example one already
					// invalidated, is swallowed so the new login still registers.
					oldSession.userSession.invalidate();
				} catch (Exception e) {
				}
				sessions.remove(oldSession);
			}

			synchronized (id_session_list) {
				// Cleared so the list holds only the newest session in single-login mode.
				id_session_list.clear();
				id_session_list.add(userSession);
			}

			sessions.put(userSession.userId, userSession);
		} else {// 允许多用户登陆
			// Keyed by session id, so one user can have several entries here.
			sessions.put(userSession.userSessionId, userSession);
			synchronized (id_session_list) {
				id_session_list.add(userSession);
			}
		}
	}

	/**
	 * 将用户移出登陆区域
	 * 
	 * @param userSession
	 */
	public static void removeUserSession(final UserSession userSession) {
		if (userSession == null)
			return;
		List<UserSession> id_session_list = getUserSessionList(userSession.userId);
		if (!isSingleLogin()) {// 允许多用户登陆
			sessions.remove(userSession.userSessionId);
			synchronized (id_session_list) {
				int index = -1;
				boolean found = false;
				// Compares by identity and tracks the position, so only this exact object is
				// removed by index.
				for (UserSession listedSession : id_session_list) {
					index++;
					if (listedSession == userSession) {
						found = true;
						break;
					}
				}
				if (found) {
					id_session_list.remove(index);
				}
			}
		} else {// 单用户登陆
			sessions.remove(userSession.userId);
			synchronized (id_session_map) {
				// Single-login mode keeps at most one session per user, so the whole list is
				// cleared.
				id_session_list.clear();
			}
		}

		try {
			// Invalidated after unregistering; exceptions are swallowed.
			userSession.userSession.invalidate();
		} catch (Exception e) {
		}
	}

	public static void removeUserSession(final String userId,
			final String sessionId) {
		String targetId = null;
		// With a sessionId in single-login mode, the values are scanned for an HttpSession with
		// that id, which is invalidated and removed by user id, and userId is ignored. Otherwise
		// the key is userId in single-login mode and sessionId in multi-login mode. id_session_map
		// is not touched in either case.
		if (isSingleLogin()) {
			if (sessionId != null) {
				UserSession userSession;
				HttpSession session;
				for (final Iterator iterator = sessions.values().iterator(); iterator
						.hasNext();) {
					userSession = (UserSession) iterator.next();
					session = userSession.getUserSession();
					if (session.getId().equals(sessionId)) {
						try {
							session.invalidate();
						} catch (Exception e) {
						}
						sessions.remove(userSession.getUserId());
						break;
					}
				}
				return;
			}
			targetId = userId;
		} else {
			targetId = sessionId;
		}
		UserSession userSession = sessions.get(targetId);
		if (userSession != null) {
			try {
				userSession.getUserSession().invalidate();
			} catch (Exception e) {
			}
			sessions.remove(targetId);
		}
	}

	/**
	 * 得到是否开启不允许相同的用户 重复登陆
	 */
	public static boolean isSingleLogin() {
		//开始是null，只会执行一次
		if (is_single_login == null) {
			//是否允许非本机同名用户登录
			 String temp = StringTools
             .checkNull(UTILSysProperty.getProp("是否允许非本机同名用户登录"));
			 // Any other value, including an empty one, gives false, so several logins per user
			 // are allowed.
			 is_single_login= "否".equals(temp)? true:false;
		}
		return is_single_login;
	}
	public static boolean isSingleLogin(boolean forcefind) {
		// Passing true re-reads the property, so a changed setting takes effect without
		// restarting.
		if (forcefind) {
			//是否允许非本机同名用户登录
			 String temp = StringTools
             .checkNull(UTILSysProperty.getProp("是否允许非本机同名用户登录"));
			 is_single_login= "否".equals(temp)? true:false;
		}
		return isSingleLogin();
	}
	/**
	 * 删除用户
	 * 
	 * @param sessionId
	 */
	public static void removeUserSessionBySessionId(final String sessionId) {
		// With a null userId, single-login mode relies on the sessionId scan branch.
		removeUserSession(null, sessionId);
	}

	public static void removeUserSessionByloginId(String loginId) {
		UserSession userSession = null;
		final List<UserSession> userList = getList();
		final int userListSize = userList.size();
		// Walks a snapshot from getList backwards; removals change sessions but not this list.
		for (int i = userListSize - 1; i >= 0; i--) {
			userSession = userList.get(i);
			if (userSession.getUserLoginId().equals(loginId)) {
				try {
					OnlineListListener.removeUserSession(userSession);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			userSession = null;
		}
	}

	/**
	 * 根据登录ID和IP删除用户
	 * 
	 * @param loginId
	 * @param ip
	 */
	public static void removeUserSessionByloginIdAndIp(final String loginId,
			final String ip) {
		final List<UserSession> userList = OnlineListListener.getList();
		UserSession userSession = null;
		// Also uses a snapshot, so removing a matching session during the loop does not shift the
		// indices.
		int userListSize = userList.size() - 1;
		for (int i = userListSize; i >= 0; i--) {
			userSession = userList.get(i);
			if (userSession.getUserLoginId().equals(loginId)
					&& userSession.getUserIp().equals(ip)) {
				try {
					OnlineListListener.removeUserSession(userSession);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获得服务器工作状态
	 */
	public static int getserverState() {
		return serverState;
	}

	/**
	 * 设置服务器状态
	 * 
	 * @param serverState
	 */
	public static void setServerState(int serverState) {
		OnlineListListener.serverState = serverState;
	}

	public static List<UserSession> getUserSessionList(final String userId) {
		Integer userKey = Integer.parseInt(userId);//强制转为数字
		List<UserSession> id_session_list = id_session_map.get(userKey);
		if (id_session_list == null) {
			// Checked again under the lock, so two threads asking for the same new user share one
			// list.
			synchronized (id_session_map) {
				id_session_list = id_session_map.get(userKey);
				if (id_session_list == null) {
					id_session_list = new ArrayList<UserSession>();
					id_session_map.put(userKey, id_session_list);
				}
			}
		}
		return id_session_list;
	}

	/**
	 * 得到指定用户的登录信息
	 */
	public static UserSession getUserSession(String userId) {
		try {
			if (isSingleLogin()) {
				// A single-login key is the user id as a string, so it must match the id exactly
				// as it was registered.
				return sessions.get(userId);
			} else {
				final List<UserSession> id_session_list = getUserSessionList(userId);
				if (id_session_list.isEmpty()) {
					return null;
				} else {
					// Returns the earliest session still in the list.
					return id_session_list.get(0);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a non-numeric userId in multi-login mode, gives null.
			return null;
		}
	}

	/**
	 * 用户是否在线
	 */
	public static boolean isOnline(String userId) {
		if (isSingleLogin()) {
			if (sessions.get(userId) != null) {
				return true;
			} else {
				return false;
			}
		} else if (getUserSessionList(userId).size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 得到所有用户信息
	 */
	public static List<UserSession> getList() {
		// A copy, so callers can iterate while sessions change.
		return new ArrayList<UserSession>(sessions.values());
	}

	/**
	 * 得到所有用户信息
	 */
	public static Map<String, UserSession> getUserSessionMap() {
		// Returns the live map, so changes by callers affect the registry.
		return sessions;
	}

	/**
	 * 得到所有在线用户数量
	 * 
	 * @return 总共用户数量
	 */
	public static int getOnlineUserCount() {
		return sessions.isEmpty() ? 0 : sessions.size();
	}

}
