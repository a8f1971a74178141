/*
 * Exercises sysScript.do, which keeps script files under the war's WEB-INF/classes/com/tws/script
 * tree in step with rows of ja_sys_script, along with the general.do endpoints that upload an
 * attachment and run a script as a grid data source. The one test writes t.js, runs it, edits it,
 * copies an uploaded u.js into its folder, then deletes t.js, checking both file and row after
 * each step. close removes the i9t folder, its emptied parents up to WEB-INF, the upload's
 * attachment row and every script row under the war path.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.system.service.script.SysScript;
import com.renreria.util.common.Path;
import com.renreria.util.encrypt.Base64Util;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Comparator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Scripts under WEB-INF/classes/com/tws/script/extGridJson/i9t, kept in step with ja_sys_script, used by a js: data job. */
public class SysScriptActionTest extends AppTestBase {
    /**
     * Absolute root of the script tree; the test opens its row by scriptId to read the path that
     * new files are saved under.
     */
    private static final String ROOT = Path.getWarPath() + "/WEB-INF/classes/com/tws/script";
    /**
     * The folder name i9t and the file t.js below match the autoid js:i9t.t that the grid call
     * uses.
     */
    private static final String DIR = ROOT + "/extGridJson/i9t";
    private Connection conn;
    private DbUtil db;
    private MockHttpSession admin;

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        admin = login("admin", "admin");
    }

    @After
    public void close() throws Exception {
        File dir = new File(DIR);
        if (dir.exists()) {
            // Reverse order deletes each file and subfolder before the folder holding it, because
            // File.delete does not remove a folder that still has entries.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Climbs upward from extGridJson and deletes each folder while it is empty; the loop stops
        // at the first one that is not empty (delete returns false) or at WEB-INF, so folders
        // holding other scripts stay.
        for (File d = dir.getParentFile(); !d.getName().equals("WEB-INF") && d.delete(); d = d.getParentFile()) {
            // folders this test made, when empty
        }
        db.execute("delete from mt_com_attach where indexid='i9t-up'");
        // Rows are keyed by absolute path, so this LIKE on the war path clears every row of the
        // tree; the test relies on the main page to give the tree its rows again.
        db.execute("delete from ja_sys_script where cpath like ?", new Object[] {Path.getWarPath() + "%"});
        DbUtil.close(conn);
    }

    /**
     * params holds name, value pairs in turn, so it needs an even count.
     */
    private String call(String url, String... params) throws Exception {
        org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request = post(url).session(admin);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    /**
     * Returns null when no row has that cpath, which the checks after each removal rely on.
     */
    private String id(String cpath) throws Exception {
        return db.queryForString("select id from ja_sys_script where cpath=?", cpath);
    }

    @Test
    public void scriptsAreWrittenListedEditedUploadedAndDeletedWithTheirRows() throws Exception {
        mvc.perform(get("/sysScript.do?method=main").session(admin)).andExpect(forwardedUrl("/sys/script/main.jsp"));
        // Read just after main has been opened, which gives the tree its rows.
        String root = id(ROOT);
        SysScript added = (SysScript) mvc.perform(get("/sysScript.do?method=edit&scriptId=" + root).session(admin))
                .andReturn().getModelAndView().getModel().get("sysScript");
        assertEquals(ROOT, added.getPath());

        // A getJsonData body that puts one SQL statement under sql1 in resultMap; run as a grid
        // source, it should give one row whose NAME is i9t.
        String js = "function getJsonData(){\n resultMap.put('sql1', \"select 'i9t' as name\");\n}\n";
        // editType add writes fileContent to cpath and creates the missing i9t folder; the file is
        // read back below as UTF-8 and must match exactly.
        assertEquals("[{\"result\":\"1\"}]", call("/sysScript.do?method=editSave", "editType", "add", "path", ROOT, "cpath", DIR + "/t.js", "fileContent", js));
        assertEquals(js, new String(Files.readAllBytes(new File(DIR + "/t.js").toPath()), "UTF-8"));
        // js:i9t.t names the script by its folder and file under extGridJson, so the grid runs the
        // SQL just written.
        assertTrue(call("/general.do?method=getGridJsonData&autoid=js:i9t.t&tableId=i9t&start=0&limit=5").contains("\"NAME\":\"i9t\""));

        // opening the page again, or rebuilding the tree, gives the new folders and file their rows
        mvc.perform(get("/sysScript.do?method=main").session(admin));
        // The file's row points to its folder's row through pid.
        assertEquals(id(DIR), db.queryForString("select pid from ja_sys_script where cpath=?", DIR + "/t.js"));
        // The id of t.js is read only after resetTree, so the edits below use the row as it is
        // after the rebuild.
        assertEquals("[{\"result\":\"1\"}]", call("/sysScript.do?method=resetTree"));
        String t = id(DIR + "/t.js");
        SysScript edited = (SysScript) mvc.perform(get("/sysScript.do?method=edit&id=" + t).session(admin))
                .andReturn().getModelAndView().getModel().get("sysScript");
        // edit passes the content to the page with each newline turned into <BR>.
        assertEquals(js.replace("\n", "<BR>"), edited.getFileContent());
        // The update turns <BR> back into newlines, and the row stores the content Base64-encoded,
        // as the decode below shows.
        call("/sysScript.do?method=editSave", "editType", "update", "id", t, "fname", "t.js", "path", DIR, "cpath", DIR + "/t.js", "fileContent", "var a;<BR>");
        assertEquals("var a;\n", Base64Util.decodeToStr(db.queryForString("select filecontent from ja_sys_script where id=?", t), "UTF-8"));
        // a folder opened in the editor cannot be written as a file: a failure, and its row unchanged
        String dir = id(DIR);
        // Posting a folder's row as a file update must fail with result 0.
        assertTrue(call("/sysScript.do?method=editSave", "editType", "update", "id", dir, "fname", "i9t", "path", ROOT + "/extGridJson", "cpath", DIR,
                "fileContent", "var b;").contains("\"result\":\"0\""));
        // The folder row stays with no content after the failed save.
        assertNull(db.queryForString("select filecontent from ja_sys_script where id=?", dir));

        // A hand-built multipart body with boundary b and a single part: u.js holding the text var
        // u;.
        byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"u.js\"\r\n\r\nvar u;\r\n--b--\r\n").getBytes("UTF-8");
        JSONObject attach = JSONArray.fromObject(mvc.perform(post("/general.do?method=attachUpload&policy=simple&indexTable=ja_sys_script&indexId=i9t-up")
                .session(admin).contentType("multipart/form-data; boundary=b").content(body)).andReturn().getResponse().getContentAsString()).getJSONObject(0);
        // saveFile copies the attachment indexed i9t-up into the folder of script t, and gives
        // u.js a row whose pid is that folder's row.
        assertEquals("[{\"result\":\"1\"}]", call("/sysScript.do?method=saveFile", "indexTable", "ja_sys_script", "attachId", "i9t-up", "scriptId", t));
        assertEquals("var u;", new String(Files.readAllBytes(new File(DIR + "/u.js").toPath()), "UTF-8"));
        assertEquals(id(DIR), db.queryForString("select pid from ja_sys_script where cpath=?", DIR + "/u.js"));
        // the uploaded file gone: a failure, and no row
        new File(attach.getString("attachFilePath") + attach.getString("attachId")).delete();
        // Removes the attachment folders upward while each is empty; the first folder that is not
        // empty ends the loop.
        for (File d = new File(attach.getString("attachFilePath")); d.delete(); d = d.getParentFile()) {
            // the attachment folders, when empty
        }
        // The row from the first save is removed, so the null check below shows that the failed
        // save wrote no new row.
        db.execute("delete from ja_sys_script where cpath=?", new Object[] {DIR + "/u.js"});
        assertTrue(call("/sysScript.do?method=saveFile", "indexTable", "ja_sys_script", "attachId", "i9t-up", "scriptId", t).contains("\"result\":\"0\""));
        assertNull(id(DIR + "/u.js"));

        // delete by id removes both the file on disk and its row.
        assertEquals("[{\"result\":\"1\"}]", call("/sysScript.do?method=delete", "id", t));
        assertFalse(new File(DIR + "/t.js").exists());
        assertNull(id(DIR + "/t.js"));
    }
}
