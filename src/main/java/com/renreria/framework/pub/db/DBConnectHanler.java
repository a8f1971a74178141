package com.renreria.framework.pub.db;

import java.sql.Connection;

/**
 * 数据库连接建立
 * 
 */
public interface DBConnectHanler{
    // 建立数据库连接
    public Connection getConnect() throws Exception;
    
}
