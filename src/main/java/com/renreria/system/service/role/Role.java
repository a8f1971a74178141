/*
 * A bean for one role row: a name, value, property and type, plus a database-assigned id and a
 * popedom string. The four value fields carry BeanFieldDesc with isLog true; id and popedom carry
 * none. All fields are strings, with plain accessors and no validation.
 */
package com.renreria.system.service.role;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：角色表 k_role
 */
public class Role extends BeanCmpTemple {

	/**
	 * The database assigns id (AUTO_INCREMENT); RoleService.add leaves it out.
	 */
	private String id;
	/**
	 * chDbName gives each field its display label, while enDbName and description are left empty
	 * on all four annotated fields.
	 */
	@BeanFieldDesc(enDbName="", chDbName="角色名称", isLog=true, description="")
	private String rolename;
	@BeanFieldDesc(enDbName="", chDbName="角色值", isLog=true, description="")
	private String rolevalue;
	@BeanFieldDesc(enDbName="", chDbName="属性", isLog=true, description="")
	private String property;
	@BeanFieldDesc(enDbName="", chDbName="类型", isLog=true, description="")
	private String ltype;
	/**
	 * Dot-wrapped s_sysmenu ids; RoleService.update leaves it out, savePopedom writes it.
	 */
	private String popedom;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRolename() {
		return rolename;
	}
	public void setRolename(String rolename) {
		this.rolename = rolename;
	}
	public String getRolevalue() {
		return rolevalue;
	}
	public void setRolevalue(String rolevalue) {
		this.rolevalue = rolevalue;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	public String getLtype() {
		return ltype;
	}
	public void setLtype(String ltype) {
		this.ltype = ltype;
	}
	public String getPopedom() {
		return popedom;
	}
	public void setPopedom(String popedom) {
		this.popedom = popedom;
	}

}
