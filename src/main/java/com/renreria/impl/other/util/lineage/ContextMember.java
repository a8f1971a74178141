/*
 * Gives each subclass one context of type C, readable and replaceable through its accessors.
 */
package com.renreria.impl.other.util.lineage;

public abstract class ContextMember<C> {
	protected C context;
	public C getContext()
	{
		return context;
	}
	public void setContext(C context)
	{
		this.context=context;
	}
}
