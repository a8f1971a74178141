package com.renreria.framework.pub.cache.JsAutoHitSelect;

import java.util.HashMap;
import java.util.Map;

/**
 * One &lt;cache&gt; entry of a cfg.cache node: the node it belongs to, the table whose changes evict
 * it, its key, value and implementing class, and the request conditions (pname to pvalue) under
 * which the cache is used.
 */
public class CacheConfig {
	private String nodeId;
	private String synTable;
	private String key;
	private String value;
	private String implClass;
	private Map<String, String> condition = new HashMap<String, String>();

	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
	public String getSynTable() { return synTable; }
	public void setSynTable(String synTable) { this.synTable = synTable; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getImplClass() { return implClass; }
	public void setImplClass(String implClass) { this.implClass = implClass; }
	public Map<String, String> getCondition() { return condition; }

	public String toString() {
		return nodeId + ":" + synTable + ":" + key + ":" + condition;
	}
}
