// Small stand-in for JBoss Cache, written for this project; not JBoss Cache's code.
package org.jboss.cache;

/** In-memory tree cache; nodes are addressed by path strings such as "/a/b". */
public class Cache {
	private final Node root = new Node();

	public void create() {
	}

	public void start() {
	}

	public void stop() {
	}

	/** Drops every node and entry. */
	public void destroy() {
		root.clearData();
		root.children.clear();
	}

	public Node getRoot() {
		return root;
	}

	/** The node at fqn, or null when it does not exist. */
	public Node getNode(String fqn) {
		return root.find(Fqn.fromString(fqn));
	}

	/** Removes the node at fqn with its subtree; false when there was none (the root is never removed). */
	public boolean removeNode(String fqn) {
		Fqn path = Fqn.fromString(fqn);
		int n = path.elements.size();
		if (n == 0) {
			return false;
		}
		Node parent = root.find(Fqn.fromString(String.join("/", path.elements.subList(0, n - 1))));
		return parent != null && parent.children.remove(path.elements.get(n - 1)) != null;
	}
}
