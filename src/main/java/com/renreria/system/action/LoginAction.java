/*
 * A Spring controller bound to /login.do whose only handler has an empty body and writes nothing,
 * so the response comes entirely from work done before the request reaches it.
 */
package com.renreria.system.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * /login.do：登录由 SZKFilter 经 LoginService 完成，成功后（或已登录时）已把用户转到目标页面或主页面，
 * 请求随后到这里时已无事可做。
 */
@Controller
@RequestMapping("/login.do")
public class LoginAction extends MultiActionController {

	@RequestMapping
	public void login(HttpServletRequest request,HttpServletResponse response) {
	}
}
