/*
 * Task that logs its run time at info level, adding the PLANID parameter when one was supplied.
 */
package com.renreria.framework.pub.cmd.sync.impl;

import com.renreria.framework.pub.cmd.ExeHandler;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

public class PlanExeHandler extends ExeHandler{
	
	private Log log = new LogCommon(PlanExeHandler.class);
	
	@Override
	public void execute() {
		// PLANID goes through StringUtil.showNull before the empty-string check, which picks the
		// message that leaves the id out.
		String planId = StringUtil.showNull(this.PARAMS.get("PLANID"));
		if(planId.equals("")){
			log.info("执行PlanExeHandler:【"+DateUtils.getCurrentTime()+"】");
		}else{
			log.info("执行PlanExeHandler:【"+DateUtils.getCurrentTime()+"】"+planId);
		}
	}

}
