/*
 * Holds one menu row as text fields with getters and setters, and SysMenu reuses all of them by
 * extending this class. Since every field is a String, implementing Serializable lets an instance
 * be written out whole. Nothing here enforces the tree links, so a parentid that matches no
 * menu_id is stored as given.
 */
package com.renreria.system.service.sysmenu;

import java.io.Serializable;

/**
 * 说明：系统菜单表 s_sysmenu，SystemMenuService 按 "menu"+id 缓存
 */
public class SystemMenu implements Serializable {

	/**
	 * Kept at 1 so serialized copies still load after fields are added; changing it makes older
	 * serialized copies fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The database assigns id (AUTO_INCREMENT). menu_id is the tree code: a child's parentid is
	 * its parent's menu_id, and top-level menus have parentid "00". depth "0" marks a leaf.
	 */
	private String id;
	/**
	 * Codes are text, so values such as "00" keep their leading zeros; compare them with equals
	 * rather than as numbers.
	 */
	private String menu_id;
	private String name;
	private String parentid;
	/**
	 * depth and ctype also hold codes as text; test them with equals, e.g. "0".equals(getDepth())
	 * for a leaf.
	 */
	private String depth;
	private String sysid;
	/**
	 * "02" marks a button.
	 */
	private String ctype;
	/**
	 * "homePage" marks a home-page block.
	 */
	private String target;
	private String act;
	private String helpact;
	private String isvalidate;
	private String property;
	private String power;
	private String menusql;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMenu_id() {
		return menu_id;
	}
	public void setMenu_id(String menu_id) {
		this.menu_id = menu_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getParentid() {
		return parentid;
	}
	public void setParentid(String parentid) {
		this.parentid = parentid;
	}
	public String getDepth() {
		return depth;
	}
	public void setDepth(String depth) {
		this.depth = depth;
	}
	public String getSysid() {
		return sysid;
	}
	public void setSysid(String sysid) {
		this.sysid = sysid;
	}
	public String getCtype() {
		return ctype;
	}
	public void setCtype(String ctype) {
		this.ctype = ctype;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getAct() {
		return act;
	}
	public void setAct(String act) {
		this.act = act;
	}
	public String getHelpact() {
		return helpact;
	}
	public void setHelpact(String helpact) {
		this.helpact = helpact;
	}
	public String getIsvalidate() {
		return isvalidate;
	}
	public void setIsvalidate(String isvalidate) {
		this.isvalidate = isvalidate;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	public String getPower() {
		return power;
	}
	public void setPower(String power) {
		this.power = power;
	}
	public String getMenusql() {
		return menusql;
	}
	public void setMenusql(String menusql) {
		this.menusql = menusql;
	}

}
