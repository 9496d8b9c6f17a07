package com.elvator.thirdapp.plugin.bean;

/**
 * 插件包中的一个插件
 */
public class PluginInfo {
}
