package com.renreria.system.service.sysmenu;

/**
 * 说明：系统菜单表 s_sysmenu，字段与 SystemMenu 相同
 */
public class SysMenu extends SystemMenu {

	private static final long serialVersionUID = 1L;

}
