// Small stand-in for JBoss Cache, written for this project; not JBoss Cache's code.
package org.jboss.cache;

public interface CacheFactory {
	/** Builds a new, empty cache; the stand-in does not read configFile. */
	Cache createCache(String configFile);
}
