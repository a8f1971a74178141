/*
 * Holds one system row as text fields with getters and setters, and extends BeanCmpTemple. Only
 * sysname carries a BeanFieldDesc annotation, which gives it a Chinese display label and
 * isLog=true. sysid, popedom and the six audit fields carry none.
 */
package com.renreria.system.service.systemManger;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：系统表 s_system
 */
public class SystemManger extends BeanCmpTemple {

	private String sysid;
	@BeanFieldDesc(enDbName="", chDbName="系统名称", isLog=true, description="")
	private String sysname;
	/**
	 * Dot-wrapped s_sysmenu ids of other systems that this system may show.
	 */
	private String popedom;
	/**
	 * The audit values, times included, are plain text, so no date type is enforced on them.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	private String update_user_id_;
	private String update_user_name_;
	private String update_time_;

	public String getSysid() {
		return sysid;
	}
	public void setSysid(String sysid) {
		this.sysid = sysid;
	}
	public String getSysname() {
		return sysname;
	}
	public void setSysname(String sysname) {
		this.sysname = sysname;
	}
	public String getPopedom() {
		return popedom;
	}
	/**
	 * popedom is a single string, so adding or removing an id means editing that text. With each
	 * id wrapped in dots, a search for .1. cannot match inside .12.
	 */
	public void setPopedom(String popedom) {
		this.popedom = popedom;
	}
	public String getOper_user_id_() {
		return oper_user_id_;
	}
	public void setOper_user_id_(String oper_user_id_) {
		this.oper_user_id_ = oper_user_id_;
	}
	public String getOper_user_name_() {
		return oper_user_name_;
	}
	public void setOper_user_name_(String oper_user_name_) {
		this.oper_user_name_ = oper_user_name_;
	}
	public String getOper_time_() {
		return oper_time_;
	}
	public void setOper_time_(String oper_time_) {
		this.oper_time_ = oper_time_;
	}
	public String getUpdate_user_id_() {
		return update_user_id_;
	}
	public void setUpdate_user_id_(String update_user_id_) {
		this.update_user_id_ = update_user_id_;
	}
	public String getUpdate_user_name_() {
		return update_user_name_;
	}
	public void setUpdate_user_name_(String update_user_name_) {
		this.update_user_name_ = update_user_name_;
	}
	public String getUpdate_time_() {
		return update_time_;
	}
	public void setUpdate_time_(String update_time_) {
		this.update_time_ = update_time_;
	}

}
