// Small stand-in for JBoss Cache, written for this project; not JBoss Cache's code.
package org.jboss.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A node's path in the tree, e.g. "/a/b" (elements "a", "b"; "/" is the root). */
public class Fqn {
	final List<String> elements;

	private Fqn(List<String> elements) {
		this.elements = Collections.unmodifiableList(elements);
	}

	/** Splits on "/", skipping empty parts. */
	public static Fqn fromString(String path) {
		List<String> parts = new ArrayList<String>();
		for (String part : (path == null ? "" : path).split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		return new Fqn(parts);
	}

	@Override
	public String toString() {
		return "/" + String.join("/", elements);
	}
}
