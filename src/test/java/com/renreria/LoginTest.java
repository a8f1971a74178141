/*
 * Covers the login flow through the filter and servlets: redirect back to the first asked-for
 * page, refused logins, menus limited by popedom, single sign-on and the online list. The two rows
 * of test users are deleted before and after the class with the same SQL. The online-list tests
 * call OnlineListListener directly, with binding events built by event(), in the order a container
 * would: attributeAdded after login and attributeRemoved at the end. System properties changed by
 * a test are put back in a finally block.
 */
package com.renreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.renreria.framework.listener.OnlineListListener;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.servlet.SingleLoginServlet;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Login, rights, single sign-on, online users and the main page's menus, through SZKFilter and the servlets. */
public class LoginTest extends AppTestBase {
    /**
     * Used both before and after the class, so a run starts and ends without these users.
     */
    private static final String SQL_USERS = "delete from k_user where loginid in ('i3_user','i3_off')";
    /**
     * A listener of the tests' own; its attribute callbacks are invoked by hand rather than by the
     * session.
     */
    private final OnlineListListener listener = new OnlineListListener();

    @BeforeClass
    public static void addUsers() throws Exception {
        // i3_user may open menu 2 only (its own popedom, no role); i3_off is disabled
        sql(SQL_USERS);
        // Passwords are stored as MD5 of pw, while the forms post pw in plain text; popedom holds
        // dot-bounded menu ids, as the .9. check on admin shows.
        sql("insert into k_user(loginid,name,password,state,departid,departmentid,popedom) values"
                + "('i3_user','i3',md5('pw'),'0','555555','1','.2.'),('i3_off','i3',md5('pw'),'1','555555','1','')");
    }

    @AfterClass
    public static void removeUsers() throws Exception {
        sql(SQL_USERS);
    }

    @Test
    public void loginSendsTheUserWhereHeWasGoingAndWritesTheLoginRow() throws Exception {
        // A fresh id per run lets the login row be found by sessionid.
        MockHttpSession session = new MockHttpSession(servletContext, "i3-" + UUID.randomUUID());
        // Before login the protected page is forwarded to the login page, and the session keeps
        // the page asked for, so the login below redirects back to it.
        mvc.perform(get("/dicNew.do?method=main").session(session)).andExpect(forwardedUrl("login-.jsp"));
        mvc.perform(post("/login.do?method=login").session(session).param("AS_usr", "admin").param("AS_pwd", "admin"))
                .andExpect(redirectedUrl("/dicNew.do?method=main"));
        UserSession user = user(session);
        assertEquals("管理员", user.getUserName());
        assertEquals("本单位", user.getUserOrganName());
        assertTrue(user.getUserPopedom().contains(".9."));
        // The login row for this session id records the login type.
        assertEquals("登录", waitFor("select logintype from mt_log_user_login where sessionid=?", session.getId()));
    }

    @Test
    public void loginRefusesWrongPasswordUnknownAndDisabledUsers() throws Exception {
        assertRefused("admin", "wrong", "密码错误！");
        assertRefused("i3_nobody", "pw", "用户不存在！");
        assertRefused("i3_off", "pw", "用户已停用！");
    }

