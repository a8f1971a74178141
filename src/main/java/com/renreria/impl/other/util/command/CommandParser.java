/*
 * Declares turning input, from a start index, into a Command using the inherited context.
 */
package com.renreria.impl.other.util.command;

import com.renreria.impl.other.util.lineage.ContextMember;

import java.util.Map;

public abstract class CommandParser<C> extends ContextMember<C>{
	abstract public Command parse(String input,Integer startIdx,Map map,Object object);
}
