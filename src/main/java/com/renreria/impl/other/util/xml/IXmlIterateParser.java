/*
 * Per-element callback of an XML walk: receives the element, its parent, both slash paths and
 * state shared across the walk.
 */
package com.renreria.impl.other.util.xml;

import java.util.Map;

import org.dom4j.Element;

public interface IXmlIterateParser {
    Object parse(Element element, Element parent, String parentPath, String path, Map<String, Object> args) throws Exception;
}
