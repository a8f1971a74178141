/*
 * Holds one row of the oa_visitip table, which VisitIpService loads either by uuid or by login IP
 * plus state and writes back through DbUtil. Only loginip and state carry BeanFieldDesc
 * annotations; they are labelled as the visiting IP and as whether it may access. popedom,
 * indexpage and the audit fields carry none. All fields are Strings behind plain getter and setter
 * pairs with no validation.
 */
package com.renreria.system.service.visitIp;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 *IP限制访问登录
 */
public class VisitIp extends BeanCmpTemple {
	
	private String uuid;
	@BeanFieldDesc(enDbName="", chDbName="用户访问IP", isLog=true, description="")
	private String loginip;
	@BeanFieldDesc(enDbName="", chDbName="是/否可以访问", isLog=true, description="")
	private String state;
	/**
	 * popedom can be rewritten on its own by VisitIpService.savePopedom, apart from full-bean
	 * updates.
	 */
	private String popedom;
	private String indexpage;
	private String remark;
	/**
	 * The trailing-underscore fields record the creator, the updater and the organisation.
	 * VisitIpService.update lists ORGANID_ as excluded.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	private String update_user_id_;
	private String update_user_name_;
	private String update_time_;
	private String organid_;
	
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getLoginip() {
		return loginip;
	}
	public void setLoginip(String loginip) {
		this.loginip = loginip;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getPopedom() {
		return popedom;
	}
	public void setPopedom(String popedom) {
		this.popedom = popedom;
	}
	public String getIndexpage() {
		return indexpage;
	}
	public void setIndexpage(String indexpage) {
		this.indexpage = indexpage;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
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
	public String getOrganid_() {
		return organid_;
	}
	public void setOrganid_(String organid_) {
		this.organid_ = organid_;
	}
	
}
