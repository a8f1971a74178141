/*
 * Holds one queued door command row of the ja_opendoorcmd table as strings; OpenDoorCmdService
 * fills it and inserts it with DbUtil.executeInsert.
 */
package com.renreria.system.service.syscmd;

/**
 * 开门指令记录
 *
 */
public class OpenDoorCmd {
	private String uuid;
	/**
	 * myAddPerson sets this to the current date-time when the command is created.
	 */
	private String order1;
	/**
	 * Position of the command within one myAddPerson call, as a decimal string: "0" for the
	 * add-person command, "1" for the fingerprint command.
	 */
	private String order2;
	/**
	 * Complete call text built by myAddPerson, with each argument in single quotes.
	 */
	private String cmd;
	private String handletime;
	/**
	 * ret, retmsg and handletime are not set when myAddPerson creates the row.
	 */
	private String ret;
	private String retmsg;
	/**
	 * Holds the id of the user the command belongs to; myAddPerson sets casenumber to an empty
	 * string.
	 */
	private String foreignid;
	private String casenumber;

	/**
	 * myAddPerson fills the operator fields from the user being added, and organid_ from that
	 * user's department id.
	 */
	private String oper_user_id_;
	private String oper_user_name_;
	private String oper_time_;
	private String organid_;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getOrder1() {
		return order1;
	}

	public void setOrder1(String order1) {
		this.order1 = order1;
	}

	public String getOrder2() {
		return order2;
	}

	public void setOrder2(String order2) {
		this.order2 = order2;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getHandletime() {
		return handletime;
	}

	public void setHandletime(String handletime) {
		this.handletime = handletime;
	}

	public String getRet() {
		return ret;
	}

	public void setRet(String ret) {
		this.ret = ret;
	}

	public String getRetmsg() {
		return retmsg;
	}

	public void setRetmsg(String retmsg) {
		this.retmsg = retmsg;
	}

	public String getForeignid() {
		return foreignid;
	}

	public void setForeignid(String foreignid) {
		this.foreignid = foreignid;
	}

	public String getCasenumber() {
		return casenumber;
	}

	public void setCasenumber(String casenumber) {
		this.casenumber = casenumber;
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

	public String getOrganid_() {
		return organid_;
	}

	public void setOrganid_(String organid_) {
		this.organid_ = organid_;
	}

}
