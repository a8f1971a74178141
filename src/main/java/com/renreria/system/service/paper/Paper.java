/*
 * Bean for one document template row of k_paper, filled by DbUtil from SELECT * results and
 * written back by PaperService. Every field is a plain String with a getter and setter. Only the
 * name, type name and remark fields carry BeanFieldDesc with isLog = true and a Chinese display
 * label. The fields ending in an underscore hold audit data: creating user and time, last updating
 * user and time, and the owning organization. Since PaperService leaves sortflag, oper_user_id_
 * and oper_time_ out of updates, those keep the values set at insert.
 */
package com.renreria.system.service.paper;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

public class Paper extends BeanCmpTemple{
	/**
	 * Key used by PaperService to query, update and delete rows and to look up the template's
	 * attachment.
	 */
	private String papid;

	@BeanFieldDesc(enDbName = "", chDbName = "模版名称", isLog = true, description = "")
	private String papname;

	private String typeid;

	@BeanFieldDesc(enDbName = "", chDbName = "类型名称", isLog = true, description = "")
	private String typename;

	private String classname;

	@BeanFieldDesc(enDbName = "", chDbName = "备注", isLog = true, description = "")
	private String remark;
	
	private String sortflag;

	private String oper_user_id_;

	private String oper_time_;

	private String update_user_id_;

	private String update_time_;

	/**
	 * Combined with typeid in queryByType to pick a template for one type and organization.
	 */
	private String organId_;
	
	public String getPapid() {
		return papid;
	}

	public void setPapid(String papid) {
		this.papid = papid;
	}

	public String getPapname() {
		return papname;
	}

	public void setPapname(String papname) {
		this.papname = papname;
	}
	
	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public String getSortflag() {
		return sortflag;
	}

	public void setSortflag(String sortflag) {
		this.sortflag = sortflag;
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

	public String getOrganId_() {
		return organId_;
	}

	public void setOrganId_(String organId_) {
		this.organId_ = organId_;
	}
	
}
