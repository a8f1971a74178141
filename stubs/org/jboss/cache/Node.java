// Small stand-in for JBoss Cache, written for this project; not JBoss Cache's code.
package org.jboss.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A tree node: its own key/value data plus named children. */
public class Node {
	private final ConcurrentMap<String, Object> data = new ConcurrentHashMap<String, Object>();
	final ConcurrentMap<String, Node> children = new ConcurrentHashMap<String, Node>();

	/** Returns the node at fqn below this one, creating missing nodes on the way. */
	public Node addChild(Fqn fqn) {
		Node node = this;
		for (String name : fqn.elements) {
			node = node.children.computeIfAbsent(name, k -> new Node());
		}
		return node;
	}

	public Object get(String key) {
		return data.get(key);
	}

	/** Stores value under key and returns the previous value; a null value removes the key. */
	public Object put(String key, Object value) {
		return value == null ? data.remove(key) : data.put(key, value);
	}

	public Object remove(String key) {
		return data.remove(key);
	}

	/** Empties this node's own data; children are kept. */
	public void clearData() {
		data.clear();
	}

	/** The node at fqn below this one, or null. */
	Node find(Fqn fqn) {
		Node node = this;
		for (int i = 0; node != null && i < fqn.elements.size(); i++) {
			node = node.children.get(fqn.elements.get(i));
		}
		return node;
	}
}
