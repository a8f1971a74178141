/*
 * A bean for one room record: a room number, type and IP address, a door controller and door
 * number, a popedom string, a start page and a sort value, keyed by a string uuid. Seven fields
 * carry BeanFieldDesc with isLog true; uuid, popedom and the underscore-suffixed fields do not.
 * The oper_ and update_ groups each hold a user id, user name and time, and organId_ holds an
 * organ id, all as strings with plain accessors.
 */
package com.renreria.system.service.room;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：房间设备管理表 ja_system_env
 */
public class Room extends BeanCmpTemple {

	private String uuid;
	@BeanFieldDesc(enDbName="", chDbName="房间编号", isLog=true, description="")
	private String roombh;
	@BeanFieldDesc(enDbName="", chDbName="房间类型", isLog=true, description="")
	private String roomtype;
	/**
	 * A string with no format check, so any text is accepted as the room IP.
	 */
	@BeanFieldDesc(enDbName="", chDbName="房间IP", isLog=true, description="")
	private String roomip;
	@BeanFieldDesc(enDbName="", chDbName="门禁控制器编号", isLog=true, description="")
	private String doorctlbh;
	@BeanFieldDesc(enDbName="", chDbName="门编号", isLog=true, description="")
	private String doorbh;
	/**
	 * Dot-wrapped s_sysmenu ids; RoomService.savePopedom also writes it on its own.
	 */
	private String popedom;
	@BeanFieldDesc(enDbName="", chDbName="首页", isLog=true, description="")
	private String indexpage;
	/**
	 * Kept as a string; compared as text, '10' would sort before '9'.
	 */
	@BeanFieldDesc(enDbName="", chDbName="排序", isLog=true, description="")
	private String sortflag;
	/**
	 * Accessors keep the underscores, e.g. getOper_user_id_, so any name-based mapping must use
	 * these exact names.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	private String update_user_id_;
	private String update_user_name_;
	private String update_time_;
	/**
	 * Spelled organId_ with a capital I, unlike organid_ in EnvConfigChild, so its accessors are
	 * getOrganId_ and setOrganId_.
	 */
	private String organId_;

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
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
	public String getRoomip() {
		return roomip;
	}
	public void setRoomip(String roomip) {
		this.roomip = roomip;
	}
	public String getDoorctlbh() {
		return doorctlbh;
	}
	public void setDoorctlbh(String doorctlbh) {
		this.doorctlbh = doorctlbh;
	}
	public String getDoorbh() {
		return doorbh;
	}
	public void setDoorbh(String doorbh) {
		this.doorbh = doorbh;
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
