/*
 * Drains a process stream on its own thread, logging each line tagged with type, so the child
 * process does not block on a full pipe.
 */
package com.renreria.framework.pub.cmd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * 在自己的线程里读完一个进程的输出流（逐行记入日志），免得管道写满使进程停住。
 */
public class StreamGobbler extends Thread {
	private static Logger log = Logger.getLogger(StreamGobbler.class);

	private InputStream is;
	private String type;

	public StreamGobbler(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	public void run() {
		try {
			// Decodes the stream with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				log.info(type + ">" + line);
			}
		} catch (Exception e) {
			// A read failure is logged and ends the thread.
			log.error(e.getMessage(), e);
		}
	}
}
