/*
 * Performs add, update, delete and lookup by id on s_sysmenu, and keeps the menus in a cache map
 * stored under SYSTEM/MENU with keys "menu"+id. After each write, updateCacheById re-reads the row
 * on the same connection: it stores the new row, or removes the key when the row is gone.
 * getMenuById fills the cache one entry at a time. getAllMenu reloads the whole table unless the
 * SYSTEM/MENU_ALL flag is set. Each write is then recorded through the inherited log.
 */
package com.renreria.system.service.sysmenu;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class SystemMenuService extends LogTemple implements DataPersistInterface {

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
		String sql = "SELECT * FROM s_sysmenu WHERE id=? ";
		return DbUtil.getOneObject2Bean(conn, sql, SystemMenu.class, objs);
	}

	/**
	 * 从缓存获取所有菜单，缓存为空时返回空Map
	 */
	public Map<String, SystemMenu> getMenuAllFromCache() {
		Map<String, SystemMenu> datas = null;
		try {
			// The unchecked cast relies on this key holding only the map written by this class. A
			// read error is logged and treated like an empty cache.
			datas = (Map<String, SystemMenu>) CacheService.getCacheByKey("SYSTEM", "MENU");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		if (datas == null) {
			datas = new HashMap<String, SystemMenu>();
		}
		return datas;
	}

	/**
	 * 刷新缓存中指定id的菜单信息
	 * 
	 * @throws Exception
	 */
	public void updateCacheById(Connection conn, String id) throws Exception {
		Map<String, SystemMenu> datas = getMenuAllFromCache();
		SystemMenu systemMenu = (SystemMenu) this.query(conn, new Object[] { id });
		if (systemMenu != null) {
			// Writes the whole map back under the same key after changing one entry, so readers of
			// SYSTEM/MENU see the change.
			datas.put(new StringBuilder("menu").append(id).toString(), systemMenu);
			CacheService.addCache("SYSTEM", "MENU", datas);
		} else {
			datas.remove(new StringBuilder("menu").append(id).toString());
			CacheService.addCache("SYSTEM", "MENU", datas);
		}
	}

	/**
	 * 根据id查询对应菜单
	 * 
	 * @param id
	 * @throws Exception
	 */
	public SystemMenu getMenuById(Connection conn, String id) throws Exception {
		Map<String, SystemMenu> datas = getMenuAllFromCache();
		SystemMenu systemMenu = datas.get(new StringBuilder("menu").append(id).toString());
		if (systemMenu == null) {
			systemMenu = (SystemMenu) this.query(conn, new Object[] { id });
			// When no row exists, null is stored under the key, so a later call misses again and
			// queries once more.
			datas.put(new StringBuilder("menu").append(id).toString(), systemMenu);
			CacheService.addCache("SYSTEM", "MENU", datas);
		}
		return systemMenu;
	}

	/**
	 * 获得所有菜单
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public Map<String, SystemMenu> getAllMenu(Connection conn) throws Exception {
		Map<String, SystemMenu> datas = getMenuAllFromCache();
		// An empty cache, or one that only getMenuById or a save has filled, triggers a full reload,
		// so an empty table is reloaded on every call.
		if (datas.size() <= 0 || CacheService.getCacheByKey("SYSTEM", "MENU_ALL") == null) {
			datas = new HashMap<String, SystemMenu>();
			String sql = "SELECT * FROM s_sysmenu";
			List<SystemMenu> menus = DbUtil.getAllObject2ListBean(conn, sql, SystemMenu.class, null);
			for (SystemMenu menu : menus) {
				// An id of "12" is stored under the key "menu12", the same form that getMenuById
				// and updateCacheById use.
				datas.put(new StringBuilder("menu").append(menu.getId()).toString(), menu);
			}
			CacheService.addCache("SYSTEM", "MENU", datas);
			// Setting the flag lets later calls return the cached map until it is cleared;
			// single-entry updates keep it set.
			CacheService.addCache("SYSTEM", "MENU_ALL", "1");
		}
		return datas;
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeInsert(conn, bean, "s_sysmenu", null);
		SystemMenu systemMenu = (SystemMenu) bean;
		// Runs after the insert so that the re-read finds the new row; for delete, the same call
		// finds nothing and drops the entry.
		updateCacheById(conn, systemMenu.getId());
		logInfo.setLogData("新增系统菜单表信息", "系统菜单表", "s_sysmenu", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeUpdate(conn, bean, "s_sysmenu", new String[] { "id" }, null, null);
		SystemMenu systemMenu = (SystemMenu) bean;
		updateCacheById(conn, systemMenu.getId());
		logInfo.setLogData("修改系统菜单表信息", "系统菜单表", "s_sysmenu", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeDelete(conn, bean, "s_sysmenu", new String[] { "id" });
		SystemMenu systemMenu = (SystemMenu) bean;
		updateCacheById(conn, systemMenu.getId());
		logInfo.setLogData("删除系统菜单表信息", "系统菜单表", "s_sysmenu", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}
}
