package com.renreria;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renreria.framework.controller.SzkController;
import com.renreria.framework.filter.SZKFilter;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.util.common.Path;

import java.sql.Connection;

import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;
import org.junit.BeforeClass;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Starts the program once, as web.xml joins it, against the local MariaDB that .ci/db prepares:
 * SzkController.init, then the dispatcher's context from SzkConfig.xml behind SZKFilter.
 */
public abstract class AppTestBase {
    protected static MockServletContext servletContext;
    protected static MockMvc mvc;

    @BeforeClass
    public static synchronized void startProgram() throws Exception {
        if (mvc != null) {
            return;
        }
        // as the ServletConfigurator of web.xml does before SzkController starts
        JAXPConfigurator.configure(Path.getClassRoot() + "proxoolconf.xml", false);
        // the web root of the tests: attachments, exports and scripts are written under it
        new java.io.File("target/test-webroot").mkdirs();
        servletContext = new MockServletContext("target/test-webroot", new FileSystemResourceLoader());
        new SzkController().init(new MockServletConfig(servletContext, "SzkController"));

        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setConfigLocation("classpath:SzkConfig.xml");
        context.setServletContext(servletContext);
        context.refresh();

        MockFilterConfig filterConfig = new MockFilterConfig(servletContext, "SZKFilter");
        filterConfig.addInitParameter("LOG_IN_URL", "/login-");
        filterConfig.addInitParameter("ERROR_URL", "/hasNoRight.jsp");
        filterConfig.addInitParameter("ignoreUrl", "/js/;/css/;/images/");
        SZKFilter filter = new SZKFilter();
        filter.init(filterConfig);
        // as the *.do and *.jsp mappings give it, the servlet path is the whole path of the request
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilter(filter, "*.do", "*.jsp")
                .defaultRequest(get("/").with(request -> {
                    request.setServletPath(request.getRequestURI());
                    return request;
                })).build();
    }

    /** Logs in through the login job and gives the session, as a browser keeps it. */
    protected static MockHttpSession login(String loginId, String password) throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        mvc.perform(post("/login.do?method=login").session(session).param("AS_usr", loginId).param("AS_pwd", password));
        return session;
    }

    /** runs a statement against the program's database */
    protected static void sql(String statement, Object... params) throws Exception {
        Connection conn = new DBConnect().getConnect();
        try {
            new DbUtil(conn).execute(statement, params);
        } finally {
            DbUtil.close(conn);
        }
    }

    /** the first value the query finds once the LOG thread has written its row (waits up to 5 s) */
    protected static String waitFor(String sql, String... params) throws Exception {
        Connection conn = new DBConnect().getConnect();
        try {
            String value = null;
            for (int i = 0; i < 50 && value == null; i++, Thread.sleep(100)) {
                value = new DbUtil(conn).queryForString(sql, params);
            }
            return value;
        } finally {
            DbUtil.close(conn);
        }
    }
}
