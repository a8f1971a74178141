package com.renreria.impl.ldap;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * ldap验证接口
 */
public interface LdapInterface {
	/** 
	 * @title:validPassword
	 * @description:验证密码的方法
	 * @param conn
	 * @param request
	 * @param username
	 * @param password
	 * @return String 验证结果
	 */
	public String validPassword(Connection conn,HttpServletRequest request,String username,String password);
}
