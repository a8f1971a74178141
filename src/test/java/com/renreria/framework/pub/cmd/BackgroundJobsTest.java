/*
 * Exercises the background work started at application start: the log thread writes operation,
 * gather and schedule rows and pushes operations to tws_log.operate_log, and the sync thread runs
 * what SyncService queues. It also tests ExecSystemCmd on a shell script and DBManager's pool
 * figures. Every test instance tags its rows with a fresh "i12-" UUID, and removeRows deletes only
 * rows carrying that tag after each test. The log rows are written by another thread, so the
 * assertions read them through waitFor rather than straight after the call.
 */
package com.renreria.framework.pub.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.cmd.sync.SyncService;
import com.renreria.framework.pub.cmd.sync.impl.PlanExeHandler;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DBInfo;
import com.renreria.framework.pub.db.DBManager;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.log.LogGatherTemple;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.LogQtzInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.log.impl.LogQuartz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The LOG and SYNC threads that the start launches, an OS command, and the pool's figures. */
public class BackgroundJobsTest extends AppTestBase {
    /**
     * JUnit creates a new instance for each test, so each test gets its own tag and cannot match
     * another test's rows.
     */
    private final String tag = "i12-" + UUID.randomUUID();

    @After
    public void removeRows() throws Exception {
        // The prefix match also removes the rows tagged tag+"a", "b" and "c".
        sql("delete from mt_log_user_opt where optfun like ?", tag + "%");
        sql("delete from tws_log.operate_log where operate_name like ?", tag + "%");
        sql("delete from mt_log_gather_opt where logcontent=?", tag);
        sql("delete from mt_log_quartz_opt where jobname=?", tag);
    }

    @Test
    public void logThreadWritesOperationGatherAndScheduleRows() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.setSession(login("admin", "admin"));
        // An operation with a logged-in request and SQL, which is expected both as a user row and
        // as a push to tws_log.
        new LogCommon(getClass()).database(new LogInfo(request, "i12", "新增一行", tag, "insert into x", ""));
        // An anonymous subclass whose initializer calls the inherited setLogInfo and then
        // log.database; the stored logtype is expected to start with this test class's name.
        new LogGatherTemple() {
            {
                setLogInfo(new LogInfo(null, null, tag, "", "", ""));
                log.database(logInfo);
            }
        };
        // A schedule log needs only a job name and a previous fire time, and the test checks that
        // the time was stored.
        LogQtzInfo qtz = new LogQtzInfo();
        qtz.setJobName(tag);
        qtz.setPreFireTime(new Date());
        new LogQuartz(getClass()).database(qtz);

        assertEquals("管理员", waitFor("select username from mt_log_user_opt where optfun=?", tag));
        // the push to tws_log: 增 is an insert (2)
        assertEquals("2", waitFor("select operate_type from tws_log.operate_log where operate_name=?", tag));
        assertTrue(waitFor("select logtype from mt_log_gather_opt where logcontent=?", tag).startsWith(getClass().getName()));
        assertNotNull(waitFor("select prefiretime from mt_log_quartz_opt where jobname=?", tag));
    }

    @Test
    public void operationWithoutUserOrSqlIsNotPushed() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.setSession(login("admin", "admin"));
        // "a" has no request and so no user, "b" has empty SQL, and "c" has both; only "c" is
        // expected in tws_log, with type 4.
        new LogCommon(getClass()).database(new LogInfo(null, "i12", "删除", tag + "a", "delete from x", ""));
        new LogCommon(getClass()).database(new LogInfo(request, "i12", "修改", tag + "b", "", ""));
        new LogCommon(getClass()).database(new LogInfo(request, "i12", "删除", tag + "c", "delete from x", ""));
        // one thread writes the queue in order, so once c is pushed a and b have had their turn
        assertEquals("4", waitFor("select operate_type from tws_log.operate_log where operate_name=?", tag + "c"));
        // "a" still gets a user-log row, with an empty user name.
        assertEquals("", waitFor("select username from mt_log_user_opt where optfun=?", tag + "a"));
        assertEquals("0", waitFor("select count(*) from tws_log.operate_log where operate_name in (?,?)", tag + "a", tag + "b"));
    }

    /**
     * The timeout bounds the polling loop below, so a handler that never logs fails the test
     * instead of hanging it.
     */
    @Test(timeout = 20000)
    public void syncThreadRunsWhatSyncServiceQueues() throws Exception {
        StringWriter out = new StringWriter();
        Logger logger = Logger.getLogger(PlanExeHandler.class);
        // Captures PlanExeHandler's log4j output into a StringWriter; the appender is removed in
        // finally so that it does not stay on the logger for later tests.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
        logger.addAppender(appender);
        try {
            SyncService.testHandler();
            // Polls every 50 ms until the captured output contains the marker the queued job logs.
            while (!out.toString().contains("12456")) {
                Thread.sleep(50);
            }
        } finally {
            logger.removeAppender(appender);
        }
    }

    @Test(timeout = 20000)
    public void commandOutputIsReadAndItsErrorStreamDrained() throws Exception {
        // more error output than a pipe holds: without the drain the command never ends
        File script = new File("target/i12-cmd.sh");
        // The script prints one line to stdout, writes 100000 'e' bytes to stderr, and exits with
        // its first argument.
        Files.write(script.toPath(), ("echo i12-out\nhead -c 100000 /dev/zero | tr '\\0' e >&2\nexit $1\n").getBytes());
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped so that what executeLoad prints can be checked; it is restored in
        // finally even when an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            // exit code 1 is the success the caller looks for
            assertTrue(new ExecSystemCmd("sh " + script.getPath() + " 1").executeLoad());
            // Exit code 0 makes executeLoad return false.
            assertFalse(new ExecSystemCmd("sh " + script.getPath() + " 0").executeLoad());
        } finally {
            System.setOut(stdout);
        }
        // The command's stdout is expected to be printed with the "*** " prefix.
        assertTrue(printed.toString().contains("*** i12-out"));
    }

    @Test
    public void poolFiguresShowTheOpenConnections() throws Exception {
        // Both connections stay open until finally, so the pool must report at least two active
        // ones.
        Connection a = new DBConnect().getConnect();
        Connection b = new DBConnect().getConnect();
        try {
            DBInfo info = new DBManager().getDBPoolInfo();
            assertTrue(info.getActiveConnectionCount() >= 2);
            assertTrue(info.getConInfo().size() >= 2);
            // 30 is the pool's configured maximum in this environment.
            assertEquals(30, info.getMaximumConnectionCount());
            // Every connection listed in getConInfo is expected to have an entry, under the same
            // key, in getConExeSql.
            assertEquals(info.getConInfo().keySet(), info.getConExeSql().keySet());
        } finally {
            DbUtil.close(a);
            DbUtil.close(b);
        }
    }
}
