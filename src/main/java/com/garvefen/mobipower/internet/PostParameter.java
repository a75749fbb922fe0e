package com.garvefen.mobipower.internet;

/**
 * One name/value pair of a query string or form.
 */
public class PostParameter {

	String name;
	String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public PostParameter(String name, int value) {
		this(name, String.valueOf(value));
	}
}
