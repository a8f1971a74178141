/*
 * A plain holder for one drop-down option: an id, display text and a value, each a string read and
 * set through accessors with no checks.
 */
package com.renreria.system.service.autoHitSelect;

/**
 * 下拉选项
 */
public class SelectOption {

	private String id;
	private String text;
	private String value;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
