/*
 * Contract built by reflection in CacheService.init, which passes the configured node id.
 */
package com.renreria.framework.pub.cache;

public interface DataCacheInterface {
	public void init(String nodeType);
}
