/*
 * Holds one logged-in user's identity, organisation and department data as a single serializable
 * object kept in the session. The three protected fields are the ones other classes read directly.
 * The remaining fields are private and are reached through the accessors. The HttpSession
 * reference is transient, so it is not written out and is null after the object is deserialized.
 */
package com.renreria.framework.listener;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 登录用户的会话信息，登录时建立，存于 session 属性 "userSession"。
 * userId、userSessionId、userSession 由 OnlineListListener 直接读取。
 */
public class UserSession implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These fields are protected rather than private, so classes in the same package and
     * subclasses can read them without the getters.
     */
    protected String userId;
    protected String userSessionId;
    /**
     * Because it is transient, the live session is left out when the rest of the object is
     * serialized.
     */
    protected transient HttpSession userSession;

    private String userLoginId;
    private String userName;
    private String userIp;
    /**
     * The login time is kept as text, not as a date, so its format is whatever the setter was
     * given.
     */
    private String userLoginTime;
    /**
     * It is a boxed Long, so unlike a primitive it can stay null.
     */
    private Long lastAccessedTime;
    private String userOrganId;
    private String userOrganName;
    private String userOrganEnName;
    private String userDepartmentId;
    private String userDepartmentName;
    private String unitInnerCode;
    private String ctlUnitId;
    private String ctlUnitInnerCode;
    private String userPopedom;
    private String mobilePhone;
    /**
     * Extra string properties; the getter returns this stored map itself, so changes made through
     * it reach this object.
     */
    private Map<String, String> property;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserSessionId() { return userSessionId; }
    public void setUserSessionId(String userSessionId) { this.userSessionId = userSessionId; }
    /**
     * Returns null after deserialization, since the field is transient.
     */
    public HttpSession getUserSession() { return userSession; }
    public void setUserSession(HttpSession userSession) { this.userSession = userSession; }
    public String getUserLoginId() { return userLoginId; }
    public void setUserLoginId(String userLoginId) { this.userLoginId = userLoginId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserIp() { return userIp; }
    public void setUserIp(String userIp) { this.userIp = userIp; }
    public String getUserLoginTime() { return userLoginTime; }
    public void setUserLoginTime(String userLoginTime) { this.userLoginTime = userLoginTime; }
    public Long getLastAccessedTime() { return lastAccessedTime; }
    public void setLastAccessedTime(Long lastAccessedTime) { this.lastAccessedTime = lastAccessedTime; }
    public String getUserOrganId() { return userOrganId; }
    public void setUserOrganId(String userOrganId) { this.userOrganId = userOrganId; }
    public String getUserOrganName() { return userOrganName; }
    public void setUserOrganName(String userOrganName) { this.userOrganName = userOrganName; }
    public String getUserOrganEnName() { return userOrganEnName; }
    public void setUserOrganEnName(String userOrganEnName) { this.userOrganEnName = userOrganEnName; }
    public String getUserDepartmentId() { return userDepartmentId; }
    public void setUserDepartmentId(String userDepartmentId) { this.userDepartmentId = userDepartmentId; }
    public String getUserDepartmentName() { return userDepartmentName; }
    public void setUserDepartmentName(String userDepartmentName) { this.userDepartmentName = userDepartmentName; }
    public String getUnitInnerCode() { return unitInnerCode; }
    public void setUnitInnerCode(String unitInnerCode) { this.unitInnerCode = unitInnerCode; }
    public String getCtlUnitId() { return ctlUnitId; }
    public void setCtlUnitId(String ctlUnitId) { this.ctlUnitId = ctlUnitId; }
    public String getCtlUnitInnerCode() { return ctlUnitInnerCode; }
    public void setCtlUnitInnerCode(String ctlUnitInnerCode) { this.ctlUnitInnerCode = ctlUnitInnerCode; }
    public String getUserPopedom() { return userPopedom; }
    public void setUserPopedom(String userPopedom) { this.userPopedom = userPopedom; }
    public String getMobilePhone() { return mobilePhone; }
    public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
    public Map<String, String> getProperty() { return property; }
    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show up here.
     */
    public void setProperty(Map<String, String> property) { this.property = property; }
}
