/*
 * Holds a test routine that gives a PlanExeHandler a PLANID parameter and wraps it in a
 * SyncHandler. It then enqueues the wrapper on the command queue named SYNC, which later runs the
 * plan handler.
 */
package com.renreria.framework.pub.cmd.sync;

import com.renreria.framework.pub.cmd.CommandQueue;
import com.renreria.framework.pub.cmd.sync.impl.PlanExeHandler;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;

/****
 * 消息队列服务类
 *
 */
public class SyncService{
	private Log log = new LogCommon(SyncService.class);

	/****
	 * 测试用Handler
	 *
	 */
	public static void testHandler() {
		PlanExeHandler planExeHandler = new PlanExeHandler();
		planExeHandler.PARAMS.put("PLANID", "12456");
		
		SyncHandler syncHandler = new SyncHandler();
		syncHandler.setExeHandler(planExeHandler);
		
		CommandQueue.getExecQueue("SYNC").addQueue(syncHandler);
	}
	
}
