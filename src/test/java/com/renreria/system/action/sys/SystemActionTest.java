package com.renreria.system.action.sys;

import static com.renreria.system.action.SysTestBase.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renreria.AppTestBase;
import com.renreria.system.service.cache.Cache;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/** /system.do: the caches of system/service/cache/Cache cleared and loaded again. */
public class SystemActionTest extends AppTestBase {

    private static Object size(String name) {
        for (Map.Entry<Field, Object> entry : Cache.info().entrySet()) {
            if (entry.getKey().getName().equals(name)) return entry.getValue();
        }
        return null;
    }

    @Test
    public void cachesAreClearedAndLoaded() throws Exception {
        Cache.getUser("1");
        assertEquals("cache clear done", call(login("admin", "admin"), "/system.do?method=clear"));
        assertEquals(0, size("k_user_id"));
        assertEquals(0, size("k_department"));
        assertEquals("cache reload done", call(login("admin", "admin"), "/system.do?method=load"));
        assertTrue((Integer) size("k_user_id") > 0);
        assertTrue((Integer) size("k_department") > 0);
        assertEquals("gc done", call(login("admin", "admin"), "/system.do?method=gc"));
    }

    @Test
    public void organizationOfADepartmentIsRememberedOnItsRow() {
        // seed department 1 (level0 "1") sits right under organisation 555555
        assertEquals("555555", Cache.getOrganizationId("1"));
        assertEquals("555555", Cache.getDepartment("1").get("organizationid"));
        assertEquals("555555", Cache.getOrganizationId("555555"));
    }
}
