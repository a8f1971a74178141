/*
 * Drives the attachment, export and import endpoints through MockMvc as the admin user, then
 * checks the results both in the HTTP responses and with direct SQL on the attachment, paper and
 * project tables. All tests share one admin session, one JDBC connection and one DbUtil, opened
 * once before the class and closed once after it. The shared rows are keyed by "t11" prefixes so
 * that clean can delete them at the end. Tests that insert project or voucher rows remove them in
 * their own finally blocks. The upload and call helpers return the response body as text and never
 * check the status.
 */
package com.renreria.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.util.common.Path;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jxl.Workbook;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The attachment and document jobs of /general.do and /attachreplace.do. */
public class AttachJobsTest extends AppTestBase {
    private static MockHttpSession admin;
    /**
     * Held open for the whole class; a test that closed it would break the remaining tests and
     * clean.
     */
    private static Connection conn;
    private static DbUtil db;

    /**
     * Runs once before any test, so login and the connection exist before the first request.
     */
    @BeforeClass
    public static void open() throws Exception {
        admin = login("admin", "admin");
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
    }

    @AfterClass
    public static void clean() throws Exception {
        // Deletes rows by the t11 prefixes the tests use; the 'papData' table covers the Word
        // template that wordFilledFromPrintTemplateAndZipped uploads.
        db.execute("delete from mt_com_attach where indextable in ('t11test','t11other','papData') and indexid like 't11%'");
        db.execute("delete from mt_com_attach_hist where indextable='t11test'");
        db.execute("delete from k_paper where papid='t11paper'");
        // The like pattern covers both config rows, 't11.word' and 't11.word2'.
        db.execute("delete from s_config where sname like 't11.word%'");
        db.execute("delete from mt_sys_grid_sql where table_id='t11grid'");
        DbUtil.close(conn);
    }

