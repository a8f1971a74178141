/*
 * Drives the other /general.do jobs with a shared admin session: numbering, validation by hint
 * row, per-user grid layout, global locks, cache reads and client logging. The setup first runs
 * the same cleanUp as the teardown to clear leftovers, then adds a numbering rule, a hint row and
 * a second user, i10user. The concurrency tests fire eight identical calls through atOnce and
 * count the distinct answers.
 */
package com.renreria;

import static com.renreria.GeneralDataTest.call;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The other jobs of /general.do: numbers, validation, grid layout, locks, cache and the client's log. */
public class GeneralServiceTest extends AppTestBase {
    private static MockHttpSession admin;

    @BeforeClass
    public static void rows() throws Exception {
        // cleanUp runs first so rows left behind by an aborted run cannot clash with the inserts
        // below.
        cleanUp();
        // With showlen 3 and initnum 0, the first number for an owner comes out as 001.
        sql("insert into k_autocode(uuid,atype,typename,curnum,showlen,initnum,format) values('i10-rule','i10rule','i10规则',0,3,0,'NO${EXT1}-${1F}')");
        // Hint 91103 binds the validated value to $1 and the uuid to $3; cleanUp removes it by
        // uuid i10-91103.
        GeneralDataTest.hint(91103, "select concat('exists:', loginid) from k_user where loginid='$1' and id<>'$3'", "", "");
        // The second user, i10user, shows that grid layouts and locks are kept apart per user.
        sql("insert into k_user(loginid,name,password,state,departid,departmentid) values('i10user','i10',md5('pw'),'0','555555','1')");
        admin = login("admin", "admin");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        sql("delete from k_autocode where atype='i10rule'");
        // k_autocode_child holds one counter row per owner (organid_), which the concurrency test
        // counts.
        sql("delete from k_autocode_child where atype='i10rule'");
        sql("delete from s_autohintselect where uuid='i10-91103'");
        sql("delete from k_user where loginid='i10user'");
        sql("delete from mt_sys_grid_config where table_id='i10grid'");
        sql("delete from mt_log_user_opt where foreignid='i10log'");
    }

    @Test
    public void autoPlusCodeCountsEachOwnerApart() throws Exception {
        // Each owner has its own counter: o1 goes from 001 to 002, while o2 starts again at 001.
        assertEquals("[{\"result\":\"001\"}]", call(admin, "AutoPlusCode&codeType=i10rule&codeOwner=o1"));
        assertEquals("[{\"result\":\"002\"}]", call(admin, "AutoPlusCode&codeType=i10rule&codeOwner=o1"));
        assertEquals("[{\"result\":\"001\"}]", call(admin, "AutoPlusCode&codeType=i10rule&codeOwner=o2"));
    }

    @Test
    public void autoCodeCalledAtOnceGivesDifferentCodes() throws Exception {
        assertEquals(8, atOnce("AutoCode&autoId=i10rule&refer=C").size());
    }

    @Test
    public void autoPlusCodeCalledAtOnceGivesDifferentNumbersOnOneCounterRow() throws Exception {
        // Eight distinct numbers, and also a single child row for o3, so calls racing on a new
        // owner share one counter row.
        assertEquals(8, atOnce("AutoPlusCode&codeType=i10rule&codeOwner=o3").size());
        assertEquals("1", waitFor("select count(*) from k_autocode_child where atype='i10rule' and organid_='o3'"));
    }

    /** the answers of eight calls of a job made at once */
    private static Set<String> atOnce(String job) throws Exception {
        // Eight threads let all eight calls run at once; get() waits for each answer and throws if
        // a call failed. The set drops repeats, so a size of 8 means every answer differed.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> answers = new ArrayList<Future<String>>();
        for (int i = 0; i < 8; i++) {
            answers.add(pool.submit(() -> call(admin, job)));
        }
        Set<String> distinct = new HashSet<String>();
        for (Future<String> answer : answers) {
            distinct.add(answer.get());
        }
        pool.shutdown();
        return distinct;
    }

