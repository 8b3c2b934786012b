/*
 * Immutable holder of three strings, gift, name and info, fixed at construction and exposed only
 * through getters.
 */
package com.raldator.sdk.app.model;

public class Package {

	private String gift;
	private String name;
	private String info;

	public Package(String gift, String name, String info) {
		this.gift = gift;
		this.name = name;
		this.info = info;
	}

	public String getGift() {
		return gift;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}
}
