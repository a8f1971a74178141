/*
 * Builds a workFlow XML document as text from flat and nested string maps, and pulls values back
 * out of response text by searching for tag strings rather than parsing XML. getXmlStr writes flat
 * entries as simple elements, then writes each nested map through nodeXml as a wrapper element
 * holding child elements, with tree maps placed inside an attDocs element. Tag names come directly
 * from map keys; a key may carry attributes after a space, which strLength cuts off for the
 * closing tag.
 */
package com.renreria.util.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XMLStr {
	/**
	 * 生成insert的xml字符串主方法
	 * @param map
	 * @param mapArr
	 * @param mapTree
	 * @return
	 */
	public  String getXmlStr(Map<String,String> map,Map<String,Map<String,String>> mapArr,Map<String,Map<String,String>> mapTree){
		StringBuffer str=new StringBuffer();
		Iterator<String> iter=null;
		// These literals write a backslash before each quote, and the two characters backslash and
		// n instead of a line break, into the output.
		str.append("<?xml version=\\\"1.0\\\" encoding=\\\"utf-8\\\"?>\\n");
		str.append("<workFlow>\\n");
		String key="";
		/**
		 * node节点进行遍历
		 */
		if(map!=null){
			iter=map.keySet().iterator();
			while(iter.hasNext()) {
				key=iter.next(); 
				// Blank or null keys are skipped, and elements follow the map's iteration order.
				// Values pass through XMLUtils.replaceXMLSpecialChar; keys do not.
				if(key!=null && !"".equals(key.trim())){
					str.append("<");
					str.append(key);
					str.append(">");
					str.append(XMLUtils.replaceXMLSpecialChar(String.valueOf(map.get(key))));
					str.append("</");
					// A key such as attDoc name="2" opens as <attDoc name="2"> and closes as
					// </attDoc>.
					int len=strLength(key);
					str.append(key.substring(0,len));
					str.append(">");
					str.append("\\n");
				}
			}
		}
		
		/**
		 * node节点数组进行遍历
		 */
		if(mapArr!=null){
			nodeXml(mapArr,str);
		}
		
		/**
		 * node节点树形数组进行遍历
		 */
		if(mapTree!=null){
			str.append("<");
			str.append("attDocs");
			str.append(">");
			str.append("\\n");
			nodeXml(mapTree,str);
			str.append("</");
			str.append("attDocs");
			str.append(">");
			str.append("\\n");
		}
		str.append("</workFlow>");
		return str.toString();
	}
	
	/**
	 * 获取str中空格前字符串的长度
	 * @param str
	 * @return
	 */
	private int strLength(String str){
		// Returns the length up to the first space, or the whole length when there is no space.
		int length=0;
		if(str.indexOf(" ")==-1){
			length=str.length();
		}else{
			length=str.indexOf(" ");
		}
		return length;
	}
	
	/**
	 * 节点为数组情况下,获取xml字符串
	 * @param map
	 * @param str
	 */
	private void nodeXml(Map<String,Map<String,String>> map,StringBuffer str){
		String key="",mkey="";
		Map<String, String> mArr=null;
		Iterator<String> valIter=null;
		Iterator<String> iter=map.keySet().iterator();
		while(iter.hasNext()) {
			key=iter.next(); 
			String key2=key;
			// The text before the first underscore becomes the element name, so keys doc_1 and
			// doc_2 both write <doc>. A null outer key throws NullPointerException here.
			if(key.indexOf("_")!=-1){
				key2=key.substring(0,key.indexOf("_"));
			}
			if(key!=null && !"".equals(key.trim())){
				str.append("<");
				str.append(key2);
				str.append(">");
				str.append("\\n");
				mArr=map.get(key);
				// A null inner map throws NullPointerException.
				valIter=mArr.keySet().iterator();
				while(valIter.hasNext()){
					mkey=valIter.next();
					if(mkey!=null && !"".equals(mkey.trim())){
						str.append("<");
						str.append(mkey);
						str.append(">");
						str.append(XMLUtils.replaceXMLSpecialChar(String.valueOf(mArr.get(mkey))));
						str.append("</");
						int len=strLength(mkey);
						str.append(mkey.substring(0,len));
						str.append(">");
						str.append("\\n");
					}
				}
				str.append("</");
				int len=strLength(key2);
				str.append(key2.substring(0,len));
				str.append(">");
				str.append("\\n");
			}     
		}
	}
	
	/**
	 * 解析工作流查询结果
	 * @param str
	 * @return
	 */
	public Map<String,String> analysisPaperResult(String str){
		// All spaces are removed first, so values also lose their inner spaces.
		// "<INSTANCEID>12</INSTANCEID>" gives "12". A missing tag makes indexOf return -1 and
		// substring throw StringIndexOutOfBoundsException.
		str=str.replaceAll(" ","");
		String instanceid=str.substring(str.indexOf("<INSTANCEID>"),str.indexOf("</INSTANCEID>"));
		instanceid=instanceid.replaceAll("<INSTANCEID>","");
		String errorMsg=str.substring(str.indexOf("<ERRORMSG>"),str.indexOf("</ERRORMSG>"));
		errorMsg=errorMsg.replaceAll("<ERRORMSG>","");
		Map<String,String> map=new HashMap<String,String>();
		map.put("instanceid",instanceid);
		map.put("errorMsg",errorMsg);
		return map;
	}
	
	
	public String getSubStr(String str,String parameter){
	    if(parameter!=null && !"".equals(parameter.trim())){
	    	str=str.replaceAll(" ","");
	    	String start="<"+parameter+">";
	    	// This end tag contains a backslash, so the search matches the text "<\/name>", while
	    	// getSubStr2 matches "</name>". In both, start is treated by replaceAll as a regular
	    	// expression.
	    	String end="<\\/"+parameter+">";
	    	String result=str.substring(str.indexOf(start),str.indexOf(end));
	    	result=result.replaceAll(start,"");
	    	return result;
	    }
		return "";
	}
	
	public String getSubStr2(String str,String parameter){
	    if(parameter!=null && !"".equals(parameter.trim())){
	    	str=str.replaceAll(" ","");
	    	String start="<"+parameter+">";
	    	String end="</"+parameter+">";
	    	String result=str.substring(str.indexOf(start),str.indexOf(end));
	    	result=result.replaceAll(start,"");
	    	return result;
	    }
		return "";
	} 
	
	
	public Map<String,String> getSubXml(String str,String parameter){
		Map<String,String> map=new HashMap<String,String>();
		if(parameter!=null && !"".equals(parameter.trim())){
			// The first two split pieces are skipped. In each later piece, the key lies between
			// the first single quote and "'>", and the value between the first > and the next <,
			// so " name='a'>1</x" gives a=1.
			String[] strs=str.split("<"+parameter);
			for(int i=2;i<strs.length;i++){
				String temp=strs[i];
				String key=temp.substring(temp.indexOf("'")+1,temp.indexOf("'>"));
				String value=temp.substring(temp.indexOf(">")+1,temp.indexOf("<"));
				map.put(key,value);
			}
			return map;
		}
		return null;
	}
	
	public Map<String,String> getSubXmlOa(String str,String parameter){
		Map<String,String> map=new HashMap<String,String>();
		if(parameter!=null && !"".equals(parameter.trim())){
			String[] strs=str.split("<"+parameter);
			for(int i=2;i<strs.length;i++){
				String temp=strs[i];
				// The key runs from the first quote up to the last underscore, so " id='f_1'>v</x"
				// gives f=v.
				String key=temp.substring(temp.indexOf("'")+1,temp.lastIndexOf("_"));
				String value=temp.substring(temp.indexOf(">")+1,temp.indexOf("<"));
				map.put(key,value);
			}
			return map;
		}
		return null;
	}
	
	/**
	 * Builds sample maps in the shape getXmlStr takes, including a key that carries an attribute.
	 */
	public static void main(String[] args) {
		Map<String,String> map=new HashMap<String,String>();
		Map<String,Map<String,String>> mapArr=new HashMap<String,Map<String,String>>();
		map.put("userid","admin00");
		map.put("DOCNAME","fieldvalue");
		Map<String,String> map2=new HashMap<String,String>();
		map2.put("attDoc name=\"2\"","attDoc1");
		map2.put("attDoc2","attDoc2");
		mapArr.put("PAPERATTACH",map2);
	}
}
