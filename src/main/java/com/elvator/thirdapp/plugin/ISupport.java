/*
 * Services the host gives a plug-in: the root node and context, lookups and clicks by cmdNode,
 * setting text, speech, opening screens and running guided task files. cmdNode is the shared way
 * of naming a node: the plug-in describes the node as JSON and the host finds or clicks the nodes
 * that fit. An AutomationTask's params usually hold such a cmdNode as well. executeSOP is given
 * the plug-in itself, so the host can call back its executeTask for steps only the plug-in knows.
 */
package com.elvator.thirdapp.plugin;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.List;

/**
 * 读屏应用交给插件的服务：屏幕节点、点击、朗读、打开界面和引导任务。
 * cmdNode 是描述节点的 JSON：className、desc、text、childCount、index、matcheWithEquals、visibleToUser。
 */
public interface ISupport {

	AccessibilityNodeInfoCompat getRoot();

	Context getContext();

	String getLastScreenPkgName();

	/**
	 * 把 root 之下与 cmdNode 相符的节点按树的顺序加入 result
	 */
	void findAllMatchesNodes(String cmdNode, AccessibilityNodeInfoCompat root, List<AccessibilityNodeInfoCompat> result);

	AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNode, boolean fresh);

	/**
	 * 依次查找，返回第一个找到的节点
	 */
	AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String[] cmdNodes);

	boolean clickCmdNode(String cmdNode, boolean fresh);

	boolean clickCmdNode(String cmdNode, boolean fresh, int which);

	boolean doSetTextAction(AccessibilityNodeInfoCompat node, String text);

	void recycleNodes(AccessibilityNodeInfoCompat node);

	void speak(int level, String text, int mode, ISpeakCallback callback);

	void speakNow(String text);

	void speakNowToEnd(String text);

	void stop(int level, int finishType);

	void clearRemainSpeakItems();

	void launchActivityWithIntent(Intent intent, String title);

	/**
	 * 执行引导任务文件，插件自己的步骤交给 plugin.executeTask
	 */
	void executeSOP(IPlugin plugin, MenuItem menuItem, File file);
}
