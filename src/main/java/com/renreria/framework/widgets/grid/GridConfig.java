package com.renreria.framework.widgets.grid;

/**
 * @className：GridConfig.java
 */
public class GridConfig {
	String tableId="";
	String userId="";
	String colHide="";
	String colSort="";
	String colSeq="";
	String colWidth="";
	String other="";
	
	/**
	 * @return the tableId
	 */
	public String getTableId() {
		return tableId;
	}
	/**
	 * @param tableId the tableId to set
	 */
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @return the colHide
	 */
	public String getColHide() {
		return colHide;
	}
	/**
	 * @param colHide the colHide to set
	 */
	public void setColHide(String colHide) {
		this.colHide = colHide;
	}
	/**
	 * @return the colSort
	 */
	public String getColSort() {
		return colSort;
	}
	/**
	 * @param colSort the colSort to set
	 */
	public void setColSort(String colSort) {
		this.colSort = colSort;
	}
	/**
	 * @return the colSeq
	 */
	public String getColSeq() {
		return colSeq;
	}
	/**
	 * @param colSeq the colSeq to set
	 */
	public void setColSeq(String colSeq) {
		this.colSeq = colSeq;
	}
	/**
	 * @return the colWidth
	 */
	public String getColWidth() {
		return colWidth;
	}
	/**
	 * @param colWidth the colWidth to set
	 */
	public void setColWidth(String colWidth) {
		this.colWidth = colWidth;
	}
	/**
	 * @return the other
	 */
	public String getOther() {
		return other;
	}
	/**
	 * @param other the other to set
	 */
	public void setOther(String other) {
		this.other = other;
	}
}
