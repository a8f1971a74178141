/*
 * Runs against a real database connection opened before each test. Every row the tests add to
 * s_config has a name starting with "i12.", so cleanup deletes them all with one LIKE pattern. The
 * tests cover loading a jxl-written sheet into a table with ExcelUtil, and building record-set XML
 * from result sets and maps, read back by XPath. They also build workflow XML with XMLStr and
 * parse its reply, compute group sub-totals with DataSumUtils and tokenize and evaluate
 * expressions with ExpressService. Last, XMLUtils.showXml writes a gzipped Base64 attachment from
 * XML to disk.
 */
package com.renreria.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.util.common.Path;
import com.renreria.util.encrypt.Base64Util;
import com.renreria.util.excel.ExcelUtil;
import com.renreria.util.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A sheet loaded into a table; record-set and workflow XML, sub-totals and expressions; attachment content out of XML. */
public class XmlExcelJobsTest extends AppTestBase {
    private Connection conn;

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
    }

    @After
    public void close() throws Exception {
        // The pattern covers both name families the tests insert, i12.xls.* and i12.xml.*.
        new DbUtil(conn).execute("delete from s_config where sname like 'i12.%'");
        DbUtil.close(conn);
    }

    @Test
    public void sheetIsLoadedIntoTableFromTheImportDirectory() throws Exception {
        // the import directory sits beside the web root
        File dir = new File(Path.getWarPath() + "../tempExlImp/");
        dir.mkdirs();
        // ExcelUtil is later given only the bare file name, so it finds the workbook in this
        // directory.
        WritableWorkbook book = Workbook.createWorkbook(new File(dir, "i12.xls"));
        WritableSheet sheet = book.createSheet("s", 0);
        // The third heading cell is over twenty characters long, which the second import relies
        // on. Column 1 holds "-" in every row.
        String[][] cells = {{"名称", "-", "值（可填一段比二十个字符还要长得多的说明文字）"}, {"i12.xls.1", "-", "v1"}, {"i12.xls.2", "-", "v2"}};
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < 3; c++) {
                sheet.addCell(new Label(c, r, cells[r][c]));
            }
        }
        book.write();
        // The workbook is written and closed before ExcelUtil opens the same file.
        book.close();

        ExcelUtil excel = new ExcelUtil();
        excel.setStrFileName("i12.xls");
        excel.init();
        // a field's place in the list is its column: the empty name skips column 1; row 0 is the heading
        excel.writeExcelToDatabase(conn, "s_config", "sname,,svalue", 0, 1);
        excel.destroy();
        assertEquals("v2", new DbUtil(conn).queryForString("select svalue from s_config where sname=?", "i12.xls.2"));
        // A count of 2 shows that only the two data rows became records and the heading did not.
        assertEquals("2", new DbUtil(conn).queryForString("select count(*) from s_config where sname like 'i12.xls.%'"));

        // a row that the table refuses (the heading is too long for property) fails the whole import
        excel.init();
        try {
            // Starting at row 0 takes in the heading, whose long third cell goes into property.
            excel.writeExcelToDatabase(conn, "s_config", "sname,,property", 0, 0);
            fail();
        } catch (Exception expected) {
        }
        excel.destroy();
        // Had rows 1 and 2 of the failed run been kept, the count would be 4 rather than 2.
        assertEquals("2", new DbUtil(conn).queryForString("select count(*) from s_config where sname like 'i12.xls.%'"));

        excel.setStrFileName("i12-none.xls");
        try {
            // A file missing from the import directory makes init throw, and the message is
            // checked for the text shown.
            excel.init();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("不存在"));
        }
    }

    @Test
    public void rowsBecomeRecordSetXmlAndAreReadBack() throws Exception {
        // The bound value holds quotes, an ampersand and angle brackets. Reading it back unchanged
        // shows that the attribute was escaped.
        new DbUtil(conn).execute("insert into s_config(sname,svalue) values('i12.xml.1',?),('i12.xml.2','d')", new Object[] {"a'b&<c>\""});
        // Ordering by sname fixes the list order to i12.xml.1, then i12.xml.2.
        ResultSet rs = conn.prepareStatement("select sname,svalue from s_config where sname like 'i12.xml.%' order by sname").executeQuery();
        String xml = XMLUtils.createXmlString(rs);
        assertEquals(Arrays.asList("a'b&<c>\"", "d"), XMLUtils.getAllNoteTextFromXpath(xml, "//z:row/@svalue"));
        // only a column that allows nulls is marked nullable
        xml = XMLUtils.createXmlString(conn.prepareStatement("select autoid,sname from s_config where 1=2").executeQuery());
        assertEquals(Arrays.asList("sname"), XMLUtils.getAllNoteTextFromXpath(xml, "//s:AttributeType[@rs:nullable='true']/@name"));

        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("NAME", "x<y");
        row.put("EMPTY", "");
        List<Map<String, Object>> rows = Arrays.asList(row);
        // The fields are named in lower case, yet the schema and row attributes come out as NAME
        // and EMPTY, matching the map keys.
        xml = XMLUtils.createXmlString(rows, DataTypeUtils.getDataFields("name,empty", "varchar,integer"));
        assertEquals("x<y", XMLUtils.getNoteTextFromXpath(xml, "//z:row/@NAME"));
        // The type "integer" is written to the schema as dt:type "int".
        assertEquals("int", XMLUtils.getNoteTextFromXpath(xml, "//s:AttributeType[@name='EMPTY']/s:datatype/@dt:type"));
        // an empty value is left out of the row
        assertEquals(0, XMLUtils.getAllNoteTextFromXpath(xml, "//z:row/@EMPTY").size());
    }

    @Test
    public void workflowXmlIsBuiltAndItsReplyRead() {
        Map<String, String> nodes = new LinkedHashMap<String, String>();
        nodes.put("userid", "admin");
        Map<String, String> attach = new LinkedHashMap<String, String>();
        attach.put("attDoc name='2'", "a.doc");
        Map<String, Map<String, String>> arrays = new LinkedHashMap<String, Map<String, String>>();
        arrays.put("PAPERATTACH_1", attach);
        // The inner key is written as a whole opening tag with its attribute, and PAPERATTACH_1
        // becomes PAPERATTACH, without the _1 suffix.
        String xml = new XMLStr().getXmlStr(nodes, arrays, null);
        // built to sit inside a quoted script string, so quotes and line ends stay escaped
        assertEquals("<?xml version=\\\"1.0\\\" encoding=\\\"utf-8\\\"?>\\n<workFlow>\\n<userid>admin</userid>\\n"
                + "<PAPERATTACH>\\n<attDoc name='2'>a.doc</attDoc>\\n</PAPERATTACH>\\n</workFlow>", xml);
        // markup in a value is escaped and reads back as the same text
        nodes.put("title", "a<b> & c");
        // Undoing the \" and \n escapes gives plain XML that the XPath reader can parse.
        xml = new XMLStr().getXmlStr(nodes, null, null).replace("\\\"", "\"").replace("\\n", "\n");
        assertEquals("a<b> & c", XMLUtils.getNoteTextFromXpath(xml, "/workFlow/title"));
        // The reply's element names are upper case, but the map is read as "instanceid" and
        // "errorMsg". The spaces around 77 are trimmed, and the empty element gives "" rather than
        // null.
        Map<String, String> reply = new XMLStr().analysisPaperResult("<R><INSTANCEID> 77 </INSTANCEID><ERRORMSG></ERRORMSG></R>");
        assertEquals("77", reply.get("instanceid"));
        assertEquals("", reply.get("errorMsg"));
    }

    @Test
    public void subTotalsFollowEachGroupAndExpressionsAreWorkedOut() throws Exception {
        List<Map<String, Object>> store = new ArrayList<Map<String, Object>>();
        for (Object[] r : new Object[][] {{"A", "1"}, {"A", "2.5"}, {"B", "x"}, {"B", "4"}}) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("dept", r[0]);
            row.put("amount", r[1]);
            store.add(row);
        }
        // dept groups the rows, amount is summed and label gets the given text on sub-total rows.
        // Two groups of two rows give 4 + 2 = 6 rows: A's sub-total at index 2 (1 + 2.5 = 3.5) and
        // B's at index 5.
        List<Map<String, Object>> result = new DataSumUtils().filter(store, DataTypeUtils.getDataSum("dept,amount,label", "GROUP,SUM,小计"));
        assertEquals(6, result.size());
        assertEquals(3.5, result.get(2).get("amount"));
        assertEquals("小计", result.get(2).get("label"));
        // a value that is no number counts as 0
        assertEquals(4.0, result.get(5).get("amount"));
        // The sub-total row also carries its group's value, here B.
        assertEquals("B", result.get(5).get("dept"));
        // the same instance sums a second time alike, and rows without a group value form their own group
        DataSumUtils sums = new DataSumUtils();
        // This first result is discarded; it is there to show the instance gives the same kind of
        // result on its next call.
        sums.filter(store, DataTypeUtils.getDataSum("dept,amount", "GROUP,SUM"));
        store.get(0).put("dept", null);
        // With row 0's dept null, the groups are [null], [A], [B, B], each followed by its
        // sub-total: 1.0 at index 1, 2.5 at index 3 and 0 + 4 = 4.0 at index 6, making 7 rows.
        result = sums.filter(store, DataTypeUtils.getDataSum("dept,amount", "GROUP,SUM"));
        assertEquals(7, result.size());
        assertEquals(1.0, result.get(1).get("amount"));
        assertEquals(2.5, result.get(3).get("amount"));
        assertEquals(4.0, result.get(6).get("amount"));
        for (String n : new String[] {"-", "2024-01-02", "1-2"}) {
            // A lone minus, a date and a subtraction are rejected even though they are built only
            // of digits and minus signs.
            assertTrue(n, !ExpressService.isNumValue(n));
        }
        for (String n : new String[] {"-1.5", "3", ".5", "-.5", "2."}) {
            // A leading minus is accepted, and so is a decimal point with no digits on one side.
            assertTrue(n, ExpressService.isNumValue(n));
        }

        List<String> exps = ExpressService.chopExpresion("(1+2)*3");
        assertEquals(Arrays.asList("(", "1", "+", "2", ")", "*", "3"), exps);
        // (1 + 2) * 3 = 9, returned as text with two decimals.
        assertEquals("9.00", ExpressService.caculate(exps));
        // The overload taking the connection and true gives "900" for the same tokens.
        assertEquals("900", String.valueOf(ExpressService.caculate(conn, exps, true)));
    }

    @Test
    public void attachmentContentIsWrittenFromXmlInsideItsDirectoryOnly() throws Exception {
        // The content is the UTF-8 text, gzipped and then Base64-encoded, which is the form
        // showXml decodes from the content element.
        String content = Base64Util.encode(new ZipUtil().gzipBytes("正文".getBytes("UTF-8")));
        File dir = new File("target/i12-xml/");
        dir.mkdirs();
        // The name element gives the file name, and the directory path passed ends in "/".
        XMLUtils.showXml("<doc><zhengwenName>a.txt</zhengwenName><zhengwenContent>" + content + "</zhengwenContent></doc>", dir.getPath() + "/");
        assertEquals("正文", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8"));
        try {
            // The attach name pair has "../" in the name, which would place the file outside dir,
            // so showXml must throw IOException.
            XMLUtils.showXml("<doc><attachFileName>../b.txt</attachFileName><attachFileContent>" + content + "</attachFileContent></doc>", dir.getPath() + "/");
            fail();
        } catch (IOException expected) {
        }
    }
}
