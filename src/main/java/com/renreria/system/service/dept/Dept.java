/*
 * Bean for one department row, extending BeanCmpTemple. departName, parentId, level0 and isHasUser
 * carry @BeanFieldDesc with isLog = true and a Chinese display name. autoId, isLeaf, orderCode and
 * organId_ carry no annotation. Every accessor is a plain get or set with no checks.
 */
package com.renreria.system.service.dept;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 描述： 科室配置基础信息
 */
public class Dept extends BeanCmpTemple {
	
	private String autoId;      //自动标识
	
	/**
	 * Only chDbName and isLog are filled in; enDbName and description are left empty on each
	 * annotated field here.
	 */
	@BeanFieldDesc(enDbName="", chDbName = "部门名称", 
		    isLog = true, description = "")
	private String departName;  //科室名称
	
	@BeanFieldDesc(enDbName="", chDbName = "父级部门", 
		    isLog = true, description = "")
	private String parentId;    //父级部门,''为根节点
	
	/**
	 * level0, isLeaf and isHasUser are held as String rather than int or boolean, so callers
	 * compare them as text.
	 */
	@BeanFieldDesc(enDbName="", chDbName = "级次", 
		    isLog = true, description = "")
	private String level0;
	
	private String isLeaf;
	
	
	private String orderCode;   //排序编号
	
	public String getOrderCode() {
		return orderCode;
	}


	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}


	/**
	 * organId_ has no annotation, unlike the name and parent fields.
	 */
	private String organId_;// 机构号
	
	@BeanFieldDesc(enDbName="", chDbName = "是否有用户", 
		    isLog = true, description = "")
	private String isHasUser;   //是否有用户
	


	public String getAutoId() {
		return autoId;
	}


	public void setAutoId(String autoId) {
		this.autoId = autoId;
	}


	public String getDepartName() {
		return departName;
	}


	public void setDepartName(String departName) {
		this.departName = departName;
	}


	public String getParentId() {
		return parentId;
	}


	public void setParentId(String parentId) {
		this.parentId = parentId;
	}


	public String getLevel0() {
		return level0;
	}


	public void setLevel0(String level0) {
		this.level0 = level0;
	}


	public String getIsLeaf() {
		return isLeaf;
	}


	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}


	public String getOrganId_() {
		return organId_;
	}


	public void setOrganId_(String organId_) {
		this.organId_ = organId_;
	}


	public String getIsHasUser() {
		return isHasUser;
	}


	public void setIsHasUser(String isHasUser) {
		this.isHasUser = isHasUser;
	}
	
	

	
	
	
}
