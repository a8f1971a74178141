/*
 * Static holder of configuration shared across the application: global properties,
 * per-organization properties, list values from XML, the Spring context and the database type,
 * which stays MYSQL unless AppContext.setDbType changes it. The getters return the live shared
 * objects, so writers fill them in place.
 */
package com.renreria.framework.pub.sys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.ApplicationContext;

public class UTILSysProperty {
    private static Properties SysProperty = new Properties();
    private static Map<String,Properties> OrgSysProperty = new HashMap<String, Properties>();
    public static Map<String,List<String>> SysMapProperty = new HashMap<String, List<String>>();

    public static ApplicationContext context  = null;
    public static String Path = null;

    public static String DBTYPE = "MYSQL";

    public static final String SUPERADMINISTRATOR = "admin";
    public static final String LOGINONPAGE = "login.do?method=list";
    public static final String ERRORPAGE = "";
    public static final String INFOPAGE = "";
    public static final boolean DEBUGPRINTLN = true;

    public static Properties getSysProperty(){
        return SysProperty;
    }

    public static Map<String,Properties> getOrgSysProperty(){
        return OrgSysProperty;
    }

    public static final String getProp(String key) {
        String result = SysProperty.getProperty(key);

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Organization values win only when present and non-empty; otherwise the global value is used,
     * which is "" when missing. For example, organization A without key X returns the global X.
     */
    public static final String getProp(String organid,String key) {
        String result = "";
        Properties prop = OrgSysProperty.get(organid);
        if(prop!=null)
            result = prop.getProperty(key);
        if(result==null || result.equals(""))
            result = getProp(key);
        return result;
    }
}