    /**
     * Each case uses a new session, so no userSession can be left over from an earlier login.
     */
    private void assertRefused(String loginId, String password, String message) throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        mvc.perform(post("/login.do?method=login").session(session).param("AS_usr", loginId).param("AS_pwd", password))
                .andExpect(forwardedUrl("login-.jsp")).andExpect(request().attribute("message", message));
        assertNull(session.getAttribute("userSession"));
    }

    @Test
    public void mainPageListsTheMenusWithinTheUsersRights() throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        // A login without a page asked for earlier lands on extIndex-beta.jsp.
        mvc.perform(post("/login.do?method=login").session(session).param("AS_usr", "i3_user").param("AS_pwd", "pw"))
                .andExpect(redirectedUrl("/extIndex-beta.jsp"));
        // Menu grid 3001 filters by the popedom passed as refer, so i3_user's list holds only menu
        // 2.
        String rows = mvc.perform(get("/general.do?method=getGridJsonData&start=0&limit=100&autoid=3001&tableId=extIndexMenu")
                .param("refer", user(session).getUserPopedom()).session(session)).andReturn().getResponse().getContentAsString();
        assertTrue(rows, rows.contains("\"results\":[{\"ID\":2,\"NAME\":\"人员管理\",\"ACT\":\"userNew.do?method=main\"}]"));
    }

    @Test
    public void everyMenuOfAdminsMainPageOpensItsPage() throws Exception {
        MockHttpSession session = login("admin", "admin");
        String rows = mvc.perform(get("/general.do?method=getGridJsonData&start=0&limit=100&autoid=3001&tableId=extIndexMenu")
                .param("refer", user(session).getUserPopedom()).session(session)).andReturn().getResponse().getContentAsString();
        // Each listed page must appear as the start of some ACT value, so a URL with extra
        // parameters still matches.
        for (String page : new String[] {"info.do?method=home", "info.do?method=index", "onlineUser.do", "sysLog.do", "sysScript.do",
                "room.do", "video.do", "visitIp.do", "autoCode.do", "autoHint.do", "paper.do", "user.do?method=Help",
                "userNew.do?method=personEdit", "user.do?method=edit&flag=1"}) {
            assertTrue(page, rows.contains("\"ACT\":\"" + page));
        }
        // The pattern depends on the key order ID, NAME, ACT in each row, as in the reply checked
        // above.
        Matcher menu = Pattern.compile("\"ID\":(\\d+),\"NAME\":\"[^\"]*\",\"ACT\":\"([^\"]*)\"").matcher(rows);
        while (menu.find()) {
            // menuid is added after & when ACT already has a query and after ? otherwise; an ACT
            // of sysLog.do with ID 7 gives /sysLog.do?menuid=7.
            String url = "/" + menu.group(2) + (menu.group(2).contains("?") ? "&" : "?") + "menuid=" + menu.group(1);
            MockHttpServletResponse response = mvc.perform(get(url).session(session)).andReturn().getResponse();
            // Every menu page must answer 200 with no redirect.
            assertEquals(url, 200, response.getStatus());
            assertNull(url, response.getRedirectedUrl());
        }
    }

    @Test
    public void loginInALoggedInSessionLogsTheNamedUserInAfresh() throws Exception {
        MockHttpSession session = login("admin", "admin");
        // A GET of the login page in a logged-in session goes straight to the main page.
        mvc.perform(get("/login.do?method=login").session(session)).andExpect(redirectedUrl("/extIndex-beta.jsp"));
        // Posting another user's login ends the old session and makes a new one, read back from
        // the request.
        HttpSession next = mvc.perform(post("/login.do?method=login").session(session).param("AS_usr", "i3_user").param("AS_pwd", "pw"))
                .andExpect(redirectedUrl("/extIndex-beta.jsp")).andReturn().getRequest().getSession();
        assertTrue(session.isInvalid());
        assertEquals("i3_user", ((UserSession) next.getAttribute("userSession")).getUserLoginId());
    }

    @Test
    public void singleLoginServletLogsTheUserInWithoutPassword() throws Exception {
        // The servlet turns jybh into AS_usr, keeps loginIp and adds AS_dog=singleLogin; following
        // that URL logs in with no password.
        assertEquals("/login.do?method=login&loginIp=10.0.0.1&AS_usr=i3_user&AS_dog=singleLogin", singleLogin());
        MockHttpSession session = new MockHttpSession(servletContext);
        mvc.perform(get(singleLogin()).session(session)).andExpect(redirectedUrl("/extIndex-beta.jsp"));
        assertEquals("i3_user", user(session).getUserLoginId());
        // an organisation's own address, when set
        UTILSysProperty.getSysProperty().put("SLOGIN.REDIRECT.URL.555555", "http://sso.test");
        try {
            assertTrue(singleLogin().startsWith("http://sso.test/login.do?method=login&"));
        } finally {
            // Removed in finally so later tests get the plain relative redirect.
            UTILSysProperty.getSysProperty().remove("SLOGIN.REDIRECT.URL.555555");
        }
    }

    private static String singleLogin() throws Exception {
        // The servlet is called directly rather than through mvc, and only its redirect URL is
        // returned.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/singleLogin");
        request.addParameter("jybh", "i3_user");
        request.addParameter("loginIp", "10.0.0.1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SingleLoginServlet().service(request, response);
        return response.getRedirectedUrl();
    }

    @Test
    public void onlineListKeepsTheUserUntilTheSessionEndsAndWritesTheLogoutTime() throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext, "i3-" + UUID.randomUUID());
        mvc.perform(post("/login.do?method=login").session(session).param("AS_usr", "i3_user").param("AS_pwd", "pw"));
        String userId = user(session).getUserId();
        // attributeAdded puts the user on the online list; attributeRemoved invalidates the
        // session, takes the user off and writes the logout time to the login row.
        listener.attributeAdded(event(session));
        assertTrue(OnlineListListener.isOnline(userId));
        listener.attributeRemoved(event(session));
        assertTrue(session.isInvalid());
        assertFalse(OnlineListListener.isOnline(userId));
        assertNotNull(waitFor("select logouttime from mt_log_user_login where sessionid=?", session.getId()));
    }

    @Test
    public void withoutSameNameLoginsANewLoginEndsTheUsersOlderSession() throws Exception {
        // The old value of the same-name login setting is kept so the finally block can put it
        // back.
        String setting = UTILSysProperty.getProp("是否允许非本机同名用户登录");
        UTILSysProperty.getSysProperty().put("是否允许非本机同名用户登录", "否");
        // isSingleLogin(true) is called again after the setting is put back, so the listener is
        // left matching the restored value.
        OnlineListListener.isSingleLogin(true);
        MockHttpSession first = login("i3_user", "pw"), second = login("i3_user", "pw");
        try {
            listener.attributeAdded(event(first));
            // Adding the second session of the same user ends the first, and the online list then
            // maps the user id to the second UserSession.
            listener.attributeAdded(event(second));
            assertTrue(first.isInvalid());
            assertSame(user(second), OnlineListListener.getUserSession(user(second).getUserId()));
        } finally {
            // Removing the second session takes the user off the list before the setting goes
            // back.
            listener.attributeRemoved(event(second));
            UTILSysProperty.getSysProperty().put("是否允许非本机同名用户登录", setting);
            OnlineListListener.isSingleLogin(true);
        }
    }

    private static UserSession user(MockHttpSession session) {
        return (UserSession) session.getAttribute("userSession");
    }

    /**
     * Builds the event a container would raise for the userSession attribute, with the session's
     * UserSession as value.
     */
    private static HttpSessionBindingEvent event(MockHttpSession session) {
        return new HttpSessionBindingEvent(session, "userSession", user(session));
    }
}
