/*
 * A bean for one per-organ setting: a name, value and note keyed by a string uuid, with organid_
 * holding the organ it belongs to. sname, svalue and smemo carry BeanFieldDesc with isLog true;
 * uuid and organid_ do not.
 */
package com.renreria.system.service.envConfig;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：机构环境设置表 s_config_child
 */
public class EnvConfigChild extends BeanCmpTemple {

	private String uuid;
	@BeanFieldDesc(enDbName="", chDbName="参数名称", isLog=true, description="")
	private String sname;
	@BeanFieldDesc(enDbName="", chDbName="参数值", isLog=true, description="")
	private String svalue;
	@BeanFieldDesc(enDbName="", chDbName="备注", isLog=true, description="")
	private String smemo;
	/**
	 * Its accessors keep the trailing underscore as getOrganid_ and setOrganid_, so any name-based
	 * mapping must use organid_ exactly.
	 */
	private String organid_;

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getSname() {
		return sname;
	}
	public void setSname(String sname) {
		this.sname = sname;
	}
	public String getSvalue() {
		return svalue;
	}
	public void setSvalue(String svalue) {
		this.svalue = svalue;
	}
	public String getSmemo() {
		return smemo;
	}
	public void setSmemo(String smemo) {
		this.smemo = smemo;
	}
	public String getOrganid_() {
		return organid_;
	}
	public void setOrganid_(String organid_) {
		this.organid_ = organid_;
	}

}
