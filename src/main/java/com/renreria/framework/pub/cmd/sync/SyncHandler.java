/*
 * Queue-side wrapper that runs its attached ExeHandler when executed, and does nothing if none is
 * set.
 */
package com.renreria.framework.pub.cmd.sync;

import com.renreria.framework.pub.cmd.Handler;

/*
 * 同步工作线程
 */
public class SyncHandler extends Handler{
	public void execute() {
		if(this.getExeHandler()!=null){
			this.getExeHandler().execute();
		}
	}		
}
