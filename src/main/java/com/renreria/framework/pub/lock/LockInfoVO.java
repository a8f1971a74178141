/*
 * Holds one lock entry: the user who took it, the key it guards and when it was taken.
 * SysGlobalLocker fills it through the setters but reads the public fields directly.
 */
package com.renreria.framework.pub.lock;

/**
 * 锁信息
 */
public class LockInfoVO {

	public String strUserid; //用户标识符

	public String strKey; //KEY

	/**
	 * SysGlobalLocker stores this as text in the "yyyy-MM-dd HH:mm:ss" format.
	 */
	public String strWorktime; //锁创建时间


	public String getStrUserid() {
		return strUserid;
	}

	public void setStrUserid(String strUserid) {
		this.strUserid = strUserid;
	}

	public String getStrKey() {
		return strKey;
	}

	public void setStrKey(String strKey) {
		this.strKey = strKey;
	}

	public String getStrWorktime() {
		return strWorktime;
	}

	public void setStrWorktime(String strWorktime) {
		this.strWorktime = strWorktime;
	}

}