    /** a multipart body as a browser sends it, one file a part */
    private static String upload(String url, byte[]... files) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < files.length; i++) {
            // The boundary written here must match "XB" in the content type below; the part
            // headers end with an empty line before the bytes.
            body.write(("--XB\r\nContent-Disposition: form-data; name=\"f" + i + "\"; filename=\"f" + i + ".txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
            body.write(files[i]);
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter "--XB--" ends the body; without it the multipart parser would not
        // see the last part as complete.
        body.write("--XB--\r\n".getBytes("UTF-8"));
        return mvc.perform(post(url).session(admin).contentType("multipart/form-data; boundary=XB").content(body.toByteArray()))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * A GET as admin; the caller receives the body as text whatever the response status.
     */
    private static String call(String url) throws Exception {
        return mvc.perform(get(url).session(admin)).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void uploadListDownloadAndRemove() throws Exception {
        // Two files in one request; attachUploadProcess then reports progress, which is expected
        // to say the upload finished.
        upload("/general.do?method=attachUpload&indexTable=t11test&indexId=t11a", "one".getBytes(), "two".getBytes());
        assertTrue(call("/general.do?method=attachUploadProcess").contains("finished: true"));
        // getAttachNumber answers the count as plain text, here "2" for the two files.
        assertEquals("2", call("/general.do?method=getAttachNumber&indexTable=t11test&indexId=t11a"));
        assertTrue(call("/general.do?method=getAttachList&indexTable=t11test&indexId=t11a").contains("f1.txt"));
        String one = db.queryForString("select attachid from mt_com_attach where indexid='t11a' and attachname='f0.txt'");
        String two = db.queryForString("select attachid from mt_com_attach where indexid='t11a' and attachname='f1.txt'");
        // attachDownload is expected to return the stored bytes unchanged, so the body is exactly
        // "one".
        assertEquals("one", call("/general.do?method=attachDownload&attachId=" + one));

        // batchDownload takes the ids comma-separated and returns a zip file.
        byte[] zip = mvc.perform(get("/general.do?method=batchDownload&attachId=" + one + "," + two).session(admin))
                .andReturn().getResponse().getContentAsByteArray();
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
        // The && reads a second entry only when a first exists, so this passes only with at least
        // two entries.
        assertTrue(entries.getNextEntry() != null && entries.getNextEntry() != null);

        // Each of the two removal methods deletes one attachment, and the count reaches "0" only
        // if both worked.
        call("/general.do?method=attachRemove&attachId=" + one);
        call("/general.do?method=deleteFile&attachId=" + two);
        assertEquals("0", call("/general.do?method=getAttachNumber&indexTable=t11test&indexId=t11a"));
    }

    @Test
    public void listIsOfTheGivenTable() throws Exception {
        // The same indexId t11c is uploaded under two tables, and the count for t11test must be 1,
        // so the count filters on indexTable as well as on indexId.
        upload("/general.do?method=attachUpload&policy=simple&indexTable=t11test&indexId=t11c", "mine".getBytes());
        upload("/general.do?method=attachUpload&policy=simple&indexTable=t11other&indexId=t11c", "other".getBytes());
        assertEquals("1", call("/general.do?method=getAttachNumber&indexTable=t11test&indexId=t11c"));
    }

    @Test
    public void replaceKeepsHistoryAndReadsText() throws Exception {
        upload("/general.do?method=attachUpload&indexTable=t11test&indexId=t11b", "old text".getBytes());
        String id = db.queryForString("select attachid from mt_com_attach where indexid='t11b'");
        // attachReplace takes the table in "file" and the attachment id in "uuid", and the new
        // bytes as the uploaded part.
        upload("/attachreplace.do?method=attachReplace&file=t11test&uuid=" + id, "new text".getBytes());

        assertEquals("new text", call("/general.do?method=attachDownload&attachId=" + id));
        // After the replacement, attachtxt is expected to hold the new text, trimmed before
        // comparing, while the attachid and indexid stay the same.
        assertEquals("new text", db.queryForString("select attachtxt from mt_com_attach where attachid=?", id).trim());
        assertEquals("t11b", db.queryForString("select indexid from mt_com_attach where attachid=?", id));
        // The history row points back to the replaced attachment through fileid; its own attachid
        // is the file name on disk.
        String hist = db.queryForString("select attachid from mt_com_attach_hist where fileid=?", id);
        // The old file's path is attachfilepath followed directly by the history attachid, and it
        // must still hold the old bytes.
        assertEquals("old text", new String(java.nio.file.Files.readAllBytes(
                new File(db.queryForString("select attachfilepath from mt_com_attach_hist where fileid=?", id) + hist).toPath())));
    }

    @Test
    public void gridRowsExportedToExcel() throws Exception {
        // the rows of the grid the user loaded last under that table id
        mvc.perform(get("/general.do?method=getGridJsonData&autoid=6005&tableId=t11grid&start=0&limit=10").session(admin)
                .param("qryWhere", "sname='SYSTEM.SYSID'"));
        // One column, sname, is exported with its display header, a width of 100 and a title.
        byte[] xls = mvc.perform(post("/general.do?method=expExcel").session(admin).param("g_TableId", "t11grid")
                .param("g_ColName", "sname").param("g_DisplayColName", "名称").param("g_Width", "100").param("titleName", "t"))
                .andReturn().getResponse().getContentAsByteArray();
        // jxl getCell takes the column first, so this reads column 0 of the fourth row, where the
        // test expects the first data value.
        assertEquals("SYSTEM.SYSID", Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0).getCell(0, 3).getContents());
    }

    @Test
    public void voucherExportedAndImportedAsProjectPaper() throws Exception {
        // A voucher with one debit entry of 100, and a WBS node of status '1' that the import is
        // expected to set to '0'.
        db.execute("insert into vw_c_voucher(uuid,fsrc,unitid,datayear,typeid,voucherid) values('t11v','s','t11u','2026','记','8')");
        db.execute("insert into vw_c_vcassentry(voucherid,unitid,datayear,serail,summary,debitoccurvalue,creditoccurvalue,ventry,vtype)"
                + " values('t11v','t11u','2026','1','付款',100,0,'1','1')");
        db.execute("insert into mt_sj_prj_wbs(prj_id,wbs_id,parentid,wbs_status) values('t11p','t11w','0','1')");
        // The finally block deletes children before their parents, so the subqueries still find
        // the paper ids they need.
        try {
            // The same query suffix serves both the export and the import, so both read the
            // voucher inserted above.
            String voucher = "&voucherId=t11v&unitId=t11u&dataYear=2026&dowFileName=t11paper";
            byte[] xls = mvc.perform(get("/general.do?method=expVoucher" + voucher).session(admin)).andReturn().getResponse().getContentAsByteArray();
            // Column 1 of the fourth row is expected to hold the entry's summary text.
            assertEquals("付款", Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0).getCell(1, 3).getContents());

            call("/general.do?method=importProject" + voucher + "&prjId=t11p&wbsId=t11w&folderId=f&auditeeId=a");
            String papId = db.queryForString("select pap_id from mt_sj_prj_paper where prj_id='t11p'");
            String attachId = db.queryForString("select attachid from mt_com_attach_prj_paper where indexid=?", papId);
            // The stored path is "prjPaper/" followed by the attachment's own id.
            assertEquals("prjPaper/" + attachId, db.queryForString("select attachfilepath from mt_com_attach_prj_paper where attachid=?", attachId));
            // length(filedata) comes back non-null only when a data row with content exists for
            // the attachment.
            assertTrue(db.queryForString("select length(filedata) from mt_com_attach_prj_paper_data where attachid=?", attachId) != null);
            assertEquals("0", db.queryForString("select wbs_status from mt_sj_prj_wbs where prj_id='t11p'"));
        } finally {
            // Runs before mt_sj_prj_paper is cleared, because the nested subqueries reach the data
            // rows only through that table's pap_id.
            db.execute("delete from mt_com_attach_prj_paper_data where attachid in (select attachid from mt_com_attach_prj_paper"
                    + " where indexid in (select pap_id from mt_sj_prj_paper where prj_id='t11p'))");
            db.execute("delete from mt_com_attach_prj_paper where indexid in (select pap_id from mt_sj_prj_paper where prj_id='t11p')");
            db.execute("delete from mt_sj_prj_paper where prj_id='t11p'");
            db.execute("delete from mt_sj_prj_wbs where prj_id='t11p'");
            db.execute("delete from vw_c_vcassentry where voucherid='t11v'");
            db.execute("delete from vw_c_voucher where uuid='t11v'");
        }
    }

    @Test
    public void importedPaperFollowsTheHighestIndexAndMarksTheNodeAndItsParents() throws Exception {
        // The project id contains a quote, written doubled in SQL. The existing indexes are '9'
        // and '19', and the new paper is expected at 20, one past the numeric maximum; a text
        // comparison would have ranked '9' highest.
        db.execute("insert into mt_sj_prj_paper(prj_id,pap_id,pap_index,wbs_id) values('t11''q','t11q9','9','t11x'),('t11''q','t11q19','19','t11x')");
        // Node t11x has parent t11y, whose own parent is '0'; both start with status '1'.
        db.execute("insert into mt_sj_prj_wbs(prj_id,wbs_id,parentid,wbs_status) values('t11''q','t11x','t11y','1'),('t11''q','t11y','0','1')");
        try {
            // The voucher t11none does not exist, yet a paper named t11paper is still expected.
            // The project id is sent raw, with its quote, through param.
            mvc.perform(get("/general.do?method=importProject&voucherId=t11none&unitId=u&dataYear=2026&dowFileName=t11paper&wbsId=t11x"
                    + "&folderId=f&auditeeId=a").param("prjId", "t11'q").session(admin));
            assertEquals("20", db.queryForString("select max(pap_index) from mt_sj_prj_paper where prj_id='t11''q' and pap_name='t11paper'"));
            // A maximum of '0' over both rows means the node and its parent were both set to '0'.
            assertEquals("0", db.queryForString("select max(wbs_status) from mt_sj_prj_wbs where prj_id='t11''q'"));
        } finally {
            db.execute("delete from mt_com_attach_prj_paper_data where attachid in (select attachid from mt_com_attach_prj_paper"
                    + " where indexid in (select pap_id from mt_sj_prj_paper where prj_id='t11''q'))");
            db.execute("delete from mt_com_attach_prj_paper where indexid in (select pap_id from mt_sj_prj_paper where prj_id='t11''q')");
            db.execute("delete from mt_sj_prj_paper where prj_id='t11''q'");
            db.execute("delete from mt_sj_prj_wbs where prj_id='t11''q'");
        }
    }

    @Test
    public void ocxDataStored() throws Exception {
        // sendOcxData answers "1" once the head and data are stored under the uuid.
        assertEquals("1", call("/general.do?method=sendOcxData&uuid=t11ocx&sHead=head&sData=body"));
        // databody is converted to utf8mb4 text so that it can be compared as a string.
        assertEquals("body", db.queryForString("select convert(databody using utf8mb4) from MT_SYS_OCX_TEMP where uuid='t11ocx'"));
        db.execute("delete from MT_SYS_OCX_TEMP where uuid='t11ocx'");
    }

    @Test
    public void wordFilledFromPrintTemplateAndZipped() throws Exception {
        // A Word document built in memory, holding a single placeholder ${svalue} for the export
        // to fill.
        XWPFDocument template = new XWPFDocument();
        template.createParagraph().createRun().setText("值:${svalue}");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        template.write(docx);
        // Stored as the attachment of papData/t11paper; the k_paper row t11paper, with type t11doc
        // and organisation 555555, matches the word and unitId parameters of expWord.
        upload("/general.do?method=attachUpload&policy=simple&indexTable=papData&indexId=t11paper", docx.toByteArray());
        db.execute("insert into k_paper(papid,papname,typeid,organid_) values('t11paper','t','t11doc','555555')");
        // Each config row's svalue is expected to fill the placeholder in one generated document.
        db.execute("insert into s_config(sname,svalue) values('t11.word','Hello11'),('t11.word2','Hello12')");

        // several records at once: one document each
        String link = call("/general.do?method=expWord&unitId=555555&word=t11doc&uuid=t11.word,t11.word2&tables=s_config`map`sname");
        // The returned link starts with a slash, which substring(1) drops so that the file is
        // found under the war directory.
        ZipInputStream zip = new ZipInputStream(new FileInputStream(Path.getWarPath() + link.substring(1)));
        String texts = "";
        // IOUtils.toByteArray reads only up to the end of the current zip entry, so each loop pass
        // parses one document.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            assertTrue(entry.getName().endsWith(".docx"));
            texts += new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(IOUtils.toByteArray(zip)))).getText();
        }
        // The check does not depend on entry order, and it passes the combined text as the message
        // so that a failure shows what was filled.
        assertTrue(texts, texts.contains("值:Hello11") && texts.contains("值:Hello12"));
    }
}
