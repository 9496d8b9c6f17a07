/*
 * Result holder whose success stays false until setSuccess(true) is called.
 */
package com.elvator.thirdapp.plugin.bean;

/**
 * 插件执行一步引导任务的结果
 */
public class ExeResult {

	private boolean success;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
