/*
 * Plain holder for one guided-task step; both fields stay null until set, and IPlugin.executeTask
 * receives it together with the user's keyword.
 */
package com.elvator.thirdapp.plugin.bean;

/**
 * 引导任务文件中的一步：动作名和它的参数（多为 cmdNode）
 */
public class AutomationTask {

	private String action;
	private String params;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
