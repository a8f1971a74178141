/*
 * Groups a pre-sorted list of row maps into runs of consecutive rows that share the same GROUP
 * column values, and inserts a subtotal row after each run. filter first sorts the model's columns
 * into three instance lists by role. It then walks the rows, using isNewSum to compare each row
 * with the previous one, and either adds the row's SUM columns into the running subtotal or emits
 * that subtotal and starts a new one with initSumData. The lists and sumModle are instance state
 * rebuilt on each filter call, so isNewSum and initSumData rely on filter having filled them
 * first, and calls on one instance share them.
 */
package com.renreria.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSumUtils {

	private Map<String, Object> sumModle = null;
	
	/**
	 * 汇总,排序后汇总
	 * @param store
	 * @param sumModle
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, Object>> filter(List<Map<String, Object>> store, Map<String, Object> sumModle) throws Exception{
		List<Map<String, Object>> result=new ArrayList<Map<String, Object>>();
		Map<String, Object> lastData = new HashMap<String, Object>();
		Map<String, Object> sumData = new LinkedHashMap<String, Object>();
		// With a null or empty model, the input list itself is returned unchanged.
		if(sumModle==null || sumModle.size()<=0){
			return store;
		}else{
			this.sumModle=sumModle;
			groupList.clear();
			sumList.clear();
			otherList.clear();
			// Model values are compared by their string form, ignoring case; anything other than
			// GROUP or SUM goes to otherList, whose model value is copied as-is into subtotal
			// rows. A null model value throws NullPointerException here.
			for (Map.Entry<String, Object> entry : sumModle.entrySet()) {
				if(entry.getValue().toString().equalsIgnoreCase("GROUP")){
					groupList.add(entry.getKey());
				}else if(entry.getValue().toString().equalsIgnoreCase("SUM")){
					sumList.add(entry.getKey());				
				}else{
					otherList.add(entry.getKey());
				}
			}
			for(int i=0; i<store.size(); i++){
				Map<String, Object> map=store.get(i);
				if(i==0){
					sumData=initSumData(map);
				}else{
					if(!isNewSum(map, lastData)){
						for(int sumIndex=0; sumIndex<sumList.size(); sumIndex++){
							// The running total is reparsed from its stored Double, and
							// non-numeric row values are skipped, so a total of 3.0 plus "abc"
							// stays 3.0.
							Double value = Double.parseDouble(sumData.get(sumList.get(sumIndex)).toString());
							if(ExpressService.isNumValue(map.get(sumList.get(sumIndex)))){
								value=value+Double.parseDouble(map.get(sumList.get(sumIndex)).toString());	
							}
							sumData.put(sumList.get(sumIndex), value);
						} 
					}else{
						result.add(sumData);
						sumData=initSumData(map);
					}
				}
				result.add(map);
				lastData=map;
			}
			// Closes the last open group after the loop.
			result.add(sumData);
		}
		
		return result;
	}
	
	private List<String> groupList = new ArrayList<String>();
	private List<String> sumList = new ArrayList<String>();
	private List<String> otherList = new ArrayList<String>();
	/**
	 * Returns true when there is no previous row or when any GROUP column differs under
	 * String.valueOf, so a null and the text "null" count as equal. With no GROUP columns it
	 * returns false after the first row, making the whole store one group.
	 */
	public boolean isNewSum(Map<String, Object> map, Map<String, Object> lastData) throws Exception{
		boolean result=false;
		if(lastData.size()<=0){
			return true;
		}
		for(int groupIndex=0; groupIndex<groupList.size(); groupIndex++){
			String oral = String.valueOf(map.get(groupList.get(groupIndex)));
			String last = String.valueOf(lastData.get(groupList.get(groupIndex)));
			if(!oral.equals(last)){
				result=true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * SUM columns start from this row's numeric value or 0.0, GROUP columns are copied from the
	 * row, and other columns take their model value. A null row yields only zeroed SUM columns.
	 * The LinkedHashMap keeps the order SUM, GROUP, other.
	 */
	public Map<String, Object> initSumData(Map<String, Object> map) throws Exception{
		Map<String, Object> sumData = new LinkedHashMap<String, Object>();
		if(map==null){
			for(int sumIndex=0; sumIndex<sumList.size(); sumIndex++){
				sumData.put(sumList.get(sumIndex), 0.0);
			}
			return sumData;
		}else{
			for(int sumIndex=0; sumIndex<sumList.size(); sumIndex++){
				Double value = 0.0;
				if(ExpressService.isNumValue(map.get(sumList.get(sumIndex)))){
					value=value+Double.parseDouble(map.get(sumList.get(sumIndex)).toString());	
				}
				sumData.put(sumList.get(sumIndex), value);
			}
			for(int groupIndex=0; groupIndex<groupList.size(); groupIndex++){
				sumData.put(groupList.get(groupIndex), map.get(groupList.get(groupIndex)));
			}
			for(int otherIndex=0; otherIndex<otherList.size(); otherIndex++){
				sumData.put(otherList.get(otherIndex), sumModle.get(otherList.get(otherIndex)));
			}
		}
		
		
		return sumData;
	}
}
