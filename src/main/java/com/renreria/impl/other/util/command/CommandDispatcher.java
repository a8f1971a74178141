/*
 * Routes Command objects by their name to ordered chains of handlers and collects each handler's
 * return value. Handlers are added or removed per command name through register and unregister,
 * which lock the handler map. Each handler runs with the inherited context and receives the
 * previous handler's result, which makes a chain a pipeline.
 */
package com.renreria.impl.other.util.command;

import com.renreria.impl.other.util.lineage.ContextMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CommandDispatcher class
 * <pre>
 * 命令调度程序
 * </pre>
 */
public class CommandDispatcher<C> extends ContextMember<C>{
	/**
	 * Maps a command name to its handler chain, kept in registration order; getHandlers exposes
	 * this live map.
	 */
	protected Map<String,List<CommandHandler<C>>> handlers=new HashMap<String,List<CommandHandler<C>>>();
	/**
	 * 依次执行命令对应的处理器链
	 * @param cmd
	 * @param arg
	 * @throws Exception
	 */
	public List<Object> handle(Command cmd,Object arg)throws Exception{
		// An unregistered name yields null rather than an empty list.
		List<CommandHandler<C>> chain=handlers.get(cmd.name);
		if(chain==null){
			return null;
		}
		Object prev=null;
		List<Object> results=new ArrayList<Object>();
		// Null handlers are skipped and add no result. For chain [h1,h2], h1 gets prev=null and h2
		// gets h1's return, so results is [r1,r2].
		for(CommandHandler<C> handler:chain){
			if(handler!=null){
				prev=handler.handle(cmd,context,arg,prev);
				results.add(prev);
			}
		}
		return results;
	}
	public List<Object> handle(Command cmd)throws Exception{
		return this.handle(cmd,null);
	}
	/**
	 * Creates the chain on first use; registering the same handler twice makes it run twice.
	 */
	public boolean register(String command,CommandHandler<C> handler){
		synchronized(handlers){
			List<CommandHandler<C>> chain=handlers.get(command);
			if(chain==null){
				chain=new ArrayList<CommandHandler<C>>();
				handlers.put(command,chain);
			}
			synchronized(chain){
				return chain.add(handler);
			}
		}
	}
	public List<CommandHandler<C>> unregister(String command){
		synchronized(handlers){
			return handlers.remove(command);
		}
	}
	public Map<String,List<CommandHandler<C>>> getHandlers(){
		return handlers;
	}
}
