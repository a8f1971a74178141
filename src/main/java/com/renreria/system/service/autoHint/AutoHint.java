/*
 * Holds one row of the s_autohintselect table as a bean that AutoHintService fills, inserts,
 * updates and deletes. getAutoHintByUUId copies only uuid, id, the three SQL strings, memo and
 * systemId from the row, so organId_, departfield and classPath stay null on beans built that way.
 */
package com.renreria.system.service.autoHint;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 下拉选择表
 */

public class AutoHint extends BeanCmpTemple {
	/**
	 * Key for the uuid-based lookups, update and delete in AutoHintService; updateAutoHint binds
	 * it to the last placeholder, the one in its WHERE clause.
	 */
	private String uuid;
	/**
	 * Read back through Integer.valueOf on the column's string, so a null or non-numeric ID makes
	 * getAutoHintByUUId throw.
	 */
	private Integer id;

	@BeanFieldDesc(enDbName = "", chDbName = "初始化sql", isLog = true, description = "")
	private String strinitsql;

	@BeanFieldDesc(enDbName = "", chDbName = "改变sql", isLog = true, description = "")
	private String strsql;

	@BeanFieldDesc(enDbName = "", chDbName = "校验sql", isLog = true, description = "")
	private String strchecksql;

	private String memo;
	/**
	 * organId_, departfield and classPath are not in updateAutoHint's SET list, so that method
	 * leaves their columns as they are.
	 */
	private String organId_;
	private String departfield;
	private String classPath;
	private String systemId;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getStrinitsql() {
		return strinitsql;
	}

	public void setStrinitsql(String strinitsql) {
		this.strinitsql = strinitsql;
	}

	public String getStrsql() {
		return strsql;
	}

	public void setStrsql(String strsql) {
		this.strsql = strsql;
	}

	public String getStrchecksql() {
		return strchecksql;
	}

	public void setStrchecksql(String strchecksql) {
		this.strchecksql = strchecksql;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getOrganId_() {
		return organId_;
	}

	public void setOrganId_(String organId_) {
		this.organId_ = organId_;
	}

	public String getDepartfield() {
		return departfield;
	}

	public void setDepartfield(String departfield) {
		this.departfield = departfield;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

}
