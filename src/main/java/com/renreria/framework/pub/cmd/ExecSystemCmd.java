/*
 * Runs an external command through Runtime.exec and returns true only when the exit code is 1. A
 * StreamGobbler thread drains standard error. doWaitFor reads standard output as GBK text and
 * prints each line with a "*** " prefix before it reads the exit code.
 */
package com.renreria.framework.pub.cmd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ExecSystemCmd {
	private Logger log = Logger.getLogger(ExecSystemCmd.class);

	private String command; // 调用命令

	/**
	 * 构造函数
	 * 
	 * @param command
	 */
	public ExecSystemCmd(String command) {
		this.command = command;
	}

	/**
	 * 执行命令
	 * 
	 * @throws Exception
	 */
	public boolean executeLoad() throws Exception {
		// A null or empty command throws instead of returning false.
		if (command != null && !"".equals(command)) {
			Process ps = Runtime.getRuntime().exec(command);// 执行命令

			StreamGobbler errorGobbler = new StreamGobbler(ps.getErrorStream(),
					"ERROR");
		errorGobbler.start();
			int exitValue = doWaitFor(ps);// 捕获运行状态输出，如果执行成功 exitValue=1

			if (exitValue == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("没有命令..");
		}
	}

	/**
	 * 捕获命令执行返回信息 (成功，或者失败) exitValue = 1 表示成功 其他表示失败
	 * 
	 * @param p
	 * @return
	 */
	private int doWaitFor(Process p) {
		int exitValue = -1; // returned to caller when p is finished

		try {
			InputStream in = p.getInputStream();

			boolean finished = false; // Set to true when p is finished

			InputStreamReader isr = new InputStreamReader(in, "GBK");
			BufferedReader reader = new BufferedReader(isr);
			String line = null;
			
			while (!finished) {
				try {

					// Reading standard output to its end before calling exitValue stops the
					// process from blocking on a full output pipe.
					while ((line = reader.readLine()) != null ) {
						System.out.println("*** " + line);
						if(line.equalsIgnoreCase("success")){
						}
						if(line.equalsIgnoreCase("fail")){
							
						}
						
					}
					
					exitValue = p.exitValue();

					finished = true;

				} catch (IllegalThreadStateException e) {
					log.error(e.getMessage(),e);
					Thread.currentThread().sleep(500);
				}
			}
		} catch (Exception e) {
			// Any other exception, including an interrupted sleep, is rethrown carrying only its
			// message.
			throw new RuntimeException("doWaitFor(Process) - doWaitFor(): " +
					"unexpected exception - " + e.getMessage());
		}
		return exitValue;
	}
}
