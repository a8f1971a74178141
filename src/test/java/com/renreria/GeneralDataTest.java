package com.renreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The data jobs of /general.do on hint-select rows: grid, combo, tree, tree grid, auto data. */
public class GeneralDataTest extends AppTestBase {
    /** k_dic rows of ctype i10test: a (children a1, a2) and b; a1 is "on" */
    private static final String[][] DIC = {{"a", "A", "root", ""}, {"a1", "A1", "a", "on"}, {"a2", "A2", "a", ""}, {"b", "B", "root", ""}};
    protected static MockHttpSession admin;

    @BeforeClass
    public static void rows() throws Exception {
        cleanUp();
        Connection conn = new DBConnect().getConnect();
        try {
            DbUtil db = new DbUtil(conn);
            for (String[] d : DIC) {
                db.execute("insert into k_dic(ctype,value,name,property,userdata) values('i10test',?,?,?,?)", (Object[]) d);
            }
            hint(db, 91101, "select value, name, '$CURUSER' cu from k_dic where ctype='$2'", "", "");
            hint(db, 91102, "select value, name, property from k_dic where ctype='i10test' and property='root'",
                    "select value, name, property from k_dic where ctype='i10test' and property='$1'",
                    "select 1 from k_dic where ctype='i10test' and value='$1' and userdata='$2'");
        } finally {
            DbUtil.close(conn);
        }
        admin = login("admin", "admin");
    }

    static void hint(DbUtil db, int id, String init, String sql, String check) throws Exception {
        db.execute("insert into s_autohintselect(uuid,id,strinitsql,strsql,strchecksql) values(?,?,?,?,?)",
                new Object[] {"i10-" + id, id, init, sql, check});
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        Connection conn = new DBConnect().getConnect();
        try {
            new DbUtil(conn).execute("delete from k_dic where ctype='i10test'");
            new DbUtil(conn).execute("delete from s_autohintselect where uuid like 'i10-%'");
        } finally {
            DbUtil.close(conn);
        }
    }

    static String call(MockHttpSession session, String query) throws Exception {
        return mvc.perform(get("/general.do?method=" + query).session(session)).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void gridGivesOnePageWithCountAndSqlOfTheRowWithReferAndUser() throws Exception {
        String page = "getGridJsonData&autoid=91101&refer=i10test&tableId=t&sort=VALUE&dir=desc&limit=3&start=";
        JSONObject first = JSONObject.fromObject(call(admin, page + "0"));
        assertEquals(4, first.getInt("totalCount"));
        JSONArray rows = first.getJSONArray("results");
        assertEquals("b,a2,a1", rows.getJSONObject(0).get("VALUE") + "," + rows.getJSONObject(1).get("VALUE") + "," + rows.getJSONObject(2).get("VALUE"));
        assertEquals("1", rows.getJSONObject(0).get("CU"));
        assertTrue(first.getJSONArray("gridSql").getJSONObject(0).getString("originSql").contains("ctype='i10test'"));
        JSONArray next = JSONObject.fromObject(call(admin, page + "3")).getJSONArray("results");
        assertEquals(1, next.size());
        assertEquals("a", next.getJSONObject(0).get("VALUE"));
        JSONObject where = JSONObject.fromObject(call(admin, page + "0&qryWhere=name<>'B'"));
        assertEquals(3, where.getInt("totalCount"));
    }
}
