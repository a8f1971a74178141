/*
 * Names the four value kinds that type names are mapped to.
 */
package com.renreria.util.xml;

public enum DataType {
	Int, String, Float, Long
}
