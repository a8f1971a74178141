/*
 * A bean for one dictionary row holding a category, name, value, user data and property, plus the
 * database key. The five value fields carry BeanFieldDesc with a display label and isLog=true, and
 * autoId is the only field without it. All fields are strings, with plain accessors and no
 * validation.
 */
package com.renreria.system.service.dic;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：字典表 k_dic
 */
public class DicNew extends BeanCmpTemple {

	/**
	 * The database assigns autoid (AUTO_INCREMENT); DicNewService.add leaves it out.
	 */
	private String autoId;
	/**
	 * enDbName and description are left empty on every annotated field here; only chDbName differs
	 * between them.
	 */
	@BeanFieldDesc(enDbName="", chDbName="字典类别", isLog=true, description="")
	private String ctype;
	@BeanFieldDesc(enDbName="", chDbName="名称", isLog=true, description="")
	private String name;
	@BeanFieldDesc(enDbName="", chDbName="值", isLog=true, description="")
	private String value;
	@BeanFieldDesc(enDbName="", chDbName="用户数据", isLog=true, description="")
	private String userdata;
	@BeanFieldDesc(enDbName="", chDbName="属性", isLog=true, description="")
	private String property;

	public String getAutoId() {
		return autoId;
	}
	public void setAutoId(String autoId) {
		this.autoId = autoId;
	}
	public String getCtype() {
		return ctype;
	}
	public void setCtype(String ctype) {
		this.ctype = ctype;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getUserdata() {
		return userdata;
	}
	public void setUserdata(String userdata) {
		this.userdata = userdata;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}

}
