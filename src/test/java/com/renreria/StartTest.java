/*
 * Checks, after the application has started against the database, that settings were read into
 * UTILSysProperty, that CommandQueue reports its queue as initialised, and that the SYSTEM MENU
 * cache holds entries.
 */
package com.renreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.cmd.CommandQueue;
import com.renreria.framework.pub.sys.UTILSysProperty;

import java.util.Map;

import org.junit.Test;

/** The start: SzkController.init against the real database. */
public class StartTest extends AppTestBase {

    @Test
    public void startReadsSettingsStartsThreadsAndCachesMenus() {
        assertEquals("LINUX", UTILSysProperty.getProp("OPTSYSTEM"));
        assertEquals("是", UTILSysProperty.getProp("是否允许非本机同名用户登录"));
        assertEquals("temp/", UTILSysProperty.getProp("系统临时目录"));
        // Only the presence of cfg.cache is checked; its value is not pinned.
        assertNotNull(UTILSysProperty.getProp("cfg.cache"));
        assertEquals(true, CommandQueue.isINITQUEUE());
        // The cast requires the cached MENU entry to be a Map, and a non-empty one shows that
        // menus were loaded at start.
        Map<?, ?> menus = (Map<?, ?>) CacheService.getCacheByKey("SYSTEM", "MENU");
        assertFalse(menus.isEmpty());
    }
}
