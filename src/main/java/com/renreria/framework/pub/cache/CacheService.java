/*
 * Keeps one JBoss Cache instance, built from JbossCache.xml on the first getInstance call, and
 * stores values in tree nodes named by path strings such as "/a/b". addCache creates a missing
 * node before its put, while getCacheByKey and removeCacheByKey just skip a missing node. init
 * creates one DataCacheInterface per table node listed in CacheHandler.initNodes, so it only does
 * work after CacheHandler.initConfig has filled that list.
 */
package com.renreria.framework.pub.cache;

import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheHandler;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;

import org.jboss.cache.Cache;
import org.jboss.cache.CacheFactory;
import org.jboss.cache.DefaultCacheFactory;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;

public class CacheService {
	private static Log log = new LogCommon(CacheService.class);

	/**
	 * Shared by every static method; it stays null until the first getInstance call.
	 */
	private static Cache cache = null;

	public static Cache getInstance() {
		if (cache == null) {
			CacheFactory factory = new DefaultCacheFactory();
			cache = factory.createCache("JbossCache.xml");
			cache.create();
			cache.start();
		}
		return cache;
	}

	public static void init() {
		try {
			for (String nodeId : CacheHandler.initNodes) {
				String implClass = CacheHandler.getCacheConfigByType(nodeId).getImplClass();
				if (implClass == null || implClass.equals("")) {
					implClass = "HjdbmCacheImpl";
				}
				// The class name is built by reflection, so an empty implClass gives
				// "com.tws.impl.cache.HjdbmCacheImpl". One exception from any node ends the loop
				// for the nodes after it, because the try wraps the whole loop.
				DataCacheInterface dataCacheInterface = (DataCacheInterface) Class.forName("com.tws.impl.cache." + implClass).newInstance();
				dataCacheInterface.init(nodeId);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static void shutDown() {
		// Uses the field directly, so getInstance must have run before this, or the call throws
		// NullPointerException.
		cache.stop();
		cache.destroy();
	}

	private static Node addNode(String NodeType) {
		Cache cache = getInstance();
		Node rootNode = cache.getRoot();
		Node node = null;
		Fqn fqn = null;
		node = cache.getNode(NodeType);
		if (node == null) {
			// Fqn.fromString splits the string on "/", so "/a/b" adds child "a" and then "b" under
			// the root.
			fqn = Fqn.fromString(NodeType);
			node = rootNode.addChild(fqn);
		}
		return node;
	}

	public static void removeNode(String NodeType) {
		Cache cache = getInstance();
		cache.removeNode(NodeType);
		log.debug("移除节点【" + NodeType + "】上的缓存！");
	}

	private static Node getNode(String NodeType) {
		Cache cache = getInstance();
		return cache.getNode(NodeType);
	}

	public static void addCache(String NodeType, String key, Object value) {
		Node node = getNode(NodeType);
		if (node == null) {
			node = addNode(NodeType);
		}
		node.put(key, value);
		log.debug("新增节点【" + NodeType + "】上的【" + key + "】缓存！");
	}

	public static Object getCacheByKey(String NodeType, String key) {
		Node node = getNode(NodeType);
		if (node == null) {
			return null;
		} else {
			return node.get(key);
		}
	}

	public static void removeCacheByKey(String NodeType, String key) {
		Node node = getNode(NodeType);
		if (node != null) {
			node.remove(key);
			log.debug("移除节点【" + NodeType + "】上的【" + key + "】缓存！");
		}
	}

	public static void clearCache() {
		Cache cache = getInstance();
		Node rootNode = cache.getRoot();
		// Clears only the map held on the root node itself.
		rootNode.clearData();
		log.debug("清除缓存！");
	}
}
