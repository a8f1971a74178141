/*
 * Tests two DbUtil helpers against real s_config rows: the instance helper from framework.pub.db
 * and the static helper from util.db. Each test opens its own connection and deletes the rows
 * named "dbutil.%" before and after it, so runs do not see each other's leftovers.
 */
package com.renreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.system.service.envConfig.EnvConfig;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the two DbUtil helpers that the jobs rest on, on rows of s_config. */
public class DbUtilTest extends AppTestBase {
    private Connection conn;
    /**
     * Written fully qualified because the imported name DbUtil refers to the static util.db
     * helper.
     */
    private com.renreria.framework.pub.db.DbUtil db;

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
        db = new com.renreria.framework.pub.db.DbUtil(conn);
        // Clearing before the test as well covers rows left by a run that stopped before its
        // cleanup.
        db.execute("delete from s_config where sname like 'dbutil.%'");
    }

    @After
    public void close() throws Exception {
        db.execute("delete from s_config where sname like 'dbutil.%'");
        DbUtil.close(conn);
    }

    @Test
    public void instanceHelperFiltersColumnsAndGivesLowerCaseKeys() throws Exception {
        // The map mixes an upper-case column key, a lower-case one and a key that is no column;
        // add is expected to match columns regardless of case and to drop notAColumn.
        Map<String, String> row = new HashMap<String, String>();
        row.put("SNAME", "dbutil.a");
        row.put("svalue", "1");
        row.put("notAColumn", "x");
        db.add("s_config", "autoid", row);
        Map<String, String> read = db.get("s_config", "sname", "dbutil.a");
        assertEquals("1", read.get("svalue"));
        // The row read back carries autoid, the column named to add, under a lower-case key.
        assertTrue(read.containsKey("autoid"));
        // A missing row gives an empty map from get but null from queryForString.
        assertTrue(db.get("s_config", "sname", "dbutil.none").isEmpty());
        assertNull(db.queryForString("select svalue from s_config where sname=?", "dbutil.none"));
    }

    @Test
    public void staticHelperMapsBeansUpperKeysAndPages() throws Exception {
        for (int i = 1; i <= 3; i++) {
            db.execute("insert into s_config(sname,svalue) values(?,?)", new Object[] {"dbutil." + i, "v" + i});
        }
        // getOneObject2Bean is expected to give null when no row matches.
        assertNull(DbUtil.getOneObject2Bean(conn, "select * from s_config where sname=?", EnvConfig.class, new Object[] {"dbutil.none"}));
        EnvConfig bean = DbUtil.getOneObject2Bean(conn, "select * from s_config where sname=?", EnvConfig.class, new Object[] {"dbutil.2"});
        assertEquals("v2", bean.getSvalue());

        bean.setSvalue("changed");
        // The bean keeps the autoid read by the select above, and autoid is named as the key
        // column, so only the dbutil.2 row changes.
        DbUtil.executeUpdate(conn, bean, "s_config", new String[] {"autoid"}, null, null);
        assertEquals("changed", DbUtil.queryForString(conn, "select svalue from s_config where sname=?", new Object[] {"dbutil.2"}));

        // Worked: ordered by sname, skipping one row and taking one out of dbutil.1 to dbutil.3
        // leaves dbutil.2.
        String sql = DbUtil.getLimitString("select sname from s_config where sname like 'dbutil.%'", "sname", 1, 1);
        List<Map<String, Object>> page = DbUtil.getAllObject2ListMapUpper(conn, sql, null);
        assertEquals(1, page.size());
        assertEquals("dbutil.2", page.get(0).get("SNAME"));
        // The upper-case map is expected to keep the column order, with SNAME as its first key.
        assertEquals(new ArrayList<String>(page.get(0).keySet()).get(0), "SNAME");
    }
}
