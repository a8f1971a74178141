/*
 * Reads a meta XML document into an XmlMeta, storing each element's attributes as the directive
 * for that element's path.
 */
package com.renreria.impl.other.util.xml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XmlMetaParser extends XmlIterateParser<XmlMeta> {

	public XmlMetaParser(XmlMeta context) {super(context);}
	
	@Override
	public Object parse(Element element, Element parent, String parentPath, String path, Map<String, Object> parse_args) {
		List<Attribute> attrs = element.attributes();
		Map<String, Object> directive = new HashMap<String, Object>();
		for(Attribute attr : attrs) {
			directive.put(attr.getName(), attr.getValue());
		}
		
		String type = (String)directive.get("type");
		String classname = (String)directive.get("class");
		// With no type, a given class means object and otherwise map. The type name is then
		// replaced by its MetaInfo code, so an unknown name throws.
		if(type == null) {
			if(classname == null) {
				type = "map";
			} else {
				type = "object";
			}
		}
		directive.put("type", MetaInfo.Type.map(type));
		this.context.setDirective(path, directive);
		
		return null;
	}
	
	/**
	 * Only src[0] is read. For example, <config class="x.Y"><items type="list"/></config> gives
	 * directives for config (object, x.Y) and config/items (list).
	 */
	public static XmlMeta getMetaConfig(Object... src) throws Exception {
		XmlMeta metaConfig = new XmlMeta();
		XmlMetaParser parser = new XmlMetaParser(metaConfig);
		Document doc = document(src[0]);
		iterate(doc.getRootElement(), parser);
		return metaConfig;
	}

}
