/*
 * Groups the plug-ins offered for one app package; a plain bean whose fields stay null until set,
 * with pluginInfos kept as given.
 */
package com.elvator.thirdapp.plugin.bean;

import java.util.List;

/**
 * 一个应用包名下的插件信息，交给读屏应用
 */
public class PPluginInfo {

	private String packageName;
	private List<PluginInfo> pluginInfos;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public List<PluginInfo> getPluginInfos() {
		return pluginInfos;
	}

	public void setPluginInfos(List<PluginInfo> pluginInfos) {
		this.pluginInfos = pluginInfos;
	}
}
