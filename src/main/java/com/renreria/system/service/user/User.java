/*
 * Holds one user row as text fields with getters and setters, and extends BeanCmpTemple. Ten
 * profile fields carry BeanFieldDesc with a Chinese label and isLog=true. id, password and
 * clientDogSysUi carry none, so the hash and the fingerprint data are not marked with isLog. Every
 * value, state and sex included, is a String.
 */
package com.renreria.system.service.user;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：系统用户表 k_user
 */
public class User extends BeanCmpTemple {

	/**
	 * The database assigns id (AUTO_INCREMENT); UserService.add leaves it out.
	 */
	private String id;
	@BeanFieldDesc(enDbName="", chDbName="登录名", isLog=true, description="")
	private String loginid;
	@BeanFieldDesc(enDbName="", chDbName="姓名", isLog=true, description="")
	private String name;
	/**
	 * Stored as lower-case md5 hex.
	 */
	private String password;
	@BeanFieldDesc(enDbName="", chDbName="性别", isLog=true, description="")
	private String sex;
	/**
	 * "0" in use, "1" disabled.
	 */
	@BeanFieldDesc(enDbName="", chDbName="状态", isLog=true, description="")
	private String state;
	/**
	 * departid is labelled as the owning organization and departmentid as the department. The two
	 * names differ by only a few letters, so check the label before using either.
	 */
	@BeanFieldDesc(enDbName="", chDbName="所属机构", isLog=true, description="")
	private String departid;
	@BeanFieldDesc(enDbName="", chDbName="所属部门", isLog=true, description="")
	private String departmentid;
	@BeanFieldDesc(enDbName="", chDbName="手机", isLog=true, description="")
	private String mobilephone;
	@BeanFieldDesc(enDbName="", chDbName="邮箱", isLog=true, description="")
	private String email;
	@BeanFieldDesc(enDbName="", chDbName="电话", isLog=true, description="")
	private String phone;
	/**
	 * Labelled as the login IP; the value is stored as text with no format check.
	 */
	@BeanFieldDesc(enDbName="", chDbName="登录IP", isLog=true, description="")
	private String ip;
	/**
	 * Fingerprint data as FID~x~TEMPLATE. popedom and projectpopedom are left out on
	 * purpose: UserService.update writes every field, and those columns change only through popedomSave.
	 */
	private String clientDogSysUi;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLoginid() {
		return loginid;
	}
	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the stored hash. To compare it with typed text, hash the text with MD5.md5, which
	 * gives the same lower-case 32-digit hex form.
	 */
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getState() {
		return state;
	}
	/**
	 * Any string is accepted; nothing here limits state to the two codes.
	 */
	public void setState(String state) {
		this.state = state;
	}
	public String getDepartid() {
		return departid;
	}
	public void setDepartid(String departid) {
		this.departid = departid;
	}
	public String getDepartmentid() {
		return departmentid;
	}
	public void setDepartmentid(String departmentid) {
		this.departmentid = departmentid;
	}
	public String getMobilephone() {
		return mobilephone;
	}
	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	/**
	 * The fingerprint fields stay joined in one string; splitting on "~" is up to callers.
	 */
	public String getClientDogSysUi() {
		return clientDogSysUi;
	}
	public void setClientDogSysUi(String clientDogSysUi) {
		this.clientDogSysUi = clientDogSysUi;
	}

}
