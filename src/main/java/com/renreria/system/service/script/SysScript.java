/*
 * Holds one script row as private text fields with paired getters and setters and no logic, so
 * ids, times and file content all travel as strings. Nothing here checks or converts a value, so
 * callers choose formats and defaults.
 */
package com.renreria.system.service.script;

/**
 * 说明：脚本管理表 ja_sys_script
 */
public class SysScript {

	/**
	 * The database assigns id (AUTO_INCREMENT). pid is the id of the folder row, "0" for the root.
	 */
	private String id;
	/**
	 * pid is text, so the root marker must be matched as the string "0", not as a number.
	 */
	private String pid;
	private String fname;
	private String path;
	private String cpath;
	/**
	 * The file text, stored Base64-encoded by SysScriptAction.editSave.
	 */
	private String fileContent;
	/**
	 * If the row goes through DbUtil, its columns are matched to these field names by lower-cased
	 * name, so each name, trailing underscore included, must stay spelled like its column.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	private String update_user_id_;
	private String update_user_name_;
	private String update_time_;
	private String organId_;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getFname() {
		return fname;
	}
	public void setFname(String fname) {
		this.fname = fname;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getCpath() {
		return cpath;
	}
	public void setCpath(String cpath) {
		this.cpath = cpath;
	}
	public String getFileContent() {
		return fileContent;
	}
	/**
	 * Stores the value as given; no encoding or decoding happens here.
	 */
	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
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
	public String getOrganId_() {
		return organId_;
	}
	public void setOrganId_(String organId_) {
		this.organId_ = organId_;
	}

}
