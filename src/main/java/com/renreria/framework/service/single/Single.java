/*
 * Keeps an in-memory table of named locks so that one user at a time can work on a given key,
 * recording who took each lock and when. locked and unlocked both go through checkLock, and all
 * three are static synchronized on the class, so a check and the following put or remove happen as
 * one step.
 */
package com.renreria.framework.service.single;

import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * 单线程控制
 */
public class Single {

    /**
     * A key is present in this map exactly while it is locked; its value is the LockInfoVO built
     * in locked.
     */
    private static HashMap keyMap = new HashMap(); // 锁信息表,key为锁名

    /**
     * 根据Key检查锁
     * @param key
     * @return LockInfoVO
     */
    public static synchronized LockInfoVO checkLock(String key) {
        if (keyMap.containsKey(key)) {
            return (LockInfoVO) keyMap.get(key);
        }
        else {
            return null;
        }
    }

    // 锁定key,并登记用户信息
    public static synchronized void locked(String key, String userid) throws Exception{
        Date date = new Date(System.currentTimeMillis());
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String worktime = formatter.format(date);

        LockInfoVO lockinfo = checkLock(key) ;
        if (lockinfo != null) {
            throw new Exception("目前已经有用户[" + lockinfo.strUserid + "]于[" + lockinfo.strWorktime +
                             "]开始处理本项事务,当前操作被禁止");
        }
        lockinfo = new LockInfoVO() ;
        lockinfo.strKey = key ;
        lockinfo.strWorktime = worktime ;
        lockinfo.strUserid = userid ;
        keyMap.put(key ,lockinfo);
    }

    // 解锁key
    public static synchronized void unlocked(String key, String userid) throws Exception{
        LockInfoVO lockinfo = checkLock(key) ;
        if (lockinfo != null) {
            // Only the user who took the lock may remove it; an unknown key just prints a message
            // and returns without throwing.
            if (lockinfo.strUserid.equals(userid)) keyMap.remove(key);
            else throw new Exception("该锁是用户[" + lockinfo.strUserid + "]于[" + lockinfo.strWorktime +
                             "]创建,不能被[" + userid + "]解锁");
        }
        else System.out.println("无法找到指定锁信息");
    }

    /**
     * 获取锁定清单列表
     * @return HashMap
     */
    public static HashMap getLockList() {
        return keyMap;
    }

    public static void main(String[] args) {
        try {
            Single.locked("j111", "usr");
            // This second lock on j111 throws, so the two unlock calls below are skipped and the
            // exception's stack trace is printed.
            Single.locked("j111", "www");
            Single.unlocked("j111", "usr");
            Single.unlocked("j111", "www");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
