/*
 * Plain holder pairing a field's name with its type name, both strings set and read through
 * getters and setters.
 */
package com.renreria.util.xml;

/**
 * 数据字段：字段名与类型
 */
public class DataField {

	private String fieldName;
	private String fieldType;

	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

}
