/*
 * Handles a single sign-on request by reading the login id, organisation id and client IP from the
 * request parameters. It then looks the user up in the database to take the organisation from the
 * user's department. Finally it redirects the browser to the login action of either the
 * organisation's configured address or this application, and GET is handled the same way as POST.
 */
package com.renreria.framework.servlet;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.user.User;
import com.renreria.system.service.user.UserService;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 单点登录
 * @className: SingleLoginServlet.java
 */
public class SingleLoginServlet extends HttpServlet {
	
	private Log log = new LogCommon(SingleLoginServlet.class);
	private static final long serialVersionUID = 1L;
	
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	String organid = StringTools.checkNull(request.getParameter("organId"));
		String loginId = StringTools.checkNull(request.getParameter("jybh"));
		StringTools.checkNull(request.getParameter("ticket"));
		String loginIp = StringTools.checkNull(request.getParameter("loginIp"));
	
		log.info("单点登录【"+loginId+"】【"+organid+"】【"+loginIp+"】");
		response.setContentType("text/xml");
		response.setHeader("Cache-Control", "no-cache");
		response.setContentType("text/html;charset=utf-8");	
		
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			UserService userService = new UserService();
			User user = userService.getUserByLoginId(conn, loginId);
			// If the lookup throws, including when the user is null, the error is only logged and
			// organid keeps the value sent in the request.
			organid = user.getDepartid();
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}finally{
			// Runs on success and failure alike, so the connection is passed to DbUtil.close even
			// when the lookup fails.
			DbUtil.close(conn);
		}
		// The property key is built from the organisation, e.g. organid D01 looks up
		// SLOGIN.REDIRECT.URL.D01.
		String ctx = StringTools.checkNull(UTILSysProperty.getProp("SLOGIN.REDIRECT.URL."+organid));
		// 机构未配置跳转地址时跳转到本应用的登录入口
		String encLoginIp = URLEncoder.encode(loginIp, "UTF-8");
		// Encoding keeps special characters from breaking the query string, e.g. login id a b&c is
		// sent as a+b%26c.
		String encLoginId = URLEncoder.encode(loginId, "UTF-8");
        if(ctx.equals("")){
        	response.sendRedirect(request.getContextPath()+"/login.do?method=login"+"&loginIp="+encLoginIp+"&AS_usr="+encLoginId+"&AS_dog=singleLogin")  ;	
        }else{
        	response.sendRedirect(ctx+"/login.do?method=login"+"&loginIp="+encLoginIp+"&AS_usr="+encLoginId+"&AS_dog=singleLogin")  ;	
        }	    
	}
    
    
    
	/**
     * GET请求按POST处理
     * @param request
     * @param response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        doPost(request, response) ;
    }


}
