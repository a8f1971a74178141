/*
 * Defines one step of a dispatcher chain, given the previous step's result.
 */
package com.renreria.impl.other.util.command;

public interface CommandHandler<C>{
	public Object handle(Command cmd,C context,Object arg,Object prev)throws Exception;
}
