/*
 * Copies Spring setup into the static fields of UTILSysProperty: the application context, and a
 * database type derived from the Hibernate dialect.
 */
package com.renreria.framework.pub.sys;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppContext implements ApplicationContextAware {
    public void setApplicationContext(ApplicationContext contex) throws BeansException {
        UTILSysProperty.context = contex;
    }

    public void setDbType(Properties dbProps) {
        // dbProps must contain hibernate.dialect. Matching ignores case but is otherwise exact, so
        // for example org.hibernate.dialect.MySQL5Dialect falls through to MSSQL.
        String dbDialect =dbProps.get("hibernate.dialect") .toString();
        if (dbDialect.equalsIgnoreCase("org.hibernate.dialect.OracleDialect")) {
            UTILSysProperty.DBTYPE = "ORACLE";
        }else if(dbDialect.equalsIgnoreCase("org.hibernate.dialect.MySQLInnoDBDialect")){
            UTILSysProperty.DBTYPE = "MYSQL";
        }
        else{
            UTILSysProperty.DBTYPE = "MSSQL";
        }
        System.out.println("当前数据库类型："+UTILSysProperty.DBTYPE);
    }
}
