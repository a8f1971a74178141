/*
 * Builds an object graph from XML, one value per element, guided by directives keyed by element
 * path, such as those XmlMetaParser loads. An element's type comes from its directive; without one
 * it comes from its name (entry, property) or its type attribute, defaulting to string. Each value
 * is stored in the walk's shared map under its path and attached to the value stored under its
 * parent's path. The top element's value becomes the context that parse returns.
 */
package com.renreria.impl.other.util.xml;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XmlMeta extends XmlIterateParser<Object> {
	/**
	 * Maps a path such as config/items to the attributes of the matching meta element; its type
	 * entry is an Integer code and its class entry a class name.
	 */
	protected Map<String, Map<String, Object>> path_directive = new HashMap<String, Map<String, Object>>();
	
	public XmlMeta(){super(null);}
	
	public XmlMeta(Object context){super(context);};

	public Map<String, Map<String, Object>> getPath_directive() {return path_directive;}

	public void setPath_directive(Map<String, Map<String, Object>> path_directive) {this.path_directive = path_directive;}
	
	/**
	 * a/b/c gives a/b; a path with no slash past index 0 comes back unchanged.
	 */
	public static String getDirectParentPath(String curPath) {
		int slashIndex = curPath.lastIndexOf('/');
		return slashIndex > 0 ? curPath.substring(0, slashIndex) : curPath;
	}
	
	/**
	 * Steps up index levels: for a/b/c, index 0 gives a/b/c and index 1 gives a/b. A negative
	 * index, or one that reaches the top, gives the first segment a.
	 */
	public static String getParentPath(String curPath, int index) {
		if (index < 0) {
			int slashIndex = curPath.indexOf('/');
			return slashIndex > 0 ? curPath.substring(0, slashIndex) : curPath;
		}
				
		char[] d = curPath.toCharArray();
		int slashIndex = d.length - 1;
		char curRead;
		do {
			if(index <= 0) {
				return new String(d, 0, slashIndex + 1);
			}
			curRead = d[slashIndex--];
			if(curRead == '/') {
				index--;
			}
		} while(slashIndex != 0);
		slashIndex = curPath.indexOf('/');
		return slashIndex > 0 ? curPath.substring(0, slashIndex) : curPath;
	}
	
	public Map<String, Object> getDirective(String path)  {return this.path_directive.get(path);}
	
	public Map<String, Object> setDirective(String path, Map<String, Object> directive)  {return this.path_directive.put(path, directive);}
	
	public Map<String, Object> getParentDirective(String curPath, int index) {return this.path_directive.get(getParentPath(curPath, index));}
	
	public Object parse(Element root){
		try {
			iterate(root, this);
			return this.context;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * A null classname returns defaultvalue itself. An array defaultvalue gives an array of
	 * classname with the same length; otherwise the declared constructor taking ctorargs is used,
	 * the no-arg one when none are given.
	 */
	protected static Object generateObject(Object defaultvalue, String classname, Object... ctorargs) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		if(classname == null)
			return defaultvalue;
		Class<?> clazz = Class.forName(classname);
		Constructor<?> ctor;
		Object obj = null;
		// With no ctorargs, the varargs parameter is an empty array, not null, so a non-array
		// default still takes this branch and uses the declared no-arg constructor. Parameter
		// types are the arguments' exact runtime classes.
		if (ctorargs != null && !(defaultvalue instanceof Object[]))  {
			Class[] ctortypes = new Class[ctorargs.length];
			for( int i = 0; i < ctortypes.length; i++)
				ctortypes[i] = ctorargs[i].getClass();
			ctor = clazz.getDeclaredConstructor(ctortypes);
			ctor.setAccessible(true);
			obj = ctor.newInstance(ctorargs);
			return obj;
		}
		if(defaultvalue.getClass().isArray()){
			obj = Array.newInstance(clazz, Array.getLength(defaultvalue));
		}else {
			obj = clazz.newInstance();
		}
		return obj;
	}
	
	@Override
	public Object parse(Element element, Element parent, String parentPath, String path, Map<String, Object> parse_args) throws Exception {

        List<Attribute> attrs = element.attributes();
        Map<String, String> attrmap = new HashMap<>();
        for (Attribute attr : attrs) {
            attrmap.put(attr.getName(), attr.getValue());
        }
        String nodename = element.getName();
		int type = 0;
		String classname = null;
		String typestr = null;
		// A directive for this path takes precedence over the element's name and its type
		// attribute.
		Map<String, Object> directive = path_directive.get(path);
		if(directive == null){
			if("entry".equals(nodename)){
				type = MetaInfo.Type.ENTRY;
			}else if("property".equals(nodename)) {
				type = MetaInfo.Type.PROPERTY;
			}else {
				typestr = attrmap.get("type");
				type = typestr == null ? MetaInfo.Type.STRING : MetaInfo.Type.map(typestr);
			}
		} else {
			type = (Integer)directive.get("type");
			classname = (String)directive.get("class");
		}
		String key = attrmap.get("key");
		String value = attrmap.get("value");
		String text = element.getText();
		Object curobj = null;
		// Parents are found by path. This works because each element is handled just before its
		// own subtree, so a shared path still points to the latest sibling when that sibling's
		// children arrive.
		Object parentobj = parse_args.get(parentPath);
		// For scalar types the value attribute wins over the text: <n type="int" value="8">9</n>
		// gives 8, and unparsable text throws NumberFormatException. Without a class, map, list
		// and array become a HashMap, an ArrayList and an Object[] sized to the child count, and
		// object gives null.
		switch(type) {
		case MetaInfo.Type.STRING:
			curobj = value == null ? text : value;
			break;
		case MetaInfo.Type.INT:
			curobj = value == null ? text : value;
			curobj = Integer.parseInt((String)curobj);
			break;
		case MetaInfo.Type.DOUBLE:
			curobj = value == null ? text : value;
			curobj = Double.parseDouble((String)curobj);
			break;
		case MetaInfo.Type.BOOLEAN:
			curobj = value == null ? text : value;
			curobj = Boolean.parseBoolean((String)curobj);
			break;
		case MetaInfo.Type.MAP:
			// Every attribute, including type and key, is copied into the new map as a string
			// entry.
			curobj = generateObject(new HashMap<>(), classname);
			((Map)curobj).putAll(attrmap);
			break;
		case MetaInfo.Type.ENTRY://an entry puts its value straight into the parent map
			break;
		case MetaInfo.Type.PROPERTY://a property sets its value on the parent under its key
			curobj = value == null ? text : value;
			nodename = key == null ? nodename : key;
			break;
		case MetaInfo.Type.LIST:
			curobj = generateObject(new ArrayList<>(), classname);
			break;
		case MetaInfo.Type.ARRAY:
			int arraylen = element.elements().size();
			curobj = generateObject(new Object[arraylen], classname);
			break;
		case MetaInfo.Type.OBJECT:
			curobj = generateObject(null, classname);
			break;
		default:
			throw new IllegalArgumentException("no such type " + type + ", nodename " + nodename);
		}
        if(parentobj != null) {
            if (parentobj instanceof Map) {
				// For a map parent, the key is the key attribute, or else the element name; a
				// repeated key overwrites the earlier value.
				key = key == null ? nodename : key;
				if(MetaInfo.Type.ENTRY == type) {
					value = value == null ? text : value;
					((Map) parentobj).put(key, value);
				} else
					((Map) parentobj).put(key, curobj);
			} else if (parentobj instanceof List) {
				((List) parentobj).add(curobj);
			} else if (parentobj.getClass().isArray()){
				Object[] array = (Object[])parentobj;
				Object[] narray = null;
				int i;
				int arrayindex = array.length;
				// For an array parent, the value goes into the first null slot, so slots fill in
				// child order.
				for(i = 0; i < array.length; i++) {
					if(array[i] == null) {
						arrayindex = i;
						break;
					}
				}
				if(array.length == arrayindex) {
					narray = new Object[array.length << 1];
					System.arraycopy(array, 0, narray, 0, array.length);
					array = narray;
				}
				array[arrayindex] = curobj;
			} else {
				// For any other parent, the field named like the element is set; for a property
				// that is its key. Superclasses are searched too, and if no class up to Object has
				// the field, the value is dropped.
				Class<?> parentclass = parentobj.getClass();;
				while(parentclass != Object.class){
					Field field;
					try {
						field = parentclass.getDeclaredField(nodename);
					} catch (NoSuchFieldException e) {
						field = null;
					}
					if(field == null) {
						parentclass = parentclass.getSuperclass();
						continue;
					}
					field.setAccessible(true);
					field.set(parentobj, curobj);
					break;
				}
			}
		}
		
		// The top element has a null parent when it is the document root; its value becomes the
		// context and is also stored under root.
		if(parent == null) {
			this.context = curobj;
            parse_args.put("root", curobj);
        }
        parse_args.put(path, curobj);

        return this.context;
	}
}
