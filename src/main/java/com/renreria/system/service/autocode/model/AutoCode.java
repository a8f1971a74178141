/*
 * Plain data bean for one row of the k_autocode table, which holds a numbering rule. The rule has
 * three int values (the current number, the digit count and the starting number) and string
 * settings for format, business system, time check, property and state, plus audit and
 * organization fields. It has no logic. Every accessor reads or writes its field directly with no
 * checks, so keeping values consistent, such as curnum against initnum, is left to callers.
 */
package com.renreria.system.service.autocode.model;

import com.renreria.framework.pub.db.Table;

/**
 * The annotation names k_autocode as the table and uuid as its key column, so uuid is the field
 * that singles out a row.
 */
@Table(name="k_autocode", pk="uuid")
public class AutoCode {

	private String uuid;				//主键标识
	/**
	 * The string settings from atype through state start as empty strings, so a fresh instance
	 * returns "" for them. uuid and the audit and organization fields start as null.
	 */
	private String atype="";			//代码名称
	private String typename="";			//代码编号
	/**
	 * The int fields are primitives and start at 0 when never set, so a fresh instance reports 0
	 * for the current number, digit count and starting number, never null.
	 */
	private int  curnum;				//当前编号
	private int	 showlen;				//编号位数
	private int	 initnum;				//初始化编码
	private String format="";			//格式
	private String flag="";				//业务系统
	private String judge="";			//时间判断
	private String property="";			//属性标识
	private String state="";			//状态
	
	/**
	 * The audit times are held as plain strings, so no date parsing or checking happens in this
	 * bean.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	private String update_user_id_;
	private String update_user_name_;
	private String update_time_;
	private String organ;				//组织机构号
	/**
	 * organ and organid_ are separate fields with separate accessors, so setting one leaves the
	 * other unchanged.
	 */
	private String organid_;
	

	public String getOrgan() {
		return organ;
	}
	/**
	 * Setters take any value, including null, so fields initialised to "" can still end up null.
	 */
	public void setOrgan(String organ) {
		this.organ = organ;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getTypename() {
		return typename;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getAtype() {
		return atype;
	}
	public void setAtype(String atype) {
		this.atype = atype;
	}
	public int getCurnum() {
		return curnum;
	}
	public void setCurnum(int curnum) {
		this.curnum = curnum;
	}
	public int getShowlen() {
		return showlen;
	}
	public void setShowlen(int showlen) {
		this.showlen = showlen;
	}
	public int getInitnum() {
		return initnum;
	}
	public void setInitnum(int initnum) {
		this.initnum = initnum;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	public String getJudge() {
		return judge;
	}
	public void setJudge(String judge) {
		this.judge = judge;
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
