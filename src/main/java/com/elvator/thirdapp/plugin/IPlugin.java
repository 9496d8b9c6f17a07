/*
 * Contract between the screen reader and a plug-in. The host uses getPackageName and isMatch to
 * decide whether the page belongs to the plug-in. It lists getMenuItems filtered by isVisible and
 * hands the chosen item to onMenuSelected. It also forwards accessibility events, keys and
 * gestures, and stops offering a gesture once a plug-in's onGesture returns true.
 */
package com.elvator.thirdapp.plugin;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.List;

/**
 * 读屏应用加载的插件：判断页面、提供菜单、接收事件和手势
 */
public interface IPlugin {

	int getType();

	String getName();

	/**
	 * 当前页面是否由本插件处理
	 */
	boolean isMatch(ISupport iSupport);

	/**
	 * LiveSession's openMenu compares this with the last screen's package before it calls isMatch.
	 */
	String getPackageName();

	int getVesionCode();

	/**
	 * 菜单快捷键标识
	 */
	String getMenuOrderKey();

	List<MenuItem> getMenuItems();

	boolean isVisible(MenuItem menuItem);

	void onMenuSelected(ISupport iSupport, MenuItem menuItem);

	boolean isRunning();

	void onAccessibilityEvent(AccessibilityEvent event);

	boolean onKeyEvent(KeyEvent event);

	/**
	 * @return true 时手势已被插件处理
	 */
	boolean onGesture(int gesture);

	/**
	 * 执行引导任务中属于插件自己的步骤，keyword 是用户输入的文字
	 */
	ExeResult executeTask(AutomationTask automationTask, String keyword) throws Exception;
}
