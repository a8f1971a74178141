/*
 * Drives the sysLog.do controller through MockMvc in the admin session and checks two log sources:
 * rows of the quartz-operation and user-login log tables, and files in the run-log and gather-log
 * directories. Each test gets a fresh connection and session in open. close deletes every row
 * whose logid starts with i9t- and the gathered i9t.log file, so the shared database and folder
 * are left as they were.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.UTILSysProperty;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The log lists of the database (rows i9t-*) and the log files under RUNLOGPATH / GATHERLOGPATH. */
public class SysLogActionTest extends AppTestBase {
    /**
     * One connection per test, opened in open and closed in close only after the cleanup deletes
     * that need it.
     */
    private Connection conn;
    private DbUtil db;
    private MockHttpSession admin;
    /**
     * Only the path is built in open; the file test writes the file, and close deletes it after
     * every test, where File.delete on a missing file just returns false.
     */
    private File gathered;

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        admin = login("admin", "admin");
        gathered = new File(UTILSysProperty.getProp("GATHERLOGPATH"), "i9t.log");
    }

    @After
    public void close() throws Exception {
        // Deleting by the i9t- prefix removes only rows these tests inserted, whatever other logs
        // share the tables.
        db.execute("delete from mt_log_quartz_opt where logid like 'i9t-%'");
        db.execute("delete from mt_log_user_login where logid like 'i9t-%'");
        gathered.delete();
        DbUtil.close(conn);
    }

    /**
     * Posts in the admin session and returns the body as text, which the JSON checks then parse or
     * search.
     */
    private String call(String url) throws Exception {
        return mvc.perform(post(url).session(admin)).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void databaseLogsAreListedByTypeAndUnitAndDeletedByIds() throws Exception {
        mvc.perform(get("/sysLog.do?method=main").session(admin)).andExpect(forwardedUrl("/sys/log/main.jsp"));
        // The typeId from the query reaches the list view as a model attribute with the same
        // string value.
        mvc.perform(get("/sysLog.do?method=list&typeId=2").session(admin)).andExpect(model().attribute("typeId", "2"));
        // The checks below expect q1, dated a day after q2, to come first, so the grid is expected
        // newest first; the far-future dates keep these two rows ahead of any real log rows.
        db.execute("insert into mt_log_quartz_opt(logid,jobname,logtime) values('i9t-q1','i9t','2099-01-02'),('i9t-q2','i9t','2099-01-01')");
        db.execute("insert into mt_log_user_login(logid,userunitid,logintime) values('i9t-l1','i9t-unit','2099-01-01')");

        // type=1 selects the quartz-operation log, and start=0 with limit=2 asks for just the two
        // newest rows.
        JSONObject quartz = JSONObject.fromObject(call("/sysLog.do?method=getGridJson&type=1&tableId=i9t&start=0&limit=2"));
        assertEquals("i9t-q1", quartz.getJSONArray("results").getJSONObject(0).getString("LOGID"));
        assertEquals("i9t-q2", quartz.getJSONArray("results").getJSONObject(1).getString("LOGID"));
        // type=2 selects the login log filtered by organid against userunitid, and only the one
        // i9t-unit row matches, so totalCount is 1.
        JSONObject logins = JSONObject.fromObject(call("/sysLog.do?method=getGridJson&type=2&organid=i9t-unit&tableId=i9t&start=0&limit=20"));
        assertEquals(1, logins.getInt("totalCount"));

        // logId takes a comma-separated list, so both quartz rows go in one call; the reply is the
        // one-element result array.
        assertEquals("[{\"result\":\"1\"}]", call("/sysLog.do?method=del&type=1&logId=i9t-q1,i9t-q2"));
        call("/sysLog.do?method=del&type=2&logId=i9t-l1");
        // Adds both counts in one query: 0 means both delete calls removed every i9t- row.
        assertEquals("0", db.queryForString("select (select count(*) from mt_log_quartz_opt where logid like 'i9t-%')"
                + " + (select count(*) from mt_log_user_login where logid like 'i9t-%')"));
    }

    @Test
    public void logFilesAreListedViewedAndDownloadedOnlyFromTheLogDirectories() throws Exception {
        // The gather directory may not exist yet, so it is created before the write.
        gathered.getParentFile().mkdirs();
        // The file is written in GBK with HTML tags, so the viewer checks below cover both reading
        // that charset and escaping markup.
        Files.write(gathered.toPath(), "采集 <b>i9t</b>\n".getBytes("GBK"));
        // This check passes only if at least one cmaudit.log.* file is present in the run-log
        // directory.
        assertTrue(call("/sysLog.do?method=getGridJsonToFile").contains("\"FILENAME\":\"cmaudit.log."));
        assertTrue(call("/sysLog.do?method=getGatherLog").contains("\"FILENAME\":\"i9t.log\""));

        String path = gathered.getAbsolutePath();
        // The viewer puts each line in an h3 followed by a br, all inside one p, and escapes the
        // angle brackets so the file's tags show as text.
        mvc.perform(get("/sysLog.do?method=goViewLog").param("fileAbsolutePath", path).session(admin))
                .andExpect(model().attribute("str", "<p><h3>采集 &lt;b&gt;i9t&lt;/b&gt;</h3><br/></p>"));
        // The download must return the file's bytes unchanged, GBK encoding included.
        assertArrayEquals(Files.readAllBytes(gathered.toPath()), mvc.perform(get("/sysLog.do?method=download")
                .param("fileName", "i9t.log").param("filePath", path).session(admin)).andReturn().getResponse().getContentAsByteArray());

        // pom.xml in the working directory lies outside both log directories, so it stands for any
        // path that the viewer and the download must refuse.
        String outside = new File("pom.xml").getAbsolutePath();
        // A refused path gives an empty paragraph instead of the file's content.
        mvc.perform(get("/sysLog.do?method=goViewLog").param("fileAbsolutePath", outside).session(admin)).andExpect(model().attribute("str", "<p></p>"));
        // For a refused path, download replies with the not-found message in the body instead of
        // the file.
        assertTrue(mvc.perform(get("/sysLog.do?method=download").param("filePath", outside).session(admin))
                .andReturn().getResponse().getContentAsString().contains("找不到对应文件"));
    }
}
