/*
 * Hands out JDBC connections from the Proxool pool aliased proxoolPool and selects a database on
 * each one with a USE statement. getConnect asks DriverManager for the pool first. If that throws,
 * getLocalConnection loads proxoolconf.xml from the classpath root, registers the Proxool driver
 * and connects again. Every getConnect variant then calls changeDataBase, which uses the DBNAME
 * property or szkitil when no target name is given. Failures are printed and come back as a null
 * connection, not as an exception.
 */
package com.renreria.framework.pub.db;

import com.renreria.framework.pub.sys.UTILSysProperty;

import java.net.ProxySelector;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class DBConnect implements DBConnectHanler{

    private String username;
    private String password;
    
    /**
     * Database used for a null, empty or "0" target; a non-empty DBNAME property overwrites it on
     * each changeDataBase call.
     */
    private String defDbName = "szkitil";

    /**
     * 连接本地 database
     * @return
     * @throws Exception
     */
    public Connection getLocalConnection() throws Exception {
    	Connection conn = null;
    	try {
    		//获取类路径根目录,然后取proxool的配置文件
    		String webInfoPath = DBConnect.class.getClassLoader().getResource("").getPath();
    		if(webInfoPath.lastIndexOf("/")!=webInfoPath.length()-1){
    			webInfoPath += "/";
    		}
    		
    		JAXPConfigurator.configure( webInfoPath+"proxoolconf.xml", false);
    		
    		Class.forName("org.logicalcobwebs.proxool.ProxoolDriver"); 
    		
    		//建立连接期间暂时清除默认代理设置
    		ProxySelector proxySelector = ProxySelector.getDefault();   
    		// The default proxy selector is cleared while connecting and restored in finally, even
    		// when getConnection throws.
    		ProxySelector.setDefault(null);
    		try{
    			conn = DriverManager.getConnection( "proxool.proxoolPool");
    		}finally{
    			ProxySelector.setDefault(proxySelector);
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
        return conn;
    }
    
    public DBConnect(){
    	
    }
    
    public DBConnect(String user, String pwd) {
        username = user;
        password = pwd;
    }

	@Override
    public Connection getConnect() throws Exception {
        try {
        	Connection conn = null;
        	try{
        		ProxySelector proxySelector = ProxySelector.getDefault();   
        		ProxySelector.setDefault(null);
        		try{
        			conn = DriverManager.getConnection("proxool.proxoolPool");
        		}finally{
        			ProxySelector.setDefault(proxySelector);
        		}
        	}catch(Exception ex){
        		ex.printStackTrace();
        		// Any failure of the pool lookup falls back to configuring the pool from
        		// proxoolconf.xml and connecting again.
        		conn = this.getLocalConnection();
        	}
            // An empty name selects the default database, so every connection starts there; the
            // named overloads then switch again.
            changeDataBase("", conn);
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 加载本地连接池配置建立连接，并切换到指定数据库
     * @param toDbName
     * @return
     * @throws Exception
     */
    public Connection getDirectConnect(String toDbName) throws Exception {
        try {
        	Connection DBConn = getLocalConnection();
            changeDataBase( toDbName , DBConn );
            return DBConn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 从连接池获取连接，并切换到指定数据库
     * @param toDbName
     * @return
     * @throws Exception
     */
    public Connection getConnect(String toDbName) throws Exception {
        try {
            Connection DBConn = getConnect();
            changeDataBase( toDbName , DBConn );
            return DBConn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 切换数据库操作
     * @param toDbName 需要连接的目标数据库名称
     * @param conn
     * @return
     */
    public boolean changeDataBase(String toDbName, Connection conn) {
        boolean result = false;
        try {
             DbUtil db = new DbUtil(conn);   
            
        	// DBNAME is read on every call, and an empty value keeps the current defDbName.
        	if(!UTILSysProperty.getProp("DBNAME").equals("")){
             	defDbName = UTILSysProperty.getProp("DBNAME");
        	}

            // Example: with DBNAME empty, "0" runs "use szkitil" and returns true; "tws_log" runs
            // "use tws_log" and returns false if that statement fails.
            if (toDbName == null || "".equals(toDbName) || "0".equals(toDbName)) {
                db.execute("use "+defDbName);
                result = true;
            } else {
                try{
                	db.execute("use "+toDbName);
               	 result = true;
            	}catch(Exception e){
            		System.out.println("切换数据库失败，尝试重新创建数据库！！");
            		result = false;
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
            result =false;
        }
        return result;
    }

	
}
