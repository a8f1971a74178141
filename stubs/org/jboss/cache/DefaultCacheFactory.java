// Small stand-in for JBoss Cache, written for this project; not JBoss Cache's code.
package org.jboss.cache;

public class DefaultCacheFactory implements CacheFactory {
	@Override
	public Cache createCache(String configFile) {
		return new Cache();
	}
}
