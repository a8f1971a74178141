/*
 * Holds process-wide, lazily filled in-memory caches of database rows: configuration, dictionary
 * entries, users, organizations, departments, menus, reports and autohint selects, each row a
 * Map<String,String> keyed by one of its column values. Most getters read their map first and, on
 * a miss, run a parameterised query through DBConnect/DbUtil to fill it, then read the map again.
 * Load paths only add or overwrite entries; entries leave only through clearAllCache or clearDic.
 * The class also holds the Spring context used by getBean, two free-form global slots, a refresh
 * timestamp and a helper that splits a SELECT statement into three parts. loadAllCache or
 * loadSpring must run before getBean, because spring starts null.
 */
package com.renreria.system.service.cache;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.impl.other.util.json.JsonUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Every member is static, so all callers in the process share one set of caches.
 */
public class Cache {
	 
	/**
	 * Set at class load and by setGlobalRefreshTime; volatile lets getGlobalRefreshTime read the
	 * latest stamp without taking the class lock.
	 */
	protected static volatile long global_refresh_time=System.currentTimeMillis();
	/**
	 * Emptied by clearAllCache and counted by info, like every other static Map field.
	 */
	public static final Map<String,Object> s_config         =new ConcurrentHashMap<String,Object>();
	
	/**
	 * Three indexes over s_sysmenu rows, keyed by the id, menu_id and name columns; loadMenu and
	 * loadMenuByAutoId keep the same row in all three.
	 */
	protected static final Map<String,Map<String,String>> s_sysmenu_autoid=new ConcurrentHashMap<String,Map<String,String>>();
	protected static final Map<String,Map<String,String>> s_sysmenu_menuid=new ConcurrentHashMap<String,Map<String,String>>();
	protected static final Map<String,Map<String,String>> s_sysmenu_name=new ConcurrentHashMap<String,Map<String,String>>();
	
	/**
	 * Keyed by the id column, even when loaded by uuid.
	 */
	protected static final Map<String,Map<String,String>> s_autohintselect=new ConcurrentHashMap<String,Map<String,String>>();
	
	/**
	 * Two indexes over mt_com_report rows, by uuid and by birtname; getReportById and
	 * getReportByName refill both on every call.
	 */
	protected static final Map<String,Map<String,String>> mt_com_report_uuid=new ConcurrentHashMap<String,Map<String,String>>();
	protected static final Map<String,Map<String,String>> mt_com_report_birtname=new ConcurrentHashMap<String,Map<String,String>>();
	/**
	 * group column -> key column -> whole k_config row; a null group or key is stored under "".
	 */
	public static final Map<String,Map<String,Map<String,String>>> k_config  =new ConcurrentHashMap<String,Map<String,Map<String,String>>>();
	/**
	 * group -> key -> the row's "value" parsed from JSON, filled by getConfigAsMap.
	 */
	public static final Map<String,Map<String,Map<String,Object>>> k_config_map=new ConcurrentHashMap<String,Map<String,Map<String,Object>>>();
	protected static final Map<String,Map<String,String>> k_dic=new ConcurrentHashMap<String,Map<String,String>>();// 参数配置表
	/**
	 * ctype -> name -> whole k_dic row, the full-row view of k_dic, which keeps only name ->
	 * value.
	 */
	protected static final Map<String,Map<String,Map<String,String>>> k_dic_ctype=new ConcurrentHashMap<String,Map<String,Map<String,String>>>();
	/**
	 * Keyed by the departid column.
	 */
	protected static final Map<String,Map<String,String>> k_organ=new ConcurrentHashMap<String,Map<String,String>>();// 组织机构表
	/**
	 * Keyed by the autoid column; getOrganizationId and the subordinate lookups read it directly
	 * and never query the database for parents.
	 */
	protected static final Map<String,Map<String,String>> k_department=new ConcurrentHashMap<String,Map<String,String>>();
	/**
	 * One user row object is stored in both maps: by the id column and by the name column.
	 */
	protected static final Map<String,Map<String,String>> k_user_id=new ConcurrentHashMap<String,Map<String,String>>();
	protected static final Map<String,Map<String,String>> k_user_name=new ConcurrentHashMap<String,Map<String,String>>();
	
	/**
	 * Free-form slots for callers: one keyed by Class, one by any object. clearAllCache empties
	 * both.
	 */
	protected static final Map<Class<?>,Object > classglobal=new ConcurrentHashMap<Class<?>,Object>();
	protected static final Map<Object,Object> global=new ConcurrentHashMap<Object,Object>();

	/**
	 * Null until loadSpring runs; getBean needs it set.
	 */
	protected static ApplicationContext spring;

