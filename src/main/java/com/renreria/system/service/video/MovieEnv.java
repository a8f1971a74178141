/*
 * Holds one row of the ja_sys_movie_env table as a mutable bean of String fields, which
 * MovieEnvService reads, inserts, updates and deletes. The room and camera fields carry
 * BeanFieldDesc annotations with a Chinese display label and isLog=true. The key, mainformid, the
 * remark and the creator and updater fields carry no annotation. Every field sits behind a plain
 * getter and setter pair with no checks, so values from the caller or the database, nulls
 * included, pass through unchanged.
 */
package com.renreria.system.service.video;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 *监控视频
 */
public class MovieEnv extends BeanCmpTemple {
	/**
	 * uuid is the value MovieEnvService matches on in query, update and delete, and it has no
	 * BeanFieldDesc.
	 */
	private String uuid;
	private String mainformid;
	/**
	 * Each annotation here sets only chDbName and isLog=true and leaves enDbName and description
	 * empty. The six annotated fields run from roombh down to camrejust.
	 */
	@BeanFieldDesc(enDbName="", chDbName="房间编号", isLog=true, description="")
	private String roombh;
	@BeanFieldDesc(enDbName="", chDbName="房间类型", isLog=true, description="")
	private String roomtype;
	@BeanFieldDesc(enDbName="", chDbName="摄像头编号", isLog=true, description="")
	private String camerabh;
	@BeanFieldDesc(enDbName="", chDbName="摄像头名称", isLog=true, description="")
	private String cameramc;
	@BeanFieldDesc(enDbName="", chDbName="摄像头文件编号", isLog=true, description="")
	private String camerafilebh;
	/**
	 * camrejust is labelled as an offset but is stored as a String like every other field, so any
	 * number arrives and leaves as text and is not parsed here.
	 */
	@BeanFieldDesc(enDbName="", chDbName="偏移量", isLog=true, description="")
	private String camrejust;
	private String remark;
	/**
	 * The trailing-underscore fields record the creator, the last updater and the organisation.
	 * MovieEnvService.update passes the three oper_ fields in its exclusion list.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	private String update_user_id_;
	private String update_user_name_;
	private String update_time_;
	private String organid_;
	/**
	 * Accessors are bare pass-throughs, so renaming a field or one of its getters or setters
	 * changes the names that reflection-based code sees.
	 */
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getMainformid() {
		return mainformid;
	}
	public void setMainformid(String mainformid) {
		this.mainformid = mainformid;
	}
	public String getRoombh() {
		return roombh;
	}
	public void setRoombh(String roombh) {
		this.roombh = roombh;
	}
	public String getRoomtype() {
		return roomtype;
	}
	public void setRoomtype(String roomtype) {
		this.roomtype = roomtype;
	}
	public String getCamerabh() {
		return camerabh;
	}
	public void setCamerabh(String camerabh) {
		this.camerabh = camerabh;
	}
	public String getCameramc() {
		return cameramc;
	}
	public void setCameramc(String cameramc) {
		this.cameramc = cameramc;
	}
	public String getCamerafilebh() {
		return camerafilebh;
	}
	public void setCamerafilebh(String camerafilebh) {
		this.camerafilebh = camerafilebh;
	}
	public String getCamrejust() {
		return camrejust;
	}
	public void setCamrejust(String camrejust) {
		this.camrejust = camrejust;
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
