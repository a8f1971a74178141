/*
 * Holds one row of the k_sms table, with each column kept as a string, read and written by
 * SmsReminderService through DbUtil's bean mapping.
 */
package com.renreria.system.service.sms;

public class SmsReminder implements Cloneable {
	private String uuid;
	private String phones;
	private String content;
	private String createdatetime;
	private String createmodal;
	private String createuser;
	/**
	 * Doubles as a status: setSmsReminderStatus writes into this column, and getSmsRemindersByUser
	 * selects only the values 3 and 5.
	 */
	private String emergency;
	/**
	 * senddatetime and property are written only by smsUpdate and are left out of save's update
	 * path.
	 */
	private String senddatetime;
	private String property;

	@Override
	public Object clone() {
		SmsReminder smsReminder = null;
		try {
			smsReminder = (SmsReminder) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return smsReminder;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPhones() {
		return phones;
	}

	public void setPhones(String phones) {
		this.phones = phones;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatedatetime() {
		return createdatetime;
	}

	public void setCreatedatetime(String createdatetime) {
		this.createdatetime = createdatetime;
	}

	public String getCreatemodal() {
		return createmodal;
	}

	public void setCreatemodal(String createmodal) {
		this.createmodal = createmodal;
	}

	public String getCreateuser() {
		return createuser;
	}

	public void setCreateuser(String createuser) {
		this.createuser = createuser;
	}

	public String getEmergency() {
		return emergency;
	}

	public void setEmergency(String emergency) {
		this.emergency = emergency;
	}

	public String getSenddatetime() {
		return senddatetime;
	}

	public void setSenddatetime(String senddatetime) {
		this.senddatetime = senddatetime;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

}
