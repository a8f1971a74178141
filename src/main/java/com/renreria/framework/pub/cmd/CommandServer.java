/*
 * Loading the class registers the LOG and SYNC queue types. start then runs one ExecThread per
 * registered queue on a fixed pool with one thread per queue.
 */
package com.renreria.framework.pub.cmd;

import com.renreria.framework.pub.cmd.Log.LogHandler;
import com.renreria.framework.pub.cmd.sync.SyncHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class CommandServer {
	private Logger log = Logger.getLogger(CommandServer.class);

	private ExecutorService pool = null;

	static {
		CommandQueue.addQueue("LOG", new LogHandler());
		CommandQueue.addQueue("SYNC", new SyncHandler());
	}

	public void start() {
		Map<String, ExecQueue> map = CommandQueue.getExecQueue();
		if (map.size() <= 0) {
			log.info("没有需要启动的线程");
		} else {
			pool = Executors.newFixedThreadPool(map.size());
			try {
				Set<String> mapKeys = map.keySet();// 所有key的集合
				for (String mapKey : mapKeys) {// 从所有key中循环出每一个key
					pool.execute(new ExecThread(map.get(mapKey)));
					log.info("线程" + mapKey + "已经启动");
				}
			} catch (Exception e) {
				e.printStackTrace();
				pool.shutdown();
			}
		}
		// This runs even when there are no queues or an exception was caught, so any later
		// CommandQueue.addQueue call throws.
		CommandQueue.setINITQUEUE(true);
	}
}
