/*
 * Guards every filtered request: URLs starting with a configured pass-through prefix go straight
 * on, and all others first run LoginService.login with a new database connection and then read the
 * session's "userSession" attribute. A logged-in user passes unless the request has a menuid that
 * is missing from the user's permission string, in which case the browser is redirected to the
 * no-right page. A request with no user stores its path under destination_url and is forwarded to
 * a login view. That view and the main view can be changed through system properties. init must
 * run before doFilter, because it builds the static pass-through list.
 */
package com.renreria.framework.filter;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.login.LoginService;
import com.renreria.util.string.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;

/**
 * <p/>
 * 描述: 实现基于权限的系统身份验证
 * <p/>
 */
public class SZKFilter implements Filter {

    /**
     * Read from the filter's init parameters in init, and also added to the pass-through prefix
     * list.
     */
    private String LOG_IN_URL;
    private String ERROR_URL;
    /**
     * Split from the ignoreUrl init parameter on ';', so "/a.jsp;/static/" gives two prefixes;
     * stays null when the parameter is missing or empty.
     */
    private String[] IGNORE_URLS;

    /**
     * Session attribute holding the servlet path and query of a request sent to login; a logged-in
     * request that passes removes it.
     */
    public static final String DESTINATION_URL = "destination_url";

    private static final String NO_RIGHT_URL = "./hasNoRight.jsp";

    /**
     * Static, so every filter instance shares it; each init call rebuilds it.
     */
    private static ArrayList<String> AccessAnyWayUrl;

    private static ArrayList<String> AccessAnyWayMethod;

