/*
 * Loads one cache node from a database table. init looks up the node type's cache config, builds a
 * SELECT of the key and value columns from the sync table with one bound equality per condition,
 * and stores each row in CacheService under the node path. Errors are logged and swallowed, so a
 * failing node keeps whatever rows were added before the failure.
 */
package com.tws.impl.cache;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.cache.DataCacheInterface;
import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheConfig;
import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheHandler;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表数据缓存（cfg.cache.xml 中 type="table" 的节点未配置 implClass 时使用）。
 * 按节点配置读 syntable 表（condition 的 pname=pvalue 为查询条件），每行以 key 列的值为键、
 * value 列的值为值放入缓存节点 "/" + 节点id（"." 换为 "/"）。
 */
public class HjdbmCacheImpl implements DataCacheInterface {
	private Log log = new LogCommon(HjdbmCacheImpl.class);

	public void init(String nodeType) {
		CacheConfig config = CacheHandler.getCacheConfigByType(nodeType);
		// Worked: node type "dic.user" becomes "/dic/user"; replaceAll needs the escaped dot,
		// since a bare "." would match every character.
		String node = "/" + nodeType.replaceAll("\\.", "/");
		// "where 1=1" lets every condition be appended with the same " and " prefix, and with no
		// conditions the query is still valid.
		StringBuilder sql = new StringBuilder("select ").append(config.getKey()).append(",").append(config.getValue())
				.append(" from ").append(config.getSynTable()).append(" where 1=1");
		List<String> params = new ArrayList<String>();
		for (Map.Entry<String, String> condition : config.getCondition().entrySet()) {
			sql.append(" and ").append(condition.getKey()).append(" = ?");
			// params follows the order of the appended placeholders, so index i + 1 binds the i-th
			// condition.
			params.add(condition.getValue());
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = new DBConnect().getConnect();
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// Column 1 is the key and column 2 the value, as selected; a repeated key is
				// passed to addCache once for each of its rows.
				CacheService.addCache(node, rs.getString(1), rs.getString(2));
			}
			log.info("加载缓存节点【" + nodeType + "】");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Resources close in the reverse order of opening, result set first.
			DbUtil.close(rs);
			DbUtil.close(ps);
			DbUtil.close(conn);
		}
	}
}
