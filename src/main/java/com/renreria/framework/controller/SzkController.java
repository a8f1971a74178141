package com.renreria.framework.controller;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheHandler;
import com.renreria.framework.pub.cmd.CommandServer;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.ReadSysProperty;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.system.service.sysmenu.SystemMenuService;
import com.renreria.util.common.Path;
import com.renreria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * All work happens once in init; doGet and doPost return without writing a response.
 */
public class SzkController extends HttpServlet {
  private static final long serialVersionUID = 7026976627457368723L;
  private static Logger log = Logger.getLogger(SzkController.class);

  /**
   * The doGet method of the servlet. <br>
   *
   * This method is called when a form has its tag value method equals to get.
   * 
   * @param request the request send by the client to the server
   * @param response the response send by the server to the client
   * @throws ServletException if an error occurred
   * @throws IOException if an error occurred
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {


  }

  /**
   * The doPost method of the servlet. <br>
   *
   * This method is called when a form has its tag value method equals to post.
   * 
   * @param request the request send by the client to the server
   * @param response the response send by the server to the client
   * @throws ServletException if an error occurred
   * @throws IOException if an error occurred
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {


  }

  /**
   * Initialization of the servlet. <br>
   *
   * @throws ServletException if an error occurs
   */
  public void init(ServletConfig config) throws ServletException {
    long startTime = System.currentTimeMillis();
    super.init(config);
    // This is set first, before any of the reads below.
    UTILSysProperty.Path = config.getServletContext().getRealPath("");

    try {
      Connection conn = null;
      ResultSet Rst = null;
      try {
        //从文件中读取系统配置信息
        ReadSysProperty.readFromXML(UTILSysProperty.getSysProperty());

        //centerDB的连接获取；
        DBConnect dao = new DBConnect();
        // The XML settings are read before this connection is opened and the database settings
        // after it. The connection stays open until the finally block and is also used to load
        // menus.
        conn = dao.getConnect();
        //从表中读取系统配置信息
        ReadSysProperty.readFromDB(UTILSysProperty.getSysProperty());

        //设置系统临时目录
        try {
          String tempDir = UTILSysProperty.getProp("系统临时目录");
          if (tempDir == null || "".equals(tempDir.trim())) {
            UTILSysProperty.getSysProperty().setProperty("系统临时目录", "c:/temp/");
            tempDir = "c:/temp/";
          }

          File tempFileDir = new File(tempDir);
          System.out.println("系统临时目录=" + tempDir + "|" + tempFileDir.getAbsolutePath());
          if (!tempFileDir.exists()) {
            boolean isCreate = tempFileDir.mkdirs();
            if (!isCreate) {
              throw new Exception("创建系统临时目录失败:" + tempDir);
            }
          }
          if (!tempFileDir.isDirectory()) {
            throw new Exception("系统临时目录不是文件夹:" + tempDir);
          }

          // The stored value gets a trailing slash, so "d:/tmp" is stored as "d:/tmp/".
          UTILSysProperty.getSysProperty().setProperty("系统临时目录", tempDir + "/");

        } catch (Exception e) {
          // Any failure to create or use the directory falls back to c:/temp/ instead of stopping
          // startup.
          e.printStackTrace();
          UTILSysProperty.getSysProperty().setProperty("系统临时目录", "c:/temp/");
        }

        //应用服务启动
        log.info("开始启动系统线程服务...");
        new CommandServer().start();

        // Only class-root files whose names start with "gather" or "cfg.", in any case, are
        // loaded. Each is stored under its name minus the last four characters, so "gather_x.xml"
        // becomes the key "gather_x".
        String fileNames[] = FileUtil.readPathFile(Path.getClassRoot());
        for (String fileXml : fileNames) {
          if (fileXml != null
              && (fileXml.toLowerCase().startsWith("gather")
              || fileXml.toLowerCase().startsWith("cfg.") )) {
            log.info("加载采集XML【" + fileXml + "】配置信息...");
            String path = Path.getClassRoot() + fileXml;
            String xmlStr = FileUtil.readFile(path, "UTF-8");
            UTILSysProperty.getSysProperty().setProperty(fileXml.substring(0, fileXml.length() - 4), xmlStr);
          }
        }

        //加载js自动提示配置信息
        CacheHandler.initConfig();

        //缓存初始化
        CacheService.init();
        
        SystemMenuService sms=new SystemMenuService();
        sms.getAllMenu(conn);
      } catch (Exception e) {
        // Errors here stop the start, so the servlet never runs without its settings, caches
        // and menus.
        e.printStackTrace();
        throw new ServletException(e);
      } finally {
        DbUtil.close(Rst);
        DbUtil.close(conn);
      }
      System.out.println("初始化完结");
    } catch (ServletException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
    }

    long endTime = System.currentTimeMillis();
    System.out.println("启动控制器成功," + "耗时：" + (endTime - startTime));
  }
}
