// Stand-in for the host screen-reader app (the host is not part of this project): one accessibility
// node of its stand-in screen. Children are read from the tree each time, so a row added to or taken
// from a list shows on the next read, and refresh() is false once the node has left the screen.
package com.elvator.phoneapp;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ScreenNode extends AccessibilityNodeInfo {

	private final HostSupport host;
	private final String id;
	private final String className;
	private String text;
	private final String desc;
	private final Rect bounds = new Rect();
	private final boolean visible;
	private final List<ScreenNode> children = new ArrayList<>();
	private ScreenNode parent;
	/** Set on the root that the screen shows. */
	boolean onScreen;

	/**
	 * A node from JSON: id, className (android.view.View when absent), text, desc, bounds
	 * [left, top, right, bottom], visible (true when absent) and children.
	 */
	public ScreenNode(HostSupport host, JSONObject json) {
		this.host = host;
		id = json.getString("id");
		className = json.containsKey("className") ? json.getString("className") : "android.view.View";
		text = json.getString("text");
		desc = json.getString("desc");
		JSONArray box = json.getJSONArray("bounds");
		if (box != null) {
			bounds.set(box.getIntValue(0), box.getIntValue(1), box.getIntValue(2), box.getIntValue(3));
		}
		visible = !Boolean.FALSE.equals(json.getBoolean("visible"));
		JSONArray kids = json.getJSONArray("children");
		setChildren(kids == null ? new JSONArray() : kids);
	}

	/**
	 * Replaces the children; the old ones leave the screen.
	 */
	public void setChildren(JSONArray kids) {
		for (ScreenNode child : children) {
			child.parent = null;
		}
		children.clear();
		for (int i = 0; i < kids.size(); i++) {
			ScreenNode child = new ScreenNode(host, kids.getJSONObject(i));
			child.parent = this;
			children.add(child);
		}
	}

	public ScreenNode findById(String wanted) {
		if (wanted.equals(id)) {
			return this;
		}
		for (ScreenNode child : children) {
			ScreenNode found = child.findById(wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	List<ScreenNode> children() {
		return children;
	}

	int indexInParent() {
		return parent == null ? 0 : parent.children.indexOf(this);
	}

	String label() {
		return desc != null ? desc : text != null ? text : className;
	}

	@Override
	public CharSequence getClassName() {
		return className;
	}

	@Override
	public CharSequence getText() {
		return text;
	}

	@Override
	public CharSequence getContentDescription() {
		return desc;
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public AccessibilityNodeInfo getChild(int index) {
		return index < children.size() ? children.get(index) : null;
	}

	@Override
	public void getBoundsInScreen(Rect outBounds) {
		outBounds.set(bounds);
	}

	@Override
	public boolean isVisibleToUser() {
		return visible;
	}

	@Override
	public boolean refresh() {
		ScreenNode top = this;
		while (top.parent != null) {
			top = top.parent;
		}
		return top.onScreen;
	}

	@Override
	public boolean performAction(int action) {
		return performAction(action, null);
	}

	@Override
	public boolean performAction(int action, Bundle arguments) {
		switch (action) {
		case ACTION_CLICK:
			host.record("点击：" + label());
			return true;
		case ACTION_SET_TEXT:
			CharSequence value = arguments == null ? null : arguments.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
			text = value == null ? null : value.toString();
			host.record("输入：" + text);
			return true;
		case ACTION_FOCUS:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A node is itself only (the framework compares node ids, which the stand-in has none of).
	 */
	@Override
	public boolean equals(Object other) {
		return this == other;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	/**
	 * The nodes live in the screen's tree: nothing to give back.
	 */
	@Override
	public void recycle() {
	}
}