    @Test
    public void validationByHintRowBindsValueAndUuid() throws Exception {
        // With uuid 0 the row for admin is found; with uuid 1 the id<>'$3' clause leaves it out
        // and the answer is empty.
        assertEquals("exists:admin", call(admin, "validate&validateId=91103&value=admin&uuid=0"));
        assertEquals("", call(admin, "validate&validateId=91103&value=admin&uuid=1"));
        // A value carrying quotes is taken as plain text, matches no login id and gives an empty
        // answer.
        assertEquals("", call(admin, "validate&validateId=91103&value=x' or '1'='1&uuid=0"));
    }

    @Test
    public void gridLayoutIsSavedReadClearedPerUser() throws Exception {
        call(admin, "saveGridConfig&tableId=i10grid&colSort=NAME&colWidth=10,20&colHide=b");
        JSONObject config = JSONArray.fromObject(call(admin, "getGridConfig&tableId=i10grid")).getJSONObject(0);
        assertEquals("NAME 10,20 b", config.get("colSort") + " " + config.get("colWidth") + " " + config.get("colHide"));
        // Layouts are kept per user, so i10user sees none of admin's layout.
        assertEquals("", call(login("i10user", "pw"), "getGridConfig&tableId=i10grid"));
        // Clearing with colWidth=1 empties only the widths; the sort and hidden columns stay.
        assertEquals("ok", call(admin, "clearGridConfig&tableId=i10grid&colWidth=1"));
        config = JSONArray.fromObject(call(admin, "getGridConfig&tableId=i10grid")).getJSONObject(0);
        assertEquals("NAME  b", config.get("colSort") + " " + config.get("colWidth") + " " + config.get("colHide"));
        // gridSavePoint stores finishSql in the session under the tableId taken from the gridSql
        // JSON.
        mvc.perform(get("/general.do?method=gridSavePoint").session(admin).param("gridSql", "{\"tableId\":\"i10grid\",\"finishSql\":\"select 1\"}"));
        assertEquals("select 1", admin.getAttribute("i10grid"));
    }

    @Test
    public void lockIsReleasedOnlyByItsOwner() throws Exception {
        MockHttpSession other = login("i10user", "pw");
        // Only the session that added a lock can remove it: the other user sees the lock, but
        // adding it again or removing it both answer N.
        assertEquals("Y", call(admin, "addSysGlobalLocked&key=i10lock"));
        assertEquals("Y", call(other, "isSysGlobalLocked&key=i10lock"));
        assertEquals("N", call(other, "addSysGlobalLocked&key=i10lock"));
        assertEquals("N", call(other, "removeSysGlobalLocked&key=i10lock"));
        assertEquals("Y", call(admin, "isSysGlobalLocked&key=i10lock"));
        assertEquals("Y", call(admin, "removeSysGlobalLocked&key=i10lock"));
        assertEquals("N", call(admin, "isSysGlobalLocked&key=i10lock"));
    }

    @Test
    public void preloadedTableCacheIsReadAndRemoved() throws Exception {
        // /sys/config is filled in advance, so this key is there without being added first.
        assertEquals("szkitil", call(admin, "getCacheValue&nodeType=/sys/config&key=SYSTEM.SYSID"));
        assertEquals("Y", call(admin, "removeCache&nodeType=/sys/config&key=SYSTEM.SYSID"));
        assertEquals("", call(admin, "getCacheValue&nodeType=/sys/config&key=SYSTEM.SYSID"));
    }

    @Test
    public void clientLogIsWrittenToTheOperationLog() throws Exception {
        // With type=database, optText lands in logcontent of mt_log_user_opt under the given
        // foreignid.
        call(admin, "clientLog&type=database&foreignid=i10log&optFunc=page&optText=opened");
        assertEquals("opened", waitFor("select logcontent from mt_log_user_opt where foreignid='i10log'"));
    }
}
