/*
 * Fills the global configuration held in UTILSysProperty at startup. readConfig reads ptconfig.xml
 * from the classpath, then the s_config and s_config_child tables, then the local host address and
 * the text of gather and cfg. files from the class root. All of these go into the same shared
 * Properties, so a later source overwrites an earlier value with the same name. Per-organization
 * values go to the separate organization map, and XML list entries also go to SysMapProperty. Only
 * after all properties are loaded does it clear the admin lock and reset and initialize the
 * caches.
 */
package com.renreria.framework.pub.sys;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheHandler;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.lock.SysGlobalLocker;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.util.common.Path;
import com.renreria.util.file.FileUtil;
import com.renreria.util.string.StringUtil;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ReadSysProperty {
    private static Logger log = Logger.getLogger(ReadSysProperty.class);

    private static String getPath() throws Exception {
        URL url = ReadSysProperty.class.getClassLoader().getResource("ptconfig.xml");
        String path = null;
        if (url != null) {
            path = url.getPath();
        } else {
            throw new Exception("读取ptconfig.xml文件出错！");
        }
        return path;
    }

    /**
     * Resolves a classpath resource to its URL path; a resource that is not found throws instead
     * of returning null.
     */
    public static String getPath(String filename) throws Exception {
        URL url = ReadSysProperty.class.getClassLoader().getResource(filename);
        String path = null;
        if (url != null) {
            path = url.getPath();
        } else {
            throw new Exception("读取ptconfig.xml文件出错！");
        }
        return path;
    }

    public static final Properties readFromXML(Properties prop) throws Exception {
        SAXBuilder sb = new SAXBuilder();
        // 不解析外部实体
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        String path = getPath("ptconfig.xml");
        if (path == null)
            throw new Exception("无法定位XML文件");

        Document doc = sb.build(new FileInputStream(path));
        Element root = doc.getRootElement();
        List sysconfig = root.getChildren();

        String configName = "";
        String configValue = "";
        Iterator iter1 = sysconfig.iterator();
        while (iter1.hasNext()) {
            Element configNode = (Element) iter1.next();

            configName = configNode.getName();
            String nodeListStr = "";
            List<String> nodeListText = new ArrayList<String>();
            // A node whose name ends in LIST, in any case, keeps each child's value: for
            // <ServerList><s>a</s><s>b</s></ServerList> the property ServerList becomes ",a,b"
            // with a leading comma, and SysMapProperty gets the list [a, b]. Other nodes keep only
            // their direct text.
            if (configName.toUpperCase().endsWith("LIST")) {
                List nodeList = configNode.getChildren();
                Iterator iter11 = nodeList.iterator();
                while (iter11.hasNext()) {
                    Element nodeListTR = (Element) iter11.next();
                    nodeListText.add(nodeListTR.getValue());
                    nodeListStr += "," + nodeListTR.getValue();
                }
                UTILSysProperty.SysMapProperty.put(configName, nodeListText);
            } else {
                nodeListStr = configNode.getText();
            }
            configValue = nodeListStr;
            log.info("系统配置(从XML文件加载):" + configName + "=" + configValue);
            // A repeated node name overwrites the earlier one, since setProperty replaces the
            // value.
            prop.setProperty(configName, configValue);
        }
        return prop;
    }

    public static final Properties readFromDB(Properties prop) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = new DBConnect().getConnect();
            String strSql = "";
            // Rows come in autoid order, so for a repeated sname the row with the highest autoid
            // wins.
            strSql = "select sname,svalue,autoid from s_config order by autoid";
            ps = conn.prepareStatement(strSql);
            rs = ps.executeQuery();
            while (rs.next()) {
                prop.setProperty(rs.getString(1), StringTools.checkNull(rs.getString(2)));
                log.info("系统配置(从数据库加载)" + rs.getString(3) + ":" + rs.getString(1) + "=" + rs.getString(2));
            }

            //取得机构配置参数
            {
                // Child rows are grouped by organid_: the first row of an organization creates its
                // Properties in the shared organization map, and later rows add to it.
                strSql = "select sname,svalue,smemo,organid_ from s_config_child ";
                ps = conn.prepareStatement(strSql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String organId = StringTools.checkNull(rs.getString(4));
                    Properties orgProp = UTILSysProperty.getOrgSysProperty().get(organId);
                    if (orgProp == null) {
                        orgProp = new Properties();
                        UTILSysProperty.getOrgSysProperty().put(organId, orgProp);
                    }
                    orgProp.setProperty(rs.getString(1), StringTools.checkNull(rs.getString(2)));
                    log.info("系统配置【" + organId + "】(从数据库加载)" + rs.getString(3) + ":" + rs.getString(1) + "=" + rs.getString(2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbUtil.close(rs);
            DbUtil.close(ps);
            DbUtil.close(conn);
        }
        return prop;
    }

    /**
     * Returns a new, empty Properties on each call; it reads nothing.
     */
    public static final Properties read() {
        return new Properties();
    }

    public static final void readConfig(String organId) throws Exception {
        log.info("初始化全局配置...");
        log.info("从配置文件中加载...");
        // The XML is loaded first, so database rows with the same name replace XML values.
        readFromXML(UTILSysProperty.getSysProperty());

        String optType = StringUtil.showNull(UTILSysProperty.getSysProperty().getProperty("OPTSYSTEM"));
        if (optType.equalsIgnoreCase("LINUX")) {
            log.info("从数据库中加载LINUX全局参数...");
            readFromDB(UTILSysProperty.getSysProperty());
        } else {
            log.info("从数据库中加载WINDOWS全局参数...");
            readFromDB(UTILSysProperty.getSysProperty());
        }

        log.info("加载采集配置信息...");
        try {
            // If the local host cannot be resolved, the error is printed and HostAddress stays
            // unset.
            InetAddress myIPaddress = java.net.InetAddress.getLocalHost();
            String mi = myIPaddress.getHostAddress();
            UTILSysProperty.getSysProperty().put("HostAddress", mi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] gatherFileXml = FileUtil.readPathFile(Path.getClassRoot());
        for (String fileXml : gatherFileXml) {
            // File names starting with gather or cfg., compared in lower case, are loaded whole as
            // UTF-8 text.
            if (fileXml != null && (fileXml.toLowerCase().startsWith("gather")||fileXml.toLowerCase().startsWith("cfg."))) {
                log.info("加载采集XML【" + fileXml + "】配置信息...");
                String path = Path.getClassRoot() + fileXml;
                String xmlStr = FileUtil.readFile(path, "UTF-8");
                // The key drops the last four characters, so gather.order.xml becomes
                // gather.order; this assumes a four-character extension like .xml.
                UTILSysProperty.getSysProperty().setProperty(fileXml.substring(0, fileXml.length() - 4), xmlStr);
            }
        }

        log.info("清除系统锁...");
        // Lock and cache resets run after every property source is loaded.
        SysGlobalLocker.clearLocked("admin");//清除管理员锁

        log.info("清除系统缓存...");
        CacheHandler.clearCache();
        CacheHandler.initConfig();

        CacheService.init();
    }

    /**
     * Parses ptconfig.xml on its own into a local Properties; readFromXML still writes list nodes
     * into the shared SysMapProperty.
     */
    public static void main(String[] args) {
        Properties prop = new Properties();
        try {
            ReadSysProperty rp = new ReadSysProperty();
            rp.readFromXML(prop);
            if (prop != null) {
                Set set = prop.entrySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    it.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
