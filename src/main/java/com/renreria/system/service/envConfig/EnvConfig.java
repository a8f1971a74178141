/*
 * A bean for one global setting: a name and value pair with its key, a property string, and the
 * user and time of the last change. Only sname and svalue carry BeanFieldDesc, both with isLog
 * true. uptime is a string, so no date type or format is enforced here.
 */
package com.renreria.system.service.envConfig;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：全局环境设置表 s_config
 */
public class EnvConfig extends BeanCmpTemple {

	/**
	 * The database assigns autoid (AUTO_INCREMENT); EnvConfigService.add leaves it out.
	 */
	private String autoid;
	@BeanFieldDesc(enDbName="", chDbName="参数名称", isLog=true, description="")
	private String sname;
	@BeanFieldDesc(enDbName="", chDbName="参数值", isLog=true, description="")
	private String svalue;
	/**
	 * property, upuser and uptime have no BeanFieldDesc, unlike sname and svalue.
	 */
	private String property;
	private String upuser;
	private String uptime;

	public String getAutoid() {
		return autoid;
	}
	public void setAutoid(String autoid) {
		this.autoid = autoid;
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
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	public String getUpuser() {
		return upuser;
	}
	public void setUpuser(String upuser) {
		this.upuser = upuser;
	}
	public String getUptime() {
		return uptime;
	}
	public void setUptime(String uptime) {
		this.uptime = uptime;
	}

}
