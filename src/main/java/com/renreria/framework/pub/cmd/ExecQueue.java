/*
 * Holds pending Handlers for one queue type. addQueue adds one and wakes any waiting thread. Each
 * pollQueue call either runs one handler or waits until notified, and both methods lock this
 * object.
 */
package com.renreria.framework.pub.cmd;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ExecQueue {
	private Queue<Handler> execQueue = new ConcurrentLinkedQueue<Handler>();

	public Queue<Handler> getQueue() {
		return execQueue;
	}

	public synchronized void addQueue(Handler handler) {
		execQueue.add(handler);
		notifyAll();
	}

	public synchronized void pollQueue() {
		Handler handler = execQueue.poll();
		try {
			if (handler == null) {
				this.wait();
			} else {
				handler.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
