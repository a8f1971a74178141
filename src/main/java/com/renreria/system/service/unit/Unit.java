/*
 * Holds one row of the k_organ organ table as a bean that UnitService reads with SELECT * and
 * writes by reflection through DbUtil. Organs form a tree through parentDepartId. The tree-derived
 * fields innerCode, customerLevel, iscollect, isHasDept and isHasUser are filled by UnitService's
 * tree and flag methods, and its update leaves them out. Only the fields annotated with
 * BeanFieldDesc carry a Chinese display name and isLog=true; the others carry no annotation.
 */
package com.renreria.system.service.unit;

import com.renreria.framework.pub.log.BeanCmpTemple;
import com.renreria.util.reflect.BeanFieldDesc;

/**
 * 说明：机构表
 */
public class Unit  extends BeanCmpTemple{

    /**
     * Primary key: UnitService queries, updates and deletes k_organ rows by the departid column
     * that this field maps to.
     */
    private String departId;
    
    @BeanFieldDesc(enDbName = "" , chDbName = "单位名称" ,  isLog=true, description = "")
    private String departName;
    
    @BeanFieldDesc(enDbName = "" , chDbName = "单位简称" ,  isLog=true, description = "")
    private String standbyName;
    
    @BeanFieldDesc(enDbName = "" , chDbName = "单位英文名" ,  isLog=true, description = "")
    private String departEnName;
    
    private String address;
    
    private String linkMan;
    
    private String phone;
    
    /**
     * Points to the parent organ's departId; TreeService walks the parentdepartid column to build
     * the tree codes and to collect the ancestors that receive the isHasDept and isHasUser flags.
     */
    @BeanFieldDesc(enDbName = "" , chDbName = "父级单位" ,  isLog=true, description = "")
    private String parentDepartId;
    
    /**
     * Written by TreeService.updateTree through UnitService.updateInnerCode and listed in
     * UnitService.update's exclusions, so a value set here is not written by an update.
     */
    private String iscollect;
    
    /**
     * Like iscollect, a tree column filled by updateInnerCode and skipped by UnitService.update.
     */
    private String customerLevel;
    
    private String departCode;
    
    /**
     * Tree code that TreeService computes into the innercode column; it is excluded from
     * UnitService.update so an ordinary edit keeps the computed value.
     */
    private String innerCode;
    
    /**
     * UnitService.updateHasDept sets this to '1' for organs with a row in k_department and for
     * their ancestors.
     */
    @BeanFieldDesc(enDbName = "" , chDbName = "是否有部门" ,  isLog=true, description = "")
    private String isHasDept;
    
    /**
     * UnitService.updateHasUser sets this to '1' for organs with a row in k_user and for their
     * ancestors.
     */
    @BeanFieldDesc(enDbName = "" , chDbName = "是否有用户" ,  isLog=true, description = "")
    private String isHasUser;
    
    @BeanFieldDesc(enDbName = "" , chDbName = "备注" ,  isLog=true, description = "")
    private String remark;
    
    @BeanFieldDesc(enDbName = "" , chDbName = "数据权限" ,  isLog=true, description = "")
    private String ctlDepartId;
    
    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public String getStandbyName() {
        return standbyName;
    }

    public void setStandbyName(String standbyName) {
        this.standbyName = standbyName;
    }

    public String getDepartEnName() {
        return departEnName;
    }

    public void setDepartEnName(String departEnName) {
        this.departEnName = departEnName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLinkMan() {
        return linkMan;
    }

    public void setLinkMan(String linkMan) {
        this.linkMan = linkMan;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getParentDepartId() {
        return parentDepartId;
    }

    public void setParentDepartId(String parentDepartId) {
        this.parentDepartId = parentDepartId;
    }

    public String getIscollect() {
        return iscollect;
    }

    public void setIscollect(String iscollect) {
        this.iscollect = iscollect;
    }

    public String getCustomerLevel() {
        return customerLevel;
    }

    public void setCustomerLevel(String customerLevel) {
        this.customerLevel = customerLevel;
    }

    public String getDepartCode() {
        return departCode;
    }

    public void setDepartCode(String departCode) {
        this.departCode = departCode;
    }

    public String getInnerCode() {
        return innerCode;
    }

    public void setInnerCode(String innerCode) {
        this.innerCode = innerCode;
    }

    public String getIsHasDept() {
        return isHasDept;
    }

    public void setIsHasDept(String isHasDept) {
        this.isHasDept = isHasDept;
    }

    public String getIsHasUser() {
        return isHasUser;
    }

    public void setIsHasUser(String isHasUser) {
        this.isHasUser = isHasUser;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    
    public String getCtlDepartId()
    {
        return ctlDepartId;
    }

    
    public void setCtlDepartId(String ctlDepartId)
    {
        this.ctlDepartId = ctlDepartId;
    }

    /**
     * Builds the text from the fields in declaration order but leaves out isHasDept, isHasUser and
     * ctlDepartId, so none of those shows in a printed Unit.
     */
    @Override
    public String toString()
    {
        return "Unit [departId=" + departId + ", departName=" + departName + ", standbyName=" + standbyName
                + ", departEnName=" + departEnName + ", address=" + address + ", linkMan=" + linkMan + ", phone="
                + phone + ", parentDepartId=" + parentDepartId + ", iscollect=" + iscollect + ", customerLevel="
                + customerLevel + ", departCode=" + departCode + ", innerCode=" + innerCode + ", remark=" + remark
                + "]";
    }

    
    
}
