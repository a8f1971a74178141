/*
 * Maps database or schema type names to DataType kinds, and builds field lists and sum models from
 * comma-separated strings. getDataSum produces the column-to-role map that DataSumUtils.filter
 * reads.
 */
package com.renreria.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTypeUtils {
	/**
	 * Matching trims the name and ignores case, and unknown names fall back to String. "int" maps
	 * to Float while "integer" maps to Int, and "datetime" maps to String. A null type throws
	 * NullPointerException.
	 */
	public static DataType objectTypeToDbType(String type){
		if(type.trim().equalsIgnoreCase("numeric identity")||type.trim().equalsIgnoreCase("tinyint")||		
			type.trim().equalsIgnoreCase("integer")||type.trim().equalsIgnoreCase("boolean")){
				return DataType.Int;
		}else if(type.trim().equalsIgnoreCase("nvarchar")||type.trim().equalsIgnoreCase("varchar2")||				 
				 type.trim().equalsIgnoreCase("varchar")||type.trim().equalsIgnoreCase("nchar")||
				 type.trim().equalsIgnoreCase("char")||type.trim().equalsIgnoreCase("string")||
				 type.trim().equalsIgnoreCase("datetime")){
				return DataType.String;
		}else if(type.trim().equalsIgnoreCase("decimal")||type.trim().equalsIgnoreCase("float")||			
				 type.trim().equalsIgnoreCase("int")||type.trim().equalsIgnoreCase("double")||							 
				 type.trim().equalsIgnoreCase("number")||type.trim().equalsIgnoreCase("numeric")){
				return DataType.Float;
		}else if(type.trim().equalsIgnoreCase("long")){
				return DataType.Long;
		}else{
			return DataType.String;
		}
	}
	
	public static List<DataField> getDataFields(String[] fieldNames, String[] fieldTypes){
		List<DataField> fields = new ArrayList<DataField>();
		// Names and types are paired by index: a shorter types array throws
		// ArrayIndexOutOfBoundsException, and extra types are ignored.
		for(int i=0; i<fieldNames.length; i++){
			DataField dataField = new DataField();
			dataField.setFieldName(fieldNames[i]);
			dataField.setFieldType(fieldTypes[i]);
			fields.add(dataField);
		}
		return fields;
	}
	
	public static List<DataField> getDataFields(String fieldName, String fieldType){
		// Pieces are not trimmed, so "a, b" yields the name " b"; trailing empty pieces are
		// dropped by split.
		String[] fieldNames = fieldName.split(",");
		String[] fieldTypes = fieldType.split(",");
		return getDataFields(fieldNames, fieldTypes);
	}
	
	/**
	 * For example, "dept,amt,label" with "GROUP,SUM,Total" gives dept=GROUP, amt=SUM, label=Total;
	 * the HashMap does not keep that order.
	 */
	public static Map<String, Object> getDataSum(String fieldName,String sumType){
		Map<String, Object> sum = new HashMap<String, Object>();
		String[] fieldNames = fieldName.split(",");
		String[] sumTypes = sumType.split(",");
		for(int i=0; i<fieldNames.length; i++){
			sum.put(fieldNames[i], sumTypes[i]);
		}
		return sum;
	}
}
