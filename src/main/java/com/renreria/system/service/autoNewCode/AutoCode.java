/*
 * Holds one k_autocode row as a bean that AutoCodeService queries, inserts, updates and deletes,
 * with every column held as a String. Eight fields carry @BeanFieldDesc with isLog = true; uuid,
 * property, state and the operator and update audit fields carry none.
 */
package com.renreria.system.service.autoNewCode;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 自动编号
 */
public class AutoCode extends BeanCmpTemple {
	/**
	 * Key that AutoCodeService uses for query, update and delete.
	 */
	private String uuid;
	@BeanFieldDesc(enDbName = "", chDbName = "类型[英文]", isLog = true, description = "")
	private String atype;
	/**
	 * curnum, showlen and initnum are declared as String, so code that computes with them must
	 * parse them first.
	 */
	@BeanFieldDesc(enDbName = "", chDbName = "记数器", isLog = true, description = "")
	private String curnum;
	@BeanFieldDesc(enDbName = "", chDbName = "长度", isLog = true, description = "")
	private String showlen;
	@BeanFieldDesc(enDbName = "", chDbName = "初始值", isLog = true, description = "")
	private String initnum;
	/**
	 * format, flag and judge are plain Strings; nothing in this class checks their content, so
	 * callers decide their form.
	 */
	@BeanFieldDesc(enDbName = "", chDbName = "模板", isLog = true, description = "")
	private String format;
	@BeanFieldDesc(enDbName = "", chDbName = "标志[日|月|年]", isLog = true, description = "")
	private String flag;
	@BeanFieldDesc(enDbName = "", chDbName = "当前标志值[用于比较是否要还原]", isLog = true, description = "")
	private String judge;
	private String property;
	@BeanFieldDesc(enDbName = "", chDbName = "类型[中文]", isLog = true, description = "")
	private String typename;
	private String state;
	/**
	 * The three oper_ fields are named in the exclude array of AutoCodeService.update, while the
	 * three update_ fields are not.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	/**
	 * update_user_id_, update_user_name_ and update_time_ are held as Strings like the oper_
	 * fields, so any time value arrives in whatever text form the caller sets.
	 */
	private String update_user_id_;
	private String update_user_name_;
	private String update_time_;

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

	public String getCurnum() {
		return curnum;
	}

	public void setCurnum(String curnum) {
		this.curnum = curnum;
	}

	public String getShowlen() {
		return showlen;
	}

	public void setShowlen(String showlen) {
		this.showlen = showlen;
	}

	public String getInitnum() {
		return initnum;
	}

	public void setInitnum(String initnum) {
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

	public String getJudge() {
		return judge;
	}

	public void setJudge(String judge) {
		this.judge = judge;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getOper_user_id_() {
		return oper_user_id_;
	}

	public void setOper_user_id_(String oper_user_id_) {
		this.oper_user_id_ = oper_user_id_;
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

	public String getUpdate_time_() {
		return update_time_;
	}

	public void setUpdate_time_(String update_time_) {
		this.update_time_ = update_time_;
	}

	public String getOper_user_name_() {
		return oper_user_name_;
	}

	public void setOper_user_name_(String oper_user_name_) {
		this.oper_user_name_ = oper_user_name_;
	}

	public String getUpdate_user_name_() {
		return update_user_name_;
	}

	public void setUpdate_user_name_(String update_user_name_) {
		this.update_user_name_ = update_user_name_;
	}

}
