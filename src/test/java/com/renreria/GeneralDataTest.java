/*
 * Exercises the data jobs of /general.do through MockMvc as the logged-in admin. rows() writes
 * k_dic rows and s_autohintselect statements with IDs 911xx, and cleanUp deletes them before and
 * after the class. Each test calls a job through call(), parses the JSON reply and checks paging,
 * counts, sorting, tree leaves, checked states, values with quotes and the substituted user and
 * unit constants. In the statements, $1 takes the node or parent value, $2 the refer parameter and
 * $3 refer1, as the expected replies show.
 */
package com.renreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.renreria.framework.data.DataUtil;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The data jobs of /general.do on hint-select rows: grid, combo, tree, tree grid, auto data. */
public class GeneralDataTest extends AppTestBase {
    /** k_dic rows of ctype i10test: a (children a1, a2) and b; a1 is "on" */
    private static final String[][] DIC = {{"a", "A", "root", ""}, {"a1", "A1", "a", "on"}, {"a2", "A2", "a", ""}, {"b", "B", "root", ""}};
    /** k_dic rows of ctype i10'q (values with quotes: o'k with child o1, and p) and i10q (texts with a quote and a backslash) */
    private static final String[][] QUOTED = {{"i10'q", "o'k", "O'K", "root", "on"}, {"i10'q", "o1", "O1", "o'k", "on"}, {"i10'q", "p", "P", "root", ""},
            {"i10q", "r", "say \"hi\"", "root", ""}, {"i10q", "r1", "C:\\temp", "r", ""}};
    /**
     * Session shared by every test, made once in rows().
     */
    protected static MockHttpSession admin;
    /** the innercode of admin's unit as it stands at admin's login */
    private static String unitInnerCode;

    @BeforeClass
    public static void rows() throws Exception {
        // cleanUp runs first so that rows left by an interrupted run do not break the inserts or
        // the counts.
        cleanUp();
        for (String[] d : DIC) {
            // Each DIC row fills value, name, property and userdata in that order. property holds
            // the parent value, or "root" for top rows, and userdata is what the check statements
            // compare.
            sql("insert into k_dic(ctype,value,name,property,userdata) values('i10test',?,?,?,?)", (Object[]) d);
        }
        // 91101 has only an init statement; $2 takes refer as the ctype, and the three constants
        // are expected to be replaced with values for the current user and unit.
        hint(91101, "select value, name, '$CURUSER' cu, '$CURUNITID' uid from k_dic where ctype='$2'", "", "");
        // Tree statement: the init part picks the top rows, the second part the children of the
        // node in $1, and the check part is expected to mark a row checked when its userdata
        // equals $2.
        hint(91102, "select value, name, property from k_dic where ctype='i10test' and property='root'",
                "select value, name, property from k_dic where ctype='i10test' and property='$1'",
                "select 1 from k_dic where ctype='i10test' and value='$1' and userdata='$2'");
        for (String[] d : QUOTED) {
            sql("insert into k_dic(ctype,value,name,property,userdata) values(?,?,?,?,?)", (Object[]) d);
        }
        // 91121 repeats 91102 over the ctype in $2, checks userdata against "on" directly and adds
        // the unit inner code as column IC.
        hint(91121, "select value, name, property, '$CURUNITINNERCODE' ic from k_dic where ctype='$2' and property='root'",
                "select value, name, property from k_dic where ctype='$2' and property='$1'",
                "select 1 from k_dic where ctype='$2' and value='$1' and userdata='on'");
        // waitFor retries every 100 ms for up to 5 s and gives null if no row appears.
        unitInnerCode = waitFor("select o.innercode from k_organ o join k_user u on u.departid=o.departid where u.loginid='admin'");
        admin = login("admin", "admin");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        // The doubled quote in 'i10''q' is SQL for the ctype i10'q.
        sql("delete from k_dic where ctype in ('i10test', 'i10''q', 'i10q')");
        sql("delete from s_autohintselect where uuid like 'i10-%'");
    }

