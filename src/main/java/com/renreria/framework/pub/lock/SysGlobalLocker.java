package com.renreria.framework.pub.lock;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * title : 全局锁操作类
 */
 public class SysGlobalLocker{
	 //定义日志
	private static Log log=LogFactory.getLog(SysGlobalLocker.class);

	//私有Field
	private static HashMap<String, LockInfoVO> keyMap=new HashMap<String, LockInfoVO>();

	/**
	 * 查询锁信息，不存在时返回null
	 * @param key
	 * @return LockInfoVO
	 */
	public static synchronized LockInfoVO checkLock(String key){
		// Returns the stored object itself, not a copy, so changing its fields changes the held
		// lock.
		if(keyMap.containsKey(key)){
			return keyMap.get(key);
		}else{
			return null;
		}
	}

	/**
	 * 加锁，已被锁住时抛出异常
	 * @param key
	 * @param userid
	 * @throws Exception
	 */
	public static synchronized void locked(String key,String userid) throws Exception{

		Date now=new Date(System.currentTimeMillis());
		// A new formatter is built on each call because SimpleDateFormat instances keep mutable
		// state.
		Format fmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime=fmt.format(now);

		// Any existing entry blocks the call, so the user already holding the lock also cannot
		// lock the same key again.
		LockInfoVO lockinfo=checkLock(key);

		//如果查询不为空
		if(lockinfo!=null){
			//表示已经存在锁信息，不能加锁
			throw new Exception("目前已经有用户["+lockinfo.strUserid+"]于["+lockinfo.strWorktime+"]开始处理本项事务,当前操作被禁止");
		}else{

			lockinfo=new LockInfoVO();
			lockinfo.setStrKey(key);
			lockinfo.setStrWorktime(currentTime);
			lockinfo.setStrUserid(userid);

			//Map线程不安全
			keyMap.put(key,lockinfo);
			log.info(userid+" " +"成功锁住 "+key);
		}
	}

	/**
	 * 解锁，只能解除自己的锁
	 * @param key
	 * @param userid
	 * @throws Exception
	 */
	public static synchronized void unlocked(String key,String userid) throws Exception{
		LockInfoVO lockinfo=checkLock(key);

		//判断非空
		if(lockinfo!=null){

			//不允许解除别人的锁
			if(!lockinfo.strUserid.equals(userid)){
				throw new Exception("该锁是用户["+lockinfo.strUserid+"]于["+lockinfo.strWorktime+"]创建,不能被["+userid+"]解锁");
			}else{
				keyMap.remove(key);
				log.info(userid+" " +"成功解锁 "+key);
			}
		}else{
			log.info("无法找到指定锁信息    "+userid+" : "+key);

		}
	}

	/**
	 * 清除用户的全部锁
	 * @param userid
	 */
	public static synchronized void clearLocked(String userid){

		Set<String> keys=keyMap.keySet();
		Iterator<String> it=keys.iterator();
		while(it.hasNext()) {
			String key=it.next();

			LockInfoVO lockinfo=keyMap.get(key);

			if(lockinfo.strUserid.equals(userid)){
				// Entries are removed through the iterator, because keyMap.remove inside this loop
				// would throw ConcurrentModificationException.
				it.remove();
				log.info(userid+" " +"清除锁  "+key);
			}

		}

	}

	/**
	 * @return HashMap
	 */
	public static synchronized HashMap<String, LockInfoVO> getLockList(){
		// Returns a copy taken under the class lock, so a caller can iterate it while other
		// threads lock and unlock.
		return new HashMap<String, LockInfoVO>(keyMap);
	}

}
