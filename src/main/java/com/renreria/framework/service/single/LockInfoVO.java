/*
 * Holds one lock entry as Single stores it under a key: the key, the user who took the lock, and
 * the time it was taken as yyyy-MM-dd HH:mm:ss text.
 */
package com.renreria.framework.service.single;

/**
 * @className：LockInfoVO.java
 */
public class LockInfoVO {
	public String strUserid ;
	public String strKey ;
	public String strWorktime ;
	
	public LockInfoVO(){}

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
