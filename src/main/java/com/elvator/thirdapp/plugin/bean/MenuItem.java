/*
 * Menu entry the host lists and hands back on selection. id and name are fixed at construction,
 * while successPrompt stays null until it is set.
 */
package com.elvator.thirdapp.plugin.bean;

/**
 * 读屏菜单中的一项，id 由插件决定
 */
public class MenuItem {

	private final int id;
	private final String name;
	private String successPrompt;

	public MenuItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSuccessPrompt() {
		return successPrompt;
	}

	public void setSuccessPrompt(String successPrompt) {
		this.successPrompt = successPrompt;
	}
}
