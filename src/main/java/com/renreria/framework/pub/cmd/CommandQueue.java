/*
 * Keeps a static registry of ExecQueue objects, keyed by queue type. New types can be added only
 * while INITQUEUE is false, and CommandServer.start sets it to true. The map returned by
 * getExecQueue() is the live registry, not a copy.
 */
package com.renreria.framework.pub.cmd;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommandQueue {
	private static Logger log = Logger.getLogger(CommandQueue.class);

	private static boolean INITQUEUE = false;

	private static Map<String, ExecQueue> execQueues = new HashMap<String, ExecQueue>();

	public static boolean addQueue(String queueType, Handler handler) {
		if (INITQUEUE) {
			throw new RuntimeException("线程队列已经初始化，不允许增加新线程");
		}
		boolean result = false;
		ExecQueue execQueue = execQueues.get(queueType);
		// Registering a type twice keeps the existing queue and returns false. Only a new type
		// returns true.
		if (execQueue == null) {
			execQueue = new ExecQueue();
			execQueues.put(queueType, execQueue);
			result = true;
		}
		 
		return result;
	}

	public static ExecQueue getExecQueue(String queueType) {
		if (execQueues.get(queueType) == null) {
			log.info(queueType + "线程没有启动");
		}
		return execQueues.get(queueType);
	}

	public static Map<String, ExecQueue> getExecQueue() {
		return execQueues;
	}

	public static boolean isINITQUEUE() {
		return INITQUEUE;
	}

	public static void setINITQUEUE(boolean iNITQUEUE) {
		INITQUEUE = iNITQUEUE;
	}

}
