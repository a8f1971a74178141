/*
 * Parses the XML text in the property cfg.cache into lists of CacheConfig, one list per node id,
 * held in static state shared by all callers. Nodes of type jsAutoHitSelect keep syntable, key and
 * conditions. Nodes of type table also keep implClass and value, and their ids go into initNodes
 * for CacheService.init. A node id maps to a cache path by turning dots into slashes and adding a
 * leading "/", so "a.b" becomes "/a/b". Each initConfig call appends ids to the lists again, while
 * it replaces the map entries.
 */
package com.renreria.framework.pub.cache.JsAutoHitSelect;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class CacheHandler {
	private static Log log = new LogCommon(CacheHandler.class);

	/**
	 * Ids of both node types, in XML order; the clear methods walk this list.
	 */
	private static List<String> nodes = new ArrayList<String>();

	/**
	 * Only table-type ids; these are the nodes that CacheService.init loads.
	 */
	public static List<String> initNodes = new ArrayList<String>();

	private static Map<String, List<CacheConfig>> cacheConfig = new HashMap<String, List<CacheConfig>>();
	
	@SuppressWarnings("unchecked")
	public static void initConfig() {
		String strXml = UTILSysProperty.getProp("cfg.cache");
		Document doc = null;
		try {
			// A parse error, or a missing syntable, key, implClass or value child (element() then
			// returns null), goes to the catch and stops parsing there. Entries added before that
			// point stay.
			doc = DocumentHelper.parseText(strXml);

			XPath xpath = DocumentHelper.createXPath("//node[@type=\"jsAutoHitSelect\"]");

			List list = xpath.selectNodes(doc);
			for (int i = 0; i < list.size(); i++) {
				Element nodeElement = (Element) list.get(i);
				String nodeId = nodeElement.attributeValue("id");
				nodes.add(nodeId);
				List<CacheConfig> configs = new ArrayList<CacheConfig>();
				Iterator it = nodeElement.elementIterator("cache");
				while (it.hasNext()) {
					Element cacheElement = (Element) it.next();
					CacheConfig config = new CacheConfig();
					config.setNodeId(nodeId);
					config.setSynTable(cacheElement.element("syntable").getText());
					config.setKey(cacheElement.element("key").getText());
					Iterator itcdt = cacheElement.elementIterator("condition");
					while (itcdt.hasNext()) {
						Element cdtElement = (Element) itcdt.next();
						config.getCondition().put(cdtElement.element("pname").getText(), cdtElement.element("pvalue").getText());
					}
					configs.add(config);
				}
				cacheConfig.put(nodeId, configs);
			}
			
			xpath = DocumentHelper.createXPath("//node[@type=\"table\"]");

			list = xpath.selectNodes(doc);
			for (int i = 0; i < list.size(); i++) {
				Element nodeElement = (Element) list.get(i);
				String nodeId = nodeElement.attributeValue("id");
				nodes.add(nodeId);
				initNodes.add(nodeId);
				List<CacheConfig> configs = new ArrayList<CacheConfig>();
				Iterator it = nodeElement.elementIterator("cache");
				while (it.hasNext()) {
					Element cacheElement = (Element) it.next();
					CacheConfig config = new CacheConfig();
					config.setNodeId(nodeId);
					config.setImplClass(cacheElement.element("implClass").getText());
					config.setSynTable(cacheElement.element("syntable").getText());
					config.setValue(cacheElement.element("value").getText());
					config.setKey(cacheElement.element("key").getText());
					Iterator itcdt = cacheElement.elementIterator("condition");
					while (itcdt.hasNext()) {
						Element cdtElement = (Element) itcdt.next();
						// For table nodes, a condition element with no child elements is skipped.
						// For jsAutoHitSelect nodes there is no such check, so a condition there
						// must contain both pname and pvalue.
						if(cdtElement!=null&&cdtElement.elements().size()>0){
							config.getCondition().put(cdtElement.element("pname").getText(), cdtElement.element("pvalue").getText());	
						}
					}
					configs.add(config);
				}
				cacheConfig.put(nodeId, configs);
			}
			log.info(nodes);
			log.info(initNodes);
			log.info(cacheConfig);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static CacheConfig getCacheConfigByType(String nodeType) {
		CacheConfig result = null;
		List<CacheConfig> configs = cacheConfig.get(nodeType);
		if (configs != null) {
			// Only the first cache entry counts. A node with no cache elements holds an empty
			// list, so get(0) throws IndexOutOfBoundsException.
			result = configs.get(0);
		}
		return result;
	}

	public static CacheConfig getCacheConfigByKey(String nodeType, String key) {
		CacheConfig result = null;
		List<CacheConfig> configs = cacheConfig.get(nodeType);
		if (configs != null) {
			for (Iterator iterator = configs.iterator(); iterator.hasNext();) {
				CacheConfig config = (CacheConfig) iterator.next();
				// The first entry in XML order wins, and an entry whose key is "auto" matches any
				// key that is asked for.
				if (config.getKey().equals(key) || config.getKey().equals("auto")) {
					result = config;
					break;
				}
			}
		}
		return result;
	}

	public static void clearCacheByTable(String tableName) {
		for (String nodeId : nodes) {
			List<CacheConfig> configs = cacheConfig.get(nodeId);
			if (configs != null) {
				for (CacheConfig config : configs) {
					// This is a substring match. With syntable "T_USER,T_ROLE", both "T_ROLE" and
					// "ROLE" match, and the key is then removed from "/nodeId".
					if (config.getSynTable().indexOf(tableName) >= 0) {
						CacheService.removeCacheByKey("/" + nodeId.replaceAll("\\.", "/"), config.getKey());
					}
				}
			}
		}
	}

	public static void clearCacheByNode(String nodeId) {
		// The dot is escaped because replaceAll takes a regular expression.
		CacheService.removeNode("/" + nodeId.replaceAll("\\.", "/"));
	}

	public static void clearCache() {
		for (String nodeId : nodes) {
			clearCacheByNode(nodeId);
		}
	}

}