    public void init(FilterConfig config) throws ServletException {
        System.out.println("正在启动CAFilter...");


        try {
            LOG_IN_URL = com.renreria.framework.pub.util.StringTools.checkNull(config.getInitParameter("LOG_IN_URL"));
            ERROR_URL = com.renreria.framework.pub.util.StringTools.checkNull(config.getInitParameter("ERROR_URL"));

            String ignoreUrl = config.getInitParameter("ignoreUrl");
            if (ignoreUrl != null && !"".equals(ignoreUrl)) {
                IGNORE_URLS = ignoreUrl.split(";");
            }

            //设置URL
            AccessAnyWayUrl = new ArrayList<String>();
            // addAccessAnyWayUrl skips null and empty values, so a missing init parameter adds no
            // prefix.
            addAccessAnyWayUrl(LOG_IN_URL);
            addAccessAnyWayUrl(ERROR_URL);
            if (IGNORE_URLS != null) {
                for (int index = 0; index < IGNORE_URLS.length; index++) {
                    addAccessAnyWayUrl(IGNORE_URLS[index]);
                }
            }

            //设置方法
            AccessAnyWayMethod = new ArrayList<String>();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("[SZKFilter] 启动完成");
    }

    private static void addAccessAnyWayUrl(String url) {
        if (url != null && !"".equals(url)) {
            AccessAnyWayUrl.add(url);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hrequest = (HttpServletRequest) request;
        HttpServletResponse hresponse = (HttpServletResponse) response;
        // Built from the servlet path plus "?" plus the query, without the context path, and
        // matched by prefix below.
        String uri = hrequest.getServletPath() + "?" + StringUtil.showNull(hrequest.getQueryString());
        String urlMethod = hrequest.getServletPath() + "?" + StringUtil.showNull(hrequest.getQueryString());
        // Set before any parameter is read, so later getParameter calls decode UTF-8.
        request.setCharacterEncoding("UTF-8"); //防止query String传中文出现的乱码
        // 在这里判断是否是不需要登录就能检查的（如登录页面等）
        // 如果是，则把请求转发到处理方法（或是请求的jsp）
        if (!AccessAnyWayUrl.isEmpty()) {
            for (int i = 0; i < AccessAnyWayUrl.size(); i++) {
                // Plain prefix test: a prefix "/login" also admits "/loginAdmin.jsp?x=1".
                if (uri.startsWith(AccessAnyWayUrl.get(i).toString())) {
                    chain.doFilter(request, response);
                    return;
                }
            }
        }

        if (!AccessAnyWayMethod.isEmpty()) {
            for (int i = 0; i < AccessAnyWayMethod.size(); i++) {
                String cafMathod = AccessAnyWayMethod.get(i).toString().toLowerCase();
                if (urlMethod.startsWith(cafMathod)) {
                    chain.doFilter(request, response);
                    return;
                }
            }
        }

        //通过设置参数，显示不同的登录页面
        String specific = StringTools.checkNull(UTILSysProperty.getProp("系统英文名"));
        if("".equals(specific)) {
            //只取页面名的一段，不带路径
            specific= StringTools.checkNull(request.getParameter("specific")).replaceAll("[./\\\\]", "");
        }
        String LOGIN_VIEW = "login-" + specific + ".jsp";
        //登录页面可以单独定制
        String loginurl =StringTools.checkNull(UTILSysProperty.getProp("SYSTEM.LOGIN.VIEW"));
        // A SYSTEM.LOGIN.VIEW value replaces the whole "login-…" name, not just its middle.
        if(!"".equals(loginurl)) {
            LOGIN_VIEW = loginurl + ".jsp";
        }
        Connection conn = null;
        HashMap mapResult = new HashMap();
        String MAIN_VIEW = "extIndex-beta.jsp";
        //主页面可以单独定制
        String main_view =StringTools.checkNull(UTILSysProperty.getProp("SYSTEM.MAIN.VIEW"));
        if(!"".equals(main_view)) {
            MAIN_VIEW = main_view + ".jsp";
        }
        try {
            // A connection is opened for each filtered request and closed in finally even when
            // login throws; the exception is only printed, and the session check below still runs.
            conn = new DBConnect().getConnect();
            LoginService loginService = new LoginService(conn);

            loginService.login(hrequest, hresponse, mapResult,MAIN_VIEW, LOGIN_VIEW);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbUtil.close(conn);
        }


        // getSession() creates a session when none exists, so an unlogged request also gets one
        // here.
        UserSession userSession = (UserSession) hrequest.getSession().getAttribute("userSession");
        if (userSession != null) {
            //记录日志上下文
            MDC.put("userId", userSession.getUserId());
            MDC.put("userName", userSession.getUserName());
            MDC.put("userIp", userSession.getUserIp());
            MDC.put("loginId", userSession.getUserLoginId());

            //先获取URL上的menuid，如果没有则直接加载页面。
            String menuId = hrequest.getParameter("menuid");
            if (menuId != null && !"".equals(menuId)) {
                //先从用户身上获取用户的权限菜单列表
                String userPopedom = userSession.getUserPopedom();
                // Wrapping in dots makes the match exact: menuid "12" is found in ".3.12.40." but
                // not in ".112.".
                String tempmenuId = ".".concat(menuId).concat(".");
                //判断是否包括当前的权限菜单ID。没有则跳转到错误页面
                if (userPopedom.indexOf(tempmenuId) >= 0) {
                    hrequest.getSession().removeAttribute(DESTINATION_URL);
                    chain.doFilter(request, response);
                    return;
                } else {
                    hresponse.sendRedirect(NO_RIGHT_URL + "?errorId=1");
                    return;
                }
            } else {
                //如果在参数中未包含关键的菜单ID，则直接放行
                hrequest.getSession().removeAttribute(DESTINATION_URL);
                chain.doFilter(request, response);
                return;
            }
        } else {
            //未登录，转到登录页面
            hrequest.getSession().setAttribute(DESTINATION_URL, uri);
            hrequest.getRequestDispatcher(LOGIN_VIEW).forward(request, response);
        }
    }

    public void destroy() {
        System.out.println("[SZKFilter] 系统注销了...88");
    }

}