    /** runs one statement of this test's rows */
    static void hint(int id, String init, String sql, String check) throws Exception {
        // The uuid is "i10-" plus the ID, which is the pattern cleanUp deletes by.
        sql("insert into s_autohintselect(uuid,id,strinitsql,strsql,strchecksql) values(?,?,?,?,?)", "i10-" + id, id, init, sql, check);
    }

    static String call(MockHttpSession session, String query) throws Exception {
        // The query is appended raw after method=, so callers pass the job name followed by its
        // own &-separated parameters.
        return mvc.perform(get("/general.do?method=" + query).session(session)).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void gridGivesOnePageWithCountAndSqlOfTheRowWithReferAndUser() throws Exception {
        // start is left open for each call; with limit 3 over four rows, start 0 gives three rows
        // and start 3 the last one.
        String page = "getGridJsonData&autoid=91101&refer=i10test&tableId=t&sort=VALUE&dir=desc&limit=3&start=";
        JSONObject first = JSONObject.fromObject(call(admin, page + "0"));
        assertEquals(4, first.getInt("totalCount"));
        JSONArray rows = first.getJSONArray("results");
        // Sorted by VALUE descending, the four values run b, a2, a1, a.
        assertEquals("b,a2,a1", rows.getJSONObject(0).get("VALUE") + "," + rows.getJSONObject(1).get("VALUE") + "," + rows.getJSONObject(2).get("VALUE"));
        // For admin, $CURUSER is expected to become "1" and $CURUNITID "555555".
        assertEquals("1 555555", rows.getJSONObject(0).get("CU") + " " + rows.getJSONObject(0).get("UID"));
        // The reply also carries the SQL that was run, with $2 already replaced by refer.
        assertTrue(first.getJSONArray("gridSql").getJSONObject(0).getString("originSql").contains("ctype='i10test'"));
        JSONArray next = JSONObject.fromObject(call(admin, page + "3")).getJSONArray("results");
        assertEquals(1, next.size());
        assertEquals("a", next.getJSONObject(0).get("VALUE"));
        // qryWhere adds a condition on the rows, dropping B and leaving a count of 3.
        JSONObject where = JSONObject.fromObject(call(admin, page + "0&qryWhere=name<>'B'"));
        assertEquals(3, where.getInt("totalCount"));
    }

    @Test
    public void gridWhoseSqlFailsLogsTheCause() throws Exception {
        // Names a column that k_dic lacks, so the grid query fails.
        hint(91109, "select nocolumn from k_dic where ctype='i10test'", "", "");
        final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        // Collects every event logged through the DataUtil logger during the call.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(DataUtil.class).addAppender(appender);
        try {
            call(admin, "getGridJsonData&autoid=91109&tableId=t&start=0&limit=3");
        } finally {
            Logger.getLogger(DataUtil.class).removeAppender(appender);
        }
        // Exactly one event is expected, and the first line of its stack trace must name the
        // missing column.
        assertEquals(1, events.size());
        assertTrue(events.get(0).getThrowableStrRep()[0].contains("nocolumn"));
    }

    @Test
    public void comboPagesMarksLeavesAndCheckedAndGivesGridHead() throws Exception {
        // The expected data holds only b, the fourth of the four rows.
        JSONObject all = JSONObject.fromObject(call(admin, "combox&autoid=91101&refer=i10test&start=1&limit=3"));
        assertEquals(4, all.getInt("totalProperty"));
        // Each combo item repeats its value as its id.
        assertEquals("[{\"value\":\"b\",\"text\":\"B\",\"id\":\"b\"}]", all.getString("data"));
        // In the multilevel tree a has children, so its leaf is false, while b is a leaf; pk1=b is
        // expected to mark b checked.
        JSONArray tree = JSONArray.fromObject(call(admin, "combox&autoid=91102&multilevel=true&multiselect=true&node=root&pk1=b"));
        assertEquals("a false false|b true true", tree.getJSONObject(0).get("id") + " " + tree.getJSONObject(0).get("leaf") + " "
                + tree.getJSONObject(0).get("checked") + "|" + tree.getJSONObject(1).get("id") + " " + tree.getJSONObject(1).get("leaf") + " " + tree.getJSONObject(1).get("checked"));
        // The grid head lists the fields in the order of the select columns, so the third is
        // property.
        JSONObject head = JSONArray.fromObject(call(admin, "combox&autoid=91102&grid=true&head=1")).getJSONObject(0);
        assertEquals("property", head.getJSONArray("fields").getJSONObject(2).get("name"));
        // An autoid with no statement row gives a text reply starting with "ERROR|" instead of
        // JSON.
        assertTrue(call(admin, "combox&autoid=91199").startsWith("ERROR|"));
    }

    @Test
    public void treeGivesLevelsLeavesCheckedStatesAndWholeTree() throws Exception {
        // node=root runs the init statement: a has the children a1 and a2, and b has none.
        JSONArray root = JSONArray.fromObject(call(admin, "getTreeJsonData&autoid=91102&node=root"));
        assertEquals("a false|b true", root.getJSONObject(0).get("id") + " " + root.getJSONObject(0).get("leaf") + "|"
                + root.getJSONObject(1).get("id") + " " + root.getJSONObject(1).get("leaf"));
        // With refer=on the check statement marks a1, whose userdata is on, and not a2.
        // attr=PROPERTY copies that column into each node under the key "property".
        JSONArray level = JSONArray.fromObject(call(admin, "getTreeJsonData&autoid=91102&node=a&checked=true&refer=on&attr=PROPERTY"));
        assertEquals("a1 true a|a2 false", level.getJSONObject(0).get("id") + " " + level.getJSONObject(0).get("checked") + " "
                + level.getJSONObject(0).get("property") + "|" + level.getJSONObject(1).get("id") + " " + level.getJSONObject(1).get("checked"));
        // loadAll=true nests each node's children, so a carries both of its children.
        JSONArray whole = JSONArray.fromObject(call(admin, "getTreeJsonData&autoid=91102&node=root&loadAll=true"));
        assertEquals(2, whole.getJSONObject(0).getJSONArray("children").size());
    }

    @Test
    public void treeGridLevelAndAutoData() throws Exception {
        // anode=a asks for the level under a: two rows, each with _id, _parent and _is_leaf.
        JSONObject level = JSONObject.fromObject(call(admin, "getTreeGridJsonData&autoid=91102&anode=a"));
        assertEquals(2, level.getInt("totalCount"));
        JSONObject a1 = level.getJSONArray("results").getJSONObject(0);
        assertEquals("a1 a true", a1.get("_id") + " " + a1.get("_parent") + " " + a1.get("_is_leaf"));
        // Auto data gives all four rows of the init statement with the constants replaced.
        JSONArray auto = JSONArray.fromObject(call(admin, "getAutoJsonData&autoid=91101&refer=i10test"));
        assertEquals(4, auto.size());
        assertEquals("1", auto.getJSONObject(0).get("CU"));
    }

    @Test
    public void valuesWithQuotesFindTheirRowsInGridTreeGridTreeAndCombo() throws Exception {
        // refer carries a quote, and the i10'q rows hold quotes in their values and names too.
        String refer = "&refer=i10'q";
        JSONObject grid = JSONObject.fromObject(call(admin, "getGridJsonData&autoid=91121&tableId=t&start=0&limit=9" + refer));
        // Only the two root rows, o'k and p, count, since the init statement keeps
        // property='root'.
        assertEquals(2, grid.getInt("totalCount"));
        // The quote inside qryWhere is doubled as SQL needs, and only O'K passes.
        grid = JSONObject.fromObject(call(admin, "getGridJsonData&autoid=91121&tableId=t&start=0&limit=9&qryWhere=value='o''k'" + refer));
        assertEquals("1 O'K", grid.getInt("totalCount") + " " + grid.getJSONArray("results").getJSONObject(0).get("NAME"));
        // o'k reaches $1 with its quote intact, and its one child o1 comes back.
        JSONObject level = JSONObject.fromObject(call(admin, "getTreeGridJsonData&autoid=91121&anode=o'k" + refer));
        assertEquals("1 o1", level.getInt("totalCount") + " " + level.getJSONArray("results").getJSONObject(0).get("_id"));
        JSONArray root = JSONArray.fromObject(call(admin, "getTreeJsonData&autoid=91121&node=root" + refer));
        assertEquals("o'k false|p true", root.getJSONObject(0).get("id") + " " + root.getJSONObject(0).get("leaf") + "|"
                + root.getJSONObject(1).get("id") + " " + root.getJSONObject(1).get("leaf"));
        // o1 has userdata "on", which the check statement of 91121 tests, so o1 comes back
        // checked.
        JSONArray children = JSONArray.fromObject(call(admin, "getTreeJsonData&autoid=91121&node=o'k&checked=true" + refer));
        assertEquals("o1 true", children.getJSONObject(0).get("id") + " " + children.getJSONObject(0).get("checked"));
        // pk1 selects the parent for a combo level, here the children of o'k.
        JSONObject combo = JSONObject.fromObject(call(admin, "combox&autoid=91121&pk1=o'k" + refer));
        assertEquals("[{\"value\":\"o1\",\"text\":\"O1\",\"id\":\"o1\"}]", combo.getString("data"));
    }

    @Test
    public void referInsideALongerQuotedTextSelectsItsRows() throws Exception {
        // $2 sits inside a longer quoted text, '$2%', so the quote in refer must not end that text
        // early; refer1 fills $3.
        hint(91131, "select value, name from k_dic where name like '$2%' and ctype='$3'", "", "");
        // Expected: among the i10'q rows, only O'K has a name starting with O'.
        JSONObject combo = JSONObject.fromObject(call(admin, "combox&autoid=91131&refer=O'&refer1=i10'q"));
        assertEquals("[{\"value\":\"o'k\",\"text\":\"O'K\",\"id\":\"o'k\"}]", combo.getString("data"));
    }

    @Test
    public void treeGridRootPageCountsAllRoots() throws Exception {
        // Paging the root level: two roots in total, one row per page, sorted descending, so b
        // comes first.
        JSONObject page = JSONObject.fromObject(call(admin, "getTreeGridJsonData&autoid=91102&start=0&limit=1&sort=value&dir=desc"));
        assertEquals("2 1 b", page.getInt("totalCount") + " " + page.getJSONArray("results").size() + " " + page.getJSONArray("results").getJSONObject(0).get("_id"));
    }

    @Test
    public void wholeTreesKeepQuotesBackslashesAndUnitConstants() throws Exception {
        // A double quote and a backslash must come back unchanged, in the top node and in its
        // nested child.
        JSONArray combo = JSONArray.fromObject(call(admin, "combox&autoid=91121&refer=i10q&node=root&loadAll=true&multilevel=true"));
        assertEquals("say \"hi\" C:\\temp", combo.getJSONObject(0).get("text") + " " + combo.getJSONObject(0).getJSONArray("children").getJSONObject(0).get("text"));
        JSONArray tree = JSONArray.fromObject(call(admin, "getTreeJsonData&autoid=91121&refer=i10q&node=root&loadAll=true&attr=IC"));
        // IC is expected to hold the inner code read in rows() for admin's unit.
        assertEquals("say \"hi\" " + unitInnerCode + " C:\\temp", tree.getJSONObject(0).get("text") + " " + tree.getJSONObject(0).get("IC") + " "
                + tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).get("text"));
    }

    /** no data class: counts its instances */
    public static class Counted {
        /**
         * Static, so it counts constructions across every test in this JVM.
         */
        static int made;

        public Counted() {
            made++;
        }
    }

    @Test
    public void dottedAutoidCreatesOnlyDataClasses() throws Exception {
        // Each job gets the dotted name of Counted, which is no data class; made staying 0 shows
        // that none of the four jobs built an instance.
        String autoid = "&autoid=" + Counted.class.getName();
        call(admin, "getTreeJsonData&node=root" + autoid);
        call(admin, "getGridJsonData&tableId=t" + autoid);
        call(admin, "getAutoJsonData" + autoid);
        call(admin, "combox" + autoid);
        assertEquals(0, Counted.made);
    }
}
