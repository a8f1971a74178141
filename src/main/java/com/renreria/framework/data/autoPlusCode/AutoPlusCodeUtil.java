/*
 * Hands out per-owner sequence numbers kept in k_autocode_child. getAutoCode rejects an empty
 * type, then, under one lock on this class, nextCode raises the owner's counter with an update,
 * inserts a counter row when the update touched nothing, reads the counter back and pads it with
 * zeros. Every statement runs on the connection given to the constructor, which this class does
 * not close.
 */
package com.renreria.framework.data.autoPlusCode;

import com.renreria.framework.pub.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * 按所属者递增的流水号（GeneralAction method=AutoPlusCode）。
 * 每个编号种类 codeType（k_autocode.atype）按所属者 codeOwner 各自计数，计数存于
 * k_autocode_child（atype=codeType、organid_=codeOwner）；所属者第一次取号时按 k_autocode
 * 中该种类的初始值、位数新建计数行（种类未定义时从 0 开始、不补位）。
 * 每次取号计数加一并返回，按位数 showlen 左补 0。
 */
public class AutoPlusCodeUtil {

	private Connection conn;

	public AutoPlusCodeUtil(Connection conn) {
		this.conn = conn;
	}

	public String getAutoCode(String codeType, String codeOwner) throws Exception {
		if ("".equals(StringUtil.showNull(codeType))) {
			throw new Exception("没有指定编号种类");
		}
		// The update, the possible insert and the read-back must not interleave with another call
		// in this JVM, or two callers could read back the same number.
		synchronized (AutoPlusCodeUtil.class) {
			return nextCode(new DbUtil(conn), codeType, codeOwner);
		}
	}

	/** 计数加一（没有计数行时新建）并读回，同一时间只有一个调用在做 */
	private String nextCode(DbUtil db, String codeType, String codeOwner) throws Exception {
		int count = db.execute("update k_autocode_child set curnum = curnum + 1 where atype = ? and organid_ = ?",
				new Object[] { codeType, codeOwner });
		if (count == 0) {
			Map<String, String> row = new HashMap<String, String>(db.get("k_autocode", "atype", codeType));
			// A new owner starts at the type's initnum plus one, so initnum 100 gives a first code
			// of 101 and an undefined type gives 1.
			int initnum = row.isEmpty() ? 0 : Integer.parseInt(row.get("initnum"));
			row.put("uuid", StringUtil.getUUID());
			row.put("atype", codeType);
			row.put("organid_", codeOwner);
			row.put("curnum", String.valueOf(initnum + 1));
			db.add("k_autocode_child", "uuid", row);
		}
		Map<String, String> child = db.getMap("select curnum, showlen from k_autocode_child where atype = ? and organid_ = ?",
				codeType, codeOwner);
		String code = child.get("curnum");
		int showlen = child.get("showlen") == null ? 0 : Integer.parseInt(child.get("showlen"));
		// Zeros are added on the left up to showlen, so curnum 7 with showlen 4 becomes 0007; a
		// number already that long or longer is returned as is.
		while (code.length() < showlen) {
			code = "0" + code;
		}
		return code;
	}
}
