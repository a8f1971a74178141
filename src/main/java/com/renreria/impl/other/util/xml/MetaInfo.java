/*
 * Defines the integer type codes used by XML meta directives and elements, and maps a type name to
 * its code.
 */
package com.renreria.impl.other.util.xml;

import java.util.HashMap;

public class MetaInfo {
	
	private MetaInfo() { 
		super();     
	}
	
	/**
	 * Each code is a distinct bit. property has no name entry, so XmlMeta chooses PROPERTY only
	 * from an element's name.
	 */
	public static class Type {
		public final static int STRING = 1;
		public final static int INT = 1 << 1;
		public final static int DOUBLE = 1 << 2;
		public final static int BOOLEAN = 1 << 3;
		public final static int MAP = 1 << 4;
		public final static int ENTRY = 1 << 5;
		public final static int LIST = 1 << 6;
		public final static int ARRAY = 1 << 7;
		public final static int OBJECT = 1 << 8;
		public final static int PROPERTY = 1 << 9;
		
		public final static int OTHER = 1 << 12;
		
		public final static HashMap<String, Integer> map = new HashMap<String, Integer>();
		
		static {
			map.put("string", STRING);
			map.put("int", INT);
			map.put("double", DOUBLE);
			map.put("boolean", BOOLEAN);
			map.put("map", MAP);
			map.put("entry", ENTRY);
			map.put("list", LIST);
			map.put("array", ARRAY);
			map.put("object", OBJECT);
			map.put("other", OTHER);
		}
		
		/**
		 * A name not in the table yields null, which throws NullPointerException when unboxed to
		 * int.
		 */
		public static int map(String type){
			return map.get(type);
		}
		
	}

}
