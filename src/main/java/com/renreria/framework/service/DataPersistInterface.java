package com.renreria.framework.service;

import java.sql.Connection;

/**
 *	数据持久化接口
 */
public interface DataPersistInterface {
	/**
	 * 数据查询
	 * @param  conn  	     数据库连接
	 * @param  conditionList 查询条件
	 * @return 查询结果
	 */
	public Object query(Connection conn, Object[] conditionList)throws Exception;
    
	/**
	 * 将增量存储到数据库时调用
	 * @param  conn        数据库连接
	 * @param  poToAdd     增加的数据
	 * @return 处理结果
	 */
	public int add(Connection conn, Object poToAdd)throws Exception;
    
	/**
	 * 将修改后的数据存储到数据库时调用
	 * @param  conn         数据库连接
	 * @param  poToUpdate   修改的数据
	 * @return 处理结果
	 */
	public int update(Connection conn, Object poToUpdate)throws Exception;
    
	/**
	 * 将删除的数据存储到数据库时调用
	 * @param  conn        数据库连接
	 * @param  poToDelete  删除的数据
	 * @return 处理结果
	 */
	public int delete(Connection conn, Object poToDelete)throws Exception;
}