	/**
	 * Empties every static field that holds a Map, found by reflection, so new Map fields are
	 * covered with no change here. A field named "loadables" (any case) is skipped. Non-Map fields
	 * such as spring, the timestamp and the SQL string are left as they are. A failure on one
	 * field is printed and the loop goes on.
	 */
	public synchronized static void clearAllCache(){
		Field[] fields=Cache.class.getDeclaredFields();
		for(int i=0;i<fields.length;i++){
			try{
				String fieldname=fields[i].getName();
				if("loadables".equalsIgnoreCase(fieldname))
					continue;
				fields[i].setAccessible(true);
				Object fieldobj=fields[i].get(null);
				if(fieldobj==null || !(fieldobj instanceof Map))
					continue;
				((Map)fieldobj).clear();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs loadSpring first, then bulk-loads all configs, all users, all organizations and all
	 * departments on the caller's connection. It adds to the maps without clearing them; call
	 * clearAllCache first for a full reset.
	 */
	public synchronized static void loadAllCache(DbUtil db) throws Exception{
		loadSpring();
		loadConfigs(db,null,null);
		loadUsers(db,null,null);
		Cache.genericSQLLoadCache(k_organ,"departid",db,"select * from k_organ",null);
		Cache.genericSQLLoadCache(k_department,"autoid",db,"select * from k_department",null);
	}

	/**
	 * Opens its own connection and always closes it. Unlike the other connection-opening methods,
	 * it prints any failure instead of throwing, so a caller can't tell whether loading succeeded.
	 */
	public synchronized static void loadAllCache(){
        Connection conn=null;
        try{
        	DBConnect dbc=new DBConnect();
        	conn=dbc.getConnect();
        	loadAllCache(new DbUtil(conn));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            DbUtil.close(conn);
        }
	}

	/**
	 * Reuses the context already held by UTILSysProperty when there is one; otherwise it builds a
	 * new classpath context from SzkConfig.xml.
	 */
	public synchronized static void loadSpring(){
		spring=UTILSysProperty.context;
		if(spring==null)
			spring = new ClassPathXmlApplicationContext("SzkConfig.xml");
	}
	
	/**
	 * 执行查询，并以每行中key列的值为键放入mapping
	 * @param mapping
	 * @param key
	 * @param db
	 * @param sql
	 * @param sqlparams
	 * @return 查询到的行数
	 * @throws Exception
	 */
	public static int genericSQLLoadCache(Map<String,Map<String,String>> mapping,String key,DbUtil db,String sql,String[] sqlparams) throws Exception{
        // A null parameter array becomes an empty one, so queries with no placeholders can pass
        // null.
        if(sqlparams==null)
            sqlparams=new String[0];
        // The query runs before the lock is taken, so the map is locked only while rows are
        // stored.
        List<Map<String,String>> data=db.getListBySql(sql,sqlparams);
        synchronized(mapping){
            Map<String,String> row;
            for(int i=0;i<data.size();i++){
            	row=data.get(i);
                // When several rows share the same key value, the last one wins. The returned
                // count is the number of rows, which can exceed the number of keys added. The
                // cache maps are ConcurrentHashMaps, so every row must have a non-null value in
                // the key column.
                mapping.put(row.get(key),row);
            }
        }
        return data.size();
	}

	/**
	 * Same as the DbUtil overload, but it opens and closes its own connection and rethrows any
	 * checked failure as a RuntimeException.
	 */
	public static int genericSQLLoadCache(Map<String,Map<String,String>> mapping,String key,String sql,String[] sqlparams){
        Connection conn=null;
        try{
            DBConnect dbc=new DBConnect();
            conn=dbc.getConnect();
            DbUtil db=new DbUtil(conn);
            return genericSQLLoadCache(mapping,key,db,sql,sqlparams);
        }
        catch(Exception ex){
        	throw new RuntimeException(ex);
        }
        finally{
            DbUtil.close(conn);
        }
	}

	/**
	 * Appends the rows to collection.
	 */
	public static int genericSQLLoadCache(Collection<Map<String,String>> collection,String sql,String[] sqlparams){
        Connection conn=null;
        try{
            DBConnect dbc=new DBConnect();
            conn=dbc.getConnect();
            DbUtil db=new DbUtil(conn);
            if(sqlparams==null)
                sqlparams=new String[0];
            collection.addAll(db.getListBySql(sql,sqlparams));
        }
        catch(Exception ex){
        	throw new RuntimeException(ex);
        }
        finally{
            DbUtil.close(conn);
        }
		// Returns the whole collection size, not the rows added: a collection that already holds 3
		// entries, plus a 2-row result, returns 5.
		return collection.size();
	}

	/**
	 * <p>Description: 从容器中获取对象</p>
	 * @param name
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(String name){
		// The unchecked cast means a wrong T fails at the caller's assignment with
		// ClassCastException, not here.
		return (T) spring.getBean(name);
	}
	
	/**
	 * 从容器中获取对象
	 * @param name
	 * @param beanclass
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(String name,Class beanclass){
		// Spring checks the bean's type against beanclass; the result is then cast to T without a
		// check.
		return (T) spring.getBean(name,beanclass);
	}
	
	/**
	 * <p>Description: 加载系统配置参数</p>
	 */
	public static void loadConfigs(String where,String[] sqlparam){
        // Opens and closes its own connection and wraps failures in RuntimeException, so
        // getConfigGroup and getConfig can call it without declaring exceptions.
        Connection conn=null;
		try{
            DBConnect dbc=new DBConnect();
			conn=dbc.getConnect();
			loadConfigs(new DbUtil(conn),where,sqlparam);
		}
		catch(Exception ex){
        	throw new RuntimeException(ex);
		}
		finally{
            DbUtil.close(conn);
		}
	}
	/**
	 * where is appended directly after the alias c, so it must begin with a space and may use
	 * c.group or c.key, as in " WHERE c.group = ?". Rows are merged into k_config, and rows absent
	 * from the result are kept.
	 */
	public static void loadConfigs(DbUtil db,String where,String[] sqlparam) throws Exception{
		String sql="SELECT * from k_config c";
		if(where!=null)
			sql+=where;
        if(sqlparam==null)
            sqlparam=new String[0];
			List<Map<String,String>> records=db.getListBySql(sql,sqlparam);
			for(Map<String,String> record:records){
				String groupname=record.get("group");
				if(groupname==null)
					groupname="";
				// An existing group map is reused, so a reference held by getConfig sees keys
				// added by a later load.
				Map<String,Map<String,String>> group=k_config.get(groupname);
				if(group==null){
					group=new ConcurrentHashMap<String,Map<String,String>>();
					k_config.put(groupname, group);
				}
				String key=record.get("key");
				if(key==null)
					key="";
				group.put(key, record);
			}
	}
	
	/**
	 * <p>Description: 从缓存获取配置</p>
	 * @param group
	 * @return
	 */
	public static Map<String,Map<String,String>> getConfigGroup(String group){
		// On a miss, only this group is queried. If the group has no rows, nothing is stored and
		// null is returned, so every later call for it queries again.
		Map<String,Map<String,String>> config_group=k_config.get(group);
		if(config_group==null){
			loadConfigs(" WHERE c.group = ?", new String[]{group});
			config_group=k_config.get(group);
		}
		return config_group;
	}
	/**
	 * <p>Description: 获取配置表中指定KEY的配置项</p>
	 * @param group
	 * @param key
	 * @return
	 */
	public static Map<String, String> getConfig(String group,String key){
		// Returns null when the group has no rows at all. The group map is fetched first so a key
		// can be loaded into it.
		Map<String,Map<String,String>> config_group=getConfigGroup(group);
		if(config_group==null)
			return null;
		Map<String, String> aconfig=config_group.get(key);
		if(aconfig==null){
			// config_group is the same map object that loadConfigs fills, so reading it again
			// finds the newly loaded key without another k_config lookup.
			loadConfigs(" WHERE c.group = ? AND c.key = ?", new String[]{group,key});
			aconfig=config_group.get(key);
		}
		return aconfig;
	}
	/**
	 * <p>Description: 获取 value 的配置项</p>
	 * @param group
	 * @param key
	 * @return
	 */
	public static String getConfigValue(String group,String key){
		Map<String, String> aconfig=getConfig(group,key);
		if(aconfig==null)
			return null;
		// Only the "value" column of the row is returned; null means no row.
		return aconfig.get("value");
	}
	
	/**
	 * <p>Description: 将JSON数据转换为HASHMAP返回</p>
	 * @param group
	 * @param key
	 * @return
	 */
	public static Map<String,Object> getConfigAsMap(String group,String key){
		// The parsed map is cached apart from k_config and handed to every caller as the same
		// instance. Later changes to the raw config row are not reflected here until k_config_map
		// is cleared, for example by clearAllCache.
		Map<String,Map<String,Object>> maps=k_config_map.get(group);
		Map<String,Object> map=null;
		if(maps!=null){
			map=maps.get(key);
			if(map!=null)
				return map;
		}
		// Goes through getConfigValue, so a raw row missing from the cache is loaded from the
		// database first.
		String value=Cache.getConfigValue(group, key);
		if(value==null)
			return null;
		map=JsonUtil.toMapQuickly(value);
		if(maps==null){
			maps=new ConcurrentHashMap<String,Map<String,Object>>();
			k_config_map.put(group,maps);
		}
		maps.put(key,map);
		return map;
	}
	
	/**
	 * Loads the row by uuid, then loads every report sharing its birtname into the birtname index.
	 * Both indexes then hold fresh copies.
	 */
	public static void loadReportById(String reportid) {
		genericSQLLoadCache(mt_com_report_uuid,"uuid",
				"select * from mt_com_report where uuid = ?"
				,new String[]{reportid});
		// No row means the uuid is unknown; the birtname index is left alone.
		Map<String,String> r=mt_com_report_uuid.get(reportid);
		if(r==null)
			return;
		genericSQLLoadCache(mt_com_report_birtname,"birtname",
				"select * from mt_com_report where birtname = ?"
				,new String[]{r.get("birtname")});
		
	}
	/**
	 * The reverse of loadReportById: by birtname first, then that row's uuid.
	 */
	public static void loadReportByName(String reportname) {
		genericSQLLoadCache(mt_com_report_birtname,"birtname",
				"select * from mt_com_report where birtname = ?"
				,new String[]{reportname});
		Map<String,String> r=mt_com_report_birtname.get(reportname);
		if(r==null)
			return;
		genericSQLLoadCache(mt_com_report_uuid,"uuid",
				"select * from mt_com_report where uuid = ?"
				,new String[]{r.get("uuid")});
		
	}
	// 每次都从数据库重新加载报表
	public static Map<String, String> getReportById(String reportid) {
		// The first lookup's result is discarded, because the report is reloaded on every call.
		// Loading only adds or overwrites, so a report deleted from the database stays cached and
		// is still returned.
		Map<String,String> r=mt_com_report_uuid.get(reportid);
		loadReportById(reportid);
		r=mt_com_report_uuid.get(reportid);
		return r;
	}
	/**
	 * Same reload-every-time rule as getReportById, keyed by birtname.
	 */
	public static Map<String, String> getReportByName(String reportname) {
		Map<String,String> r=mt_com_report_birtname.get(reportname);
		loadReportByName(reportname);
		r=mt_com_report_birtname.get(reportname);
		return r;
	}

	/**
	 * Joins each user to its roles and department. GROUP_CONCAT folds all role ids and names into
	 * comma-separated roleid and rolename columns, one row per user. The backticks and
	 * GROUP_CONCAT follow MySQL syntax. Callers append an optional where clause and then GROUP BY
	 * u.id.
	 */
	protected static final String SQL_LOAD_USER=" SELECT u.*,GROUP_CONCAT(r.`id`) AS roleid, GROUP_CONCAT(r.`rolename`) AS rolename, d.departname, d.parentid AS departparentid "
	+" FROM k_user u "
	+" LEFT JOIN k_userrole ur ON u.`id` = ur.`userid` "
	+" LEFT JOIN k_role r ON ur.`rid` = r.`id` "
	+" LEFT JOIN k_department d ON u.departmentid = d.autoid ";
	
	/**
	 * Opens and closes its own connection and rethrows failures as RuntimeException.
	 */
	public static int loadUsers(String where, String userid) {
        Connection conn=null;
        try{
            DBConnect dbc=new DBConnect();
            conn=dbc.getConnect();
            return loadUsers(new DbUtil(conn),where,userid);
        }
        catch(Exception ex){
            throw new RuntimeException(ex);
        }
        finally{
            DbUtil.close(conn);
        }
	}
	/**
	 * When where is null, all users load and the one-argument query form is used. Otherwise where
	 * must begin with a space and contain exactly one placeholder, which is bound to id, for
	 * example " where u.id = ? ".
	 */
	public static int loadUsers(DbUtil db, String where, String id) throws Exception {
		List<Map<String,String>> users=null;
		if(where==null){
			users=db.getListBySql(SQL_LOAD_USER+" GROUP BY u.id ");
		}
		else{
			String sql=SQL_LOAD_USER+where+" GROUP BY u.id ";
			users=db.getListBySql(sql,new String[]{id});
		}
		for(Map<String,String> user:users){
			// The same row object goes into both indexes, so a change to one is visible through
			// the other. Both columns must be non-null for the ConcurrentHashMap puts.
			k_user_id.put(user.get("id"), user);
			k_user_name.put(user.get("name"), user);
		}
		return users.size();
	}
	public static void loadUser(String userid) {
		loadUsers(" where u.id = ? ", userid);
	}
	public static void loadUserByName(String username) {
		loadUsers(" where u.name = ? ", username);
	}
	/**
	 * On a miss, the user is queried by id. A user not in the database returns null and is queried
	 * again on every later call.
	 */
	public static Map<String,String> getUser(String userid){
		Map<String,String> user=k_user_id.get(userid);
		if(user==null){
			loadUsers(" where u.id = ? ", userid);
			user=k_user_id.get(userid);
		}
		return user;
	}
	/**
	 * Same lazy lookup as getUser, but by the name column.
	 */
	public static Map<String,String> getUserByName(String username){
		Map<String,String> user=k_user_name.get(username);
		if(user==null){
			loadUsers(" where u.name = ? ", username);
			user=k_user_name.get(username);
		}
		return user;
	}
	/**
	 * Returns null when the user is unknown.
	 */
	public static String getUserName(String userid){
		Map<String,String> user=getUser(userid);
		if(user==null)
			return null;
		return user.get("name");
	}
	
	/**
	 * where is appended after "ctype = ? ", so extra conditions should start with AND; their
	 * sqlparams follow ctype. Example: ctype "sex" with sqlparams {"1"} binds {"sex","1"}.
	 */
	public static int loadDic(String ctype,String where,String[] sqlparams){
        String sql="select * from k_dic where ctype = ? ";
        if(where!=null)
            sql+=where;
        if(sqlparams==null)
            sqlparams=new String[0];
        // ctype 作为第一个绑定参数
        String[] params=new String[sqlparams.length+1];
        params[0]=ctype;
        System.arraycopy(sqlparams,0,params,1,sqlparams.length);
        
        Connection conn=null;
        List<Map<String,String>> records =null;
		try {
			DBConnect dbc=new DBConnect();
			conn=dbc.getConnect();
			DbUtil db=new DbUtil(conn);
			records=db.getListBySql(sql,params);
			// Both per-ctype maps are created even when the query returns no rows. That leaves an
			// empty, non-null map, so getDic returns it and does not query again until clearDic.
			Map<String,String> keyvaluemap=k_dic.get(ctype);
			Map<String,Map<String,String>> keymapmap=k_dic_ctype.get(ctype);
			if(keyvaluemap==null){
				keyvaluemap=new ConcurrentHashMap<String,String>();
				k_dic.put(ctype, keyvaluemap);
			}
			if(keymapmap==null){
				keymapmap=new ConcurrentHashMap<String,Map<String,String>>();
				k_dic_ctype.put(ctype, keymapmap);
			}
			// Both maps are always locked in the same order, value map then row map.
			synchronized(keyvaluemap){
			synchronized(keymapmap){
			for(Map<String,String> record:records){
				String name=record.get("name");
				String value=record.get("value");
				keyvaluemap.put(name, value);
				keymapmap.put(name, record);
			}
			}
			}
		}
		catch(Exception ex){
        	throw new RuntimeException(ex);
		}
		finally{
            DbUtil.close(conn);
		}
		// records is only null if the query threw, and that case is rethrown before this line.
		return records.size();
	}
	/**
	 * Removing whole ctypes makes the next getDic or getDicmap reload them from the database.
	 */
	public synchronized static void clearDic(){
		k_dic.clear();
		k_dic_ctype.clear();
	}
	/**
	 * After the first call for a ctype, this returns a map, possibly empty, and never returns
	 * null.
	 */
	public static Map<String,String> getDic(String ctype){
		Map<String,String> $dic=k_dic.get(ctype);
		if($dic==null){
			loadDic(ctype,null,null);
			$dic=k_dic.get(ctype);
		}
		return $dic;
	}
	public static String getDicValue(String ctype,String name){
		Map<String,String> $dic=getDic(ctype);
		if($dic==null)
			return null;
		else
			return $dic.get(name);
	}
	/**
	 * Loads through loadDic, which fills k_dic and this full-row view together.
	 */
	public static Map<String,Map<String,String>> getDicmap(String ctype){
		Map<String,Map<String,String>> $dicmap=k_dic_ctype.get(ctype);
		if($dicmap==null){
			loadDic(ctype, null, null);
			$dicmap=k_dic_ctype.get(ctype);
		}
		return $dicmap;
	}
	public static Map<String,String> getDicmapRecord(String ctype,String name){
		Map<String,Map<String,String>> $dicmap=getDicmap(ctype);
		if($dicmap==null)
			return null;
		else
			return $dicmap.get(name);
	}

	/**
	 * Looks up by menu_id, then refreshes the same menu in the id and name indexes, so all three
	 * stay in step. An unknown menu_id leaves the other indexes untouched.
	 */
	public static void loadMenu(String menuId) {
		genericSQLLoadCache(s_sysmenu_menuid,"menu_id",
				"select * from s_sysmenu where menu_id = ?"
				,new String[]{menuId});
		Map<String,String> menu=s_sysmenu_menuid.get(menuId);
		if(menu==null)
			return;
		genericSQLLoadCache(s_sysmenu_autoid,"id",
				"select * from s_sysmenu where id = ?"
				,new String[]{menu.get("id")});
		genericSQLLoadCache(s_sysmenu_name,"name",
				"select * from s_sysmenu where name = ?"
				,new String[]{menu.get("name")});
	}
	/**
	 * The same three-index refresh, starting from the id column.
	 */
	public static void loadMenuByAutoId(String menuAutoId) {
		genericSQLLoadCache(s_sysmenu_autoid,"id",
				"select * from s_sysmenu where id = ?"
				,new String[]{menuAutoId});
		Map<String,String> menu=s_sysmenu_autoid.get(menuAutoId);
		if(menu==null)
			return;
		genericSQLLoadCache(s_sysmenu_menuid,"menu_id",
				"select * from s_sysmenu where menu_id = ?"
				,new String[]{menu.get("menu_id")});
		genericSQLLoadCache(s_sysmenu_name,"name",
				"select * from s_sysmenu where name = ?"
				,new String[]{menu.get("name")});
	}
	/**
	 * Only a miss reaches the database; later edits to a cached menu are not seen until it is
	 * reloaded.
	 */
	public static Map<String, String> getMenu(String menuId) {
		Map<String,String> menu=s_sysmenu_menuid.get(menuId);
		if(menu==null){
			loadMenu(menuId);
			menu=s_sysmenu_menuid.get(menuId);
			if(menu==null)
				return null;
			return menu;
		}
		return menu;
	}
	public static Map<String, String> getMenuByAutoId(String menuAutoId) {
		Map<String,String> menu=s_sysmenu_autoid.get(menuAutoId);
		if(menu==null){
			loadMenuByAutoId(menuAutoId);
			menu=s_sysmenu_autoid.get(menuAutoId);
			if(menu==null)
				return null;
			return menu;
		}
		return menu;
	}
	/**
	 * A miss fills only the name index; the id and menu_id indexes are not touched.
	 */
	public static Map<String, String> getMenuByName(String menuName) {
		Map<String,String> menu=s_sysmenu_name.get(menuName);
		if(menu==null){
			genericSQLLoadCache(s_sysmenu_name,"name",
					"select * from s_sysmenu where name = ?"
					,new String[]{menuName});
			menu=s_sysmenu_name.get(menuName);
			if(menu==null){
				return null;
			}
			return menu;
		}
		return menu;
	}
	/**
	 * Returns the row's id column, which is the key of s_sysmenu_autoid, not its menu_id.
	 */
	public static String getMenuId(String menuName) {
		Map<String, String> menu=getMenuByName(menuName);
		if(menu==null){
			return null;
		}
		return menu.get("id");
	}

	public static void loadAutohintselect(String id){
			genericSQLLoadCache(s_autohintselect,"id",
					"select * from s_autohintselect where id = ?"
					,new String[]{id});
	}
	/**
	 * The row is found by uuid but stored under its id, so it can be read back only with
	 * getAutohintselect(id).
	 */
	public static void loadAutohintselectByUUID(String uuid){
			genericSQLLoadCache(s_autohintselect,"id",
					"select * from s_autohintselect where uuid = ?"
					,new String[]{uuid});
	}
	/**
	 * A missing id is queried on every call, because nothing is stored for it.
	 */
	public static Map<String,String> getAutohintselect(String id){
		Map<String,String> autohintselect=s_autohintselect.get(id);
		if(autohintselect==null){
			genericSQLLoadCache(s_autohintselect,"id",
					"select * from s_autohintselect where id = ?"
					,new String[]{id});
			autohintselect=s_autohintselect.get(id);
			return autohintselect;
		}
		return autohintselect;
	}

	/**
	 * Reloads one organization by departid, overwriting any cached row; this drops any cached
	 * "departments" or "organizationid" value added to it.
	 */
	public static void loadOrganization(String organizationId){
			genericSQLLoadCache(k_organ,"departid",
					"select * from k_organ where departid = ?"
					,new String[]{organizationId});
	}
	/**
	 * Reloads one department by autoid, with the same overwrite effect as loadOrganization.
	 */
	public static void loadDepartment(String departmentid){
			genericSQLLoadCache(k_department,"autoid",
					"select * from k_department where autoid = ?"
					,new String[]{departmentid});
	}
	/**
	 * Loads from the database only on a miss; a missing id returns null.
	 */
	public static Map<String,String> getOrganization(String organizationId){
		Map<String,String> organization=k_organ.get(organizationId);
		if(organization==null){
			genericSQLLoadCache(k_organ,"departid",
					"select * from k_organ where departid = ?"
					,new String[]{organizationId});
			organization=k_organ.get(organizationId);
			return organization;
		}
		return organization;
	}
	/**
	 * Loads from the database only on a miss; a missing id returns null.
	 */
	public static Map<String,String> getDepartment(String departmentid){
		Map<String,String> department=k_department.get(departmentid);
		if(department==null){
			genericSQLLoadCache(k_department,"autoid",
					"select * from k_department where autoid = ?"
					,new String[]{departmentid});
			department=k_department.get(departmentid);
			return department;
		}
		return department;
	}
	
	/**
	 * <p>Description: 沿部门层级向上查找所属的组织机构号</p>
	 * @param departmentid
	 * @return
	 */
	public static String getOrganizationId(String departmentid){
		// Null or empty input returns null without a lookup.
		if(departmentid==null || departmentid.length()==0)
			return null;
		Map<String,String> mydepartment=getDepartment(departmentid);
		if(mydepartment==null){
			// An id that isn't a department but is an organization is its own organization, so the
			// input is returned.
			mydepartment=getOrganization(departmentid);
			if(mydepartment==null){
				return null;
			}
			else
				return departmentid;//本身为组织
		}
		// A value stored by an earlier walk is returned at once.
		String organizationId=mydepartment.get("organizationid");
		if(organizationId!=null)
			return organizationId;
		
		String level;
		// Climbs through parentid using only rows already in k_department, and stops at a row
		// whose level0 is "1" or empty. Example: dept 30 (level0 "3", parent 20) -> 20 (level0
		// "2", parent 10) -> 10 (level0 "1", parent 5) gives "5".
		while(true){
			level=mydepartment.get("level0");
			if("1".equals(level))
				break;
			if(level.length()==0)
				break;
			mydepartment=k_department.get(mydepartment.get("parentid"));
		}
		
		// The top row's parentid is the organization. It is stored on that top row, which is not
		// necessarily the starting department.
		organizationId=mydepartment.get("parentid");
		synchronized(mydepartment){
			mydepartment.put("organizationid",organizationId);
		}
		return organizationId;
	}
	
	/**
	 * <p>Description: 从缓存的部门中逐层查找所有下级部门，不考虑level</p>
	 * @param organizationId_or_departmentId
	 * @return：以','分隔的下级部门ID
	 */
	public static String getSubordinateDepartmentsFreshly(String organizationId_or_departmentId){
		// Scans only cached departments, never the database, and doesn't check level0. The first
		// loop collects direct children of the given id.
		Map<String,String> departments=new ConcurrentHashMap<String,String>();
		// 先扩展 parentid=organizationId_or_departmentId
		for(Map.Entry<String, Map<String, String>> entry:k_department.entrySet()){
			String parentid=entry.getValue().get("parentid");
			if(organizationId_or_departmentId.equals(parentid)
				){
				String departmentid=entry.getKey();
				departments.put(departmentid, departmentid);
			}
		}
		
		// 逐层向下查找，直到没有新的下级部门
		Map<String,String> level_upper = new ConcurrentHashMap<String,String> ();
		level_upper.putAll(departments);
		Map<String,String> level_lower = null;
		// Each pass finds children of the previous layer that aren't yet collected, and stops when
		// a layer is empty. Skipping collected ids ends the loop even if parentid links form a
		// cycle.
		while(true){
			level_lower = new ConcurrentHashMap<String,String> ();
			for(String upper: level_upper.keySet()){
				for(Map.Entry<String, Map<String, String>> entry:k_department.entrySet()){
					String departmentid=entry.getKey();
					// 跳过已收集的部门
					if(departments.get(departmentid)!=null)
						continue;
					String parentid=entry.getValue().get("parentid");
					if(upper.equals(parentid)
						){
						level_lower.put(departmentid, departmentid);
					}
				}
				departments.putAll(level_lower);
			}
			if(level_lower.size()>0){
				level_upper=level_lower;
				continue;
			}
			else
				break;
		}
		// Joins ids with commas and trims the last comma. The order follows ConcurrentHashMap
		// iteration and is unspecified. No descendants gives "". Example: A has children B and C,
		// and B has child D; for A the result holds B, C and D.
		StringBuilder builder=new StringBuilder();
		for(String departmentid:departments.keySet()){
			builder.append(departmentid).append(',');
		}
		String departmentsId=builder.toString();
		if(departmentsId.length()>0)
			departmentsId=departmentsId.substring(0, departmentsId.length()-1);
		return departmentsId;
	}
	
	/**
	 * <p>Description: 通过缓存数据给出指定组织或部门的下级部门列表，结果缓存在父记录的departments中</p>
	 * @param organizationId_or_departmentId
	 * @param type:0:both;1:organ;2:department
	 * @return：subordinate departments' id
	 */
	protected static String getSubordinateDepartments(String organizationId_or_departmentId
			,int type){
		Map<String,String> parent=null;
		// Type 1 looks only at organizations, type 2 only at departments, and any other value
		// tries organizations first, then departments.
		switch(type){
			case 1:
				parent=getOrganization(organizationId_or_departmentId);
				break;
			case 2:
				parent=getDepartment(organizationId_or_departmentId);
				break;
			default:
				parent=getOrganization(organizationId_or_departmentId);
				if(parent==null)
					 parent=getDepartment(organizationId_or_departmentId);
		}
		// An id found in neither the organization nor the department cache, nor in the database,
		// is rejected here.
		if(parent==null)
			throw new IllegalArgumentException("no department id or organ id is found : "+organizationId_or_departmentId);
		// The list is cached in the parent row's "departments" entry. It stays until that row is
		// replaced by a reload, so departments added later are not included. An empty list is
		// cached too.
		String departmentsId=parent.get("departments");
		if(departmentsId!=null)
			return departmentsId;
		
		departmentsId = getSubordinateDepartmentsFreshly(organizationId_or_departmentId);
		synchronized(parent){
			parent.put("departments",departmentsId);
		}
		return departmentsId;
	}
	public static String getSubordinateDepartments(String organizationId_or_departmentId
			){
		// Type 0: an organization id is tried before a department id.
		return getSubordinateDepartments(organizationId_or_departmentId,0);
	}
	public static String getSubordinateDepartmentsByOrganizationId(String organizationId
			){
		return getSubordinateDepartments(organizationId,1);
	}
	public static String getSubordinateDepartmentsByDepartmentId(String departmentId
			){
		return getSubordinateDepartments(departmentId,2);
	}
	/**
	 * Returns the value previously stored under key, or null.
	 */
	public static Object setGlobal(Object key,Object _global){
		return global.put(key, _global);
	}
	public static Object getGlobal(Object key){
		return global.get(key);
	}
	/**
	 * Returns the value previously stored for clazz, or null.
	 */
	public static Object setClassGlobal(Class<?> clazz,Object _global){
		return classglobal.put(clazz, _global);
	}
	public static Object getClassGlobal(Class<?> clazz){
		return classglobal.get(clazz);
	}
	
	
	
	/**
	 * <p>Description: 用于处理查询SQL本身为嵌套查询的情况下</p>
	 * @param sql
	 * @return[0]:至select关键字为止;[1]:select与from之间的部分;[2]:从from开始的部分
	 */
	public static String[] split_sql_into_3_part(final String sql){
		// Keywords are found in a lowercased copy, and the original sql is cut at those positions,
		// so case doesn't matter.
		final String[] head_middle_tail=new String[3];
		String clone=sql.toLowerCase();
		int selectIndex=clone.indexOf("select");
		int fromIndex=clone.indexOf("from");
		int subSelectIndex;
		if(selectIndex<0){
			throw new IllegalArgumentException("no select keyword found in the query SQL: "+sql);
		}
		else{
			// With no from, the tail is empty and the head runs through "select".
			if(fromIndex<0){
				head_middle_tail[0]=sql.substring(0,selectIndex+"select".length());
				head_middle_tail[1]=sql.substring("select".length()+1);
				head_middle_tail[2]="";
				return head_middle_tail;
			}
			else{
				// Each select found between the outer select and the current from belongs to a
				// subquery, so the from is moved on to the next one. The next search starts after
				// that select.
				String middle=clone.substring(selectIndex+"select".length()+1,fromIndex);
				subSelectIndex = middle.indexOf("select");
				int subSelectIndexStart = selectIndex+"select".length()+1+subSelectIndex;
				// 子查询中的每个select都对应一个from，跳过这些from
				while(subSelectIndex>=0){
					subSelectIndexStart=subSelectIndex+"select".length()+1;
					fromIndex = clone.indexOf("from",fromIndex+"from".length()+1);
					middle=clone.substring(selectIndex+"select".length()+1,fromIndex);
					subSelectIndex = middle.indexOf("select",subSelectIndexStart);
				}
			}
			
			// Example: "select a,(select b from t2) x from t1" gives "select", "a,(select b from
			// t2) x " and "from t1". The middle starts one character after "select", skipping the
			// separator.
			String middle=sql.substring(selectIndex+"select".length()+1,fromIndex);
			head_middle_tail[0]=sql.substring(0,selectIndex+"select".length());
			head_middle_tail[1]=middle;
			head_middle_tail[2]=sql.substring(fromIndex);
			return head_middle_tail;
		}
	}

	/**
	 * Stores the current time and returns that stamp.
	 */
	public synchronized static long setGlobalRefreshTime(){
		return global_refresh_time=System.currentTimeMillis();
	}
	public static long getGlobalRefreshTime() {
		return global_refresh_time;
	}
	/**
	 * Reports each declared field: a Map gives its size, a null field gives "null", a Collection
	 * gives its toString, and any other type gives null. Entries keep the order getDeclaredFields
	 * returned. An exception stops the scan and returns the entries gathered so far.
	 */
	public static Map<Field,Object> info(){
		Map<Field,Object> info = new LinkedHashMap<Field,Object>();
		try{
		Field[] fields=Cache.class.getDeclaredFields();
		for(int i=0;i<fields.length;i++){
			fields[i].setAccessible(true);
			Object fieldobj=fields[i].get(null);
			Object infovalue = null;
			if(fieldobj==null)
				infovalue = "null";
			else if(fieldobj instanceof Map)
				infovalue=((Map<?,?>)fieldobj).size();
			else if(fieldobj instanceof Collection)
				infovalue=fieldobj.toString();
			info.put(fields[i], infovalue);
		}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return info;
	}
}
