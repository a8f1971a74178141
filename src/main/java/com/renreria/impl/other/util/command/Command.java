package com.renreria.impl.other.util.command;

import java.util.Map;

/**
 * Command bean
 * <pre>
 * 控制命令
 * </pre>
 */
public class Command{
	/** 命令名称 */
	public String name;
	/** 命令 */
	public String string;
	/** 命令内容，分割后 */
	public String[] strings;
	/** 起始位置 */
	public Integer integer;
	public String pid;
	public String taskid;
	public String flag;
	public Map     map;
	/** 命令解析result */
	public Object object;
}
