/*
 * Maintenance endpoints: gc asks the JVM for a garbage collection, clear drops all caches held by
 * Cache, and load repopulates them. Each one replies with a fixed plain message.
 */
package com.renreria.system.action.sys;

import com.renreria.util.web.WebUtil;
import com.renreria.system.service.cache.Cache;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

@Controller
@RequestMapping("/system.do")
public class SystemAction extends MultiActionController {

	@RequestMapping(params={"method=gc"})
	public void gc(HttpServletRequest request,HttpServletResponse response) throws IOException{
		System.gc();
		WebUtil.write("gc done",response).close();
	}

	@RequestMapping(params={"method=clear"})
	public void clear(HttpServletRequest request,HttpServletResponse response) throws IOException{
		String cachetype=request.getParameter("cachetype");
		// Only a missing or empty cachetype clears anything; any other value just returns the
		// message.
		if(cachetype==null || cachetype.length()==0){
			Cache.clearAllCache();
		}
		WebUtil.write("cache clear done",response).close();
	}

	@RequestMapping(params={"method=load"})
	public void load(HttpServletRequest request,HttpServletResponse response) throws IOException{
		String cachetype=request.getParameter("cachetype");
		// As in clear, a non-empty cachetype reloads nothing.
		if(cachetype==null || cachetype.length()==0){
			Cache.loadAllCache();
		}
		WebUtil.write("cache reload done",response).close();
	}
}
