// Stand-in for the host screen-reader app (the host is not part of this project): the ISupport it
// hands to its plug-ins, working over a stand-in screen of ScreenNodes, with a speech queue whose
// utterances finish on the main looper. What it says and does is kept, in order, in transcript.
package com.elvator.phoneapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.LiveMsgType;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HostSupport implements ISupport {

	/** How long the stand-in takes to speak one character. */
	private static final long MILLIS_PER_CHAR = 150;

	public final List<String> transcript = new ArrayList<>();

	private final Context context;
	private final String packageName;
	private ScreenNode root;
	private String typedText;

	public HostSupport(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName;
		Config.init(context);
	}

	void record(String line) {
		transcript.add(line);
	}

	/**
	 * Loads a plug-in: copies the guided-task files that it ships under plugin/&lt;its package&gt;/
	 * into the host's files folder.
	 */
	public void loadPlugin(IPlugin plugin) throws IOException, URISyntaxException {
		String folder = "plugin/" + plugin.getPackageName();
		File target = new File(context.getFilesDir(), folder);
		target.mkdirs();
		File[] files = new File(plugin.getClass().getClassLoader().getResource(folder).toURI()).listFiles();
		for (File file : files) {
			Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public void setScreen(ScreenNode screen) {
		if (root != null) {
			root.onScreen = false;
		}
		root = screen;
		root.onScreen = true;
	}

	public ScreenNode getScreen() {
		return root;
	}

	/**
	 * The text that the user types when a guided task asks for one.
	 */
	public void typeText(String text) {
		typedText = text;
	}

	@Override
	public AccessibilityNodeInfoCompat getRoot() {
		return root == null ? null : AccessibilityNodeInfoCompat.wrap(root);
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public String getLastScreenPkgName() {
		return packageName;
	}

	// ---- cmd nodes: JSON with className, desc, text (equal when matcheWithEquals, else contained),
	// childCount (2147483647 for any), index (-1 or absent for any position among the parent's
	// children) and visibleToUser (true: visible nodes only).

	private static boolean matchesText(String wanted, String actual, boolean equals) {
		return wanted == null || actual != null && (equals ? wanted.equals(actual) : actual.contains(wanted));
	}

	private static boolean matches(JSONObject cmd, ScreenNode node) {
		boolean equals = cmd.getBooleanValue("matcheWithEquals");
		String className = cmd.getString("className");
		int childCount = cmd.containsKey("childCount") ? cmd.getIntValue("childCount") : Integer.MAX_VALUE;
		int index = cmd.containsKey("index") ? cmd.getIntValue("index") : -1;
		return (className == null || className.contentEquals(node.getClassName()))
				&& matchesText(cmd.getString("desc"), (String) node.getContentDescription(), equals)
				&& matchesText(cmd.getString("text"), (String) node.getText(), equals)
				&& (childCount == Integer.MAX_VALUE || childCount == node.getChildCount())
				&& (index == -1 || index == node.indexInParent())
				&& (!cmd.getBooleanValue("visibleToUser") || node.isVisibleToUser());
	}

	private static void collect(JSONObject cmd, ScreenNode node, List<ScreenNode> found) {
		if (matches(cmd, node)) {
			found.add(node);
		}
		for (ScreenNode child : node.children()) {
			collect(cmd, child, found);
		}
	}

	/**
	 * The match number which (from 0, in tree order; -1 takes the last) on the screen, or null.
	 */
	private ScreenNode find(String cmdNode, int which) {
		List<ScreenNode> found = new ArrayList<>();
		if (root != null) {
			collect(JSON.parseObject(cmdNode), root, found);
		}
		if (which == -1) {
			which = found.size() - 1;
		}
		return which >= 0 && which < found.size() ? found.get(which) : null;
	}

	@Override
	public void findAllMatchesNodes(String cmdNode, AccessibilityNodeInfoCompat root, List<AccessibilityNodeInfoCompat> result) {
		List<ScreenNode> found = new ArrayList<>();
		collect(JSON.parseObject(cmdNode), (ScreenNode) root.getInfo(), found);
		for (ScreenNode node : found) {
			result.add(AccessibilityNodeInfoCompat.wrap(node));
		}
	}

	/**
	 * fresh asks for the window to be read again first; the stand-in's screen is always current,
	 * so it searches the same either way.
	 */
	@Override
	public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNode, boolean fresh) {
		ScreenNode node = find(cmdNode, 0);
		return node == null ? null : AccessibilityNodeInfoCompat.wrap(node);
	}

	@Override
	public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String[] cmdNodes) {
		for (String cmdNode : cmdNodes) {
			AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNode, true);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	@Override
	public boolean clickCmdNode(String cmdNode, boolean fresh) {
		return clickCmdNode(cmdNode, fresh, 0);
	}

	/**
	 * fresh as in getAccessibilityNodeInfoCompatByCmdNode; which is the match to click (from 0, in
	 * tree order; -1 the last).
	 */
	@Override
	public boolean clickCmdNode(String cmdNode, boolean fresh, int which) {
		ScreenNode node = find(cmdNode, which);
		return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
	}

	@Override
	public boolean doSetTextAction(AccessibilityNodeInfoCompat node, String text) {
		Bundle arguments = new Bundle();
		arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
		return node.performAction(AccessibilityNodeInfoCompat.ACTION_SET_TEXT, arguments);
	}

	@Override
	public void recycleNodes(AccessibilityNodeInfoCompat node) {
		// The stand-in's nodes live in its tree: nothing to give back.
	}

	// ---- speech: one utterance plays at a time; the rest wait in the queue.

	private static class Utterance {
		final int id;
		final int level;
		final String text;
		final ISpeakCallback callback;

		Utterance(int id, int level, String text, ISpeakCallback callback) {
			this.id = id;
			this.level = level;
			this.text = text;
			this.callback = callback;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinkedList<Utterance> queue = new LinkedList<>();
	private Utterance playing;
	private int lastId;

	private final Runnable finishPlaying = new Runnable() {
		@Override
		public void run() {
			Utterance done = playing;
			playing = null;
			finished(done, 0);
			playNext();
		}
	};

	private void playNext() {
		if (playing != null || queue.isEmpty()) {
			return;
		}
		playing = queue.poll();
		record("说：" + playing.text);
		handler.postDelayed(finishPlaying, MILLIS_PER_CHAR * playing.text.length());
	}

	private void cut(int finishType) {
		if (playing == null) {
			return;
		}
		handler.removeCallbacks(finishPlaying);
		Utterance cut = playing;
		playing = null;
		finished(cut, finishType);
	}

	private static void finished(Utterance utterance, int finishType) {
		if (utterance.callback != null) {
			try {
				utterance.callback.onFinished(utterance.id, finishType);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queues the text at the given level; mode is how to queue it, and the stand-in always adds it
	 * after what is queued.
	 */
	@Override
	public void speak(int level, String text, int mode, ISpeakCallback callback) {
		queue.add(new Utterance(++lastId, level, text, callback));
		playNext();
	}

	/**
	 * Called by the plug-in through reflection for a live message; the stand-in speaks every type
	 * alike.
	 */
	public void speakLiveMsg(LiveMsgType type, String text, int level, ISpeakCallback callback) {
		speak(level, text, 1, callback);
	}

	@Override
	public void speakNow(String text) {
		speakNowToEnd(text);
	}

	/**
	 * Cuts what plays (finishType 1) and speaks the text at once, at level 0; the queue waits.
	 */
	@Override
	public void speakNowToEnd(String text) {
		cut(1);
		queue.addFirst(new Utterance(++lastId, 0, text, null));
		playNext();
	}

	/**
	 * Cuts what plays at this level, reporting finishType, and drops what is queued at it.
	 */
	@Override
	public void stop(int level, int finishType) {
		queue.removeIf(utterance -> utterance.level == level);
		if (playing != null && playing.level == level) {
			cut(finishType);
		}
		playNext();
	}

	@Override
	public void clearRemainSpeakItems() {
		queue.clear();
	}

	@Override
	public void launchActivityWithIntent(Intent intent, String title) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		record("打开：" + intent.getComponent().getClassName());
		speakNow(title);
	}

	/**
	 * Runs a guided task: a JSON list of steps {action, params}. The host's own step "click" clicks
	 * the cmd node in params; every other step is the plug-in's, run by its executeTask with the
	 * text the user typed. It stops at the first step that fails and says how it went.
	 */
	@Override
	public void executeSOP(IPlugin plugin, MenuItem menuItem, File file) {
		boolean success = false;
		try {
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			for (AutomationTask task : JSON.parseArray(json, AutomationTask.class)) {
				if ("click".equals(task.getAction())) {
					success = clickCmdNode(task.getParams(), true);
				} else {
					ExeResult result = plugin.executeTask(task, typedText);
					success = result != null && result.isSuccess();
				}
				if (!success) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		String prompt = menuItem.getSuccessPrompt() != null ? menuItem.getSuccessPrompt() : "已完成：" + menuItem.getName();
		speakNowToEnd(success ? prompt : "未能完成：" + menuItem.getName());
	}
}
