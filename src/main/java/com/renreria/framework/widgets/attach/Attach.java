/*
 * Holds one attachment record as plain fields with getters and setters. It carries no logic, so
 * any checks happen wherever the record is filled.
 */
package com.renreria.framework.widgets.attach;

/**
 * 附件表 mt_com_attach（历史表 mt_com_attach_hist 同结构）
 */
public class Attach {

	/**
	 * Apart from fileSize, every field is a String and stays null until it is set.
	 */
	private String attachId;
	private String attachName;
	private String attachFile;
	private String attachFilePath;
	private String attachType;
	private String updateUser;
	/**
	 * The update time is kept as a string, not a date, so its format is set by the code that fills
	 * it.
	 */
	private String updateTime;
	private String indexTable;
	private String indexMetadata;
	private String indexId;
	private String property;
	/**
	 * fileSize is a primitive long, so an unset size reads as 0 rather than null.
	 */
	private long fileSize;
	private String attachTxt;
	private String fileId;

	public String getAttachId() {
		return attachId;
	}
	public void setAttachId(String attachId) {
		this.attachId = attachId;
	}
	public String getAttachName() {
		return attachName;
	}
	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}
	public String getAttachFile() {
		return attachFile;
	}
	public void setAttachFile(String attachFile) {
		this.attachFile = attachFile;
	}
	public String getAttachFilePath() {
		return attachFilePath;
	}
	public void setAttachFilePath(String attachFilePath) {
		this.attachFilePath = attachFilePath;
	}
	public String getAttachType() {
		return attachType;
	}
	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}
	public String getUpdateUser() {
		return updateUser;
	}
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getIndexTable() {
		return indexTable;
	}
	public void setIndexTable(String indexTable) {
		this.indexTable = indexTable;
	}
	public String getIndexMetadata() {
		return indexMetadata;
	}
	public void setIndexMetadata(String indexMetadata) {
		this.indexMetadata = indexMetadata;
	}
	public String getIndexId() {
		return indexId;
	}
	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	/**
	 * Returns 0 for a record whose size was never set.
	 */
	public long getFileSize() {
		return fileSize;
	}
	/**
	 * It takes a long, so sizes beyond the int range fit.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public String getAttachTxt() {
		return attachTxt;
	}
	public void setAttachTxt(String attachTxt) {
		this.attachTxt = attachTxt;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

}
