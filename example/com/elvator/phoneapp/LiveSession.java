// The start: does the host screen-reader's part for the two plug-ins, under Robolectric. It reads a
// session file (the screen, the host's settings, steps), loads both plug-ins with the stand-in
// HostSupport, plays the steps and prints what the screen reader says and does.
package com.elvator.phoneapp;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.elvator.thirdapp.plugin.tiktok.LiveBroadcastAssistantMenuImpl;
import com.elvator.thirdapp.plugin.tiktok.LivePlayingAssistantMenuImpl;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric so SharedPreferences, Looper and AccessibilityEvent work in a plain JVM.
 * Sessions.play also creates it directly, inside the caller's own Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSession {

	/**
	 * Needs the session file path as args[0]. The path travels as the system property "session"
	 * because JUnitCore creates the test instance itself. The exit status is 0 when run passes and
	 * 1 otherwise, with each failure's trace printed to stderr.
	 */
	public static void main(String[] args) {
		System.setProperty("session", args[0]);
		Result result = JUnitCore.runClasses(LiveSession.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String session = new String(Files.readAllBytes(Paths.get(System.getProperty("session"))), StandardCharsets.UTF_8);
		for (String line : play(JSON.parseObject(session))) {
			System.out.println(line);
		}
	}

	/**
	 * Replaced on every play; its transcript is what play returns.
	 */
	private HostSupport host;
	/**
	 * Filled by play and never emptied, so one instance plays one session, which is why
	 * Sessions.play makes a new LiveSession each time. The list order decides which plug-in gets a
	 * gesture or a menu first.
	 */
	private final List<IPlugin> plugins = new ArrayList<>();
	/**
	 * The plug-in whose items the last openMenu listed; a pick step sends its selection here.
	 */
	private IPlugin menuPlugin;
	/**
	 * Items from the last menu step. The list is emptied when a pick matches, so picking again
	 * needs another menu step first.
	 */
	private final List<MenuItem> menu = new ArrayList<>();

	/**
	 * Plays a session: {package, settings: {Config key: value}, screen: node, steps: [...]}, a
	 * step being one of {window}, {screen: node}, {menu}, {pick: name}, {gesture: n},
	 * {rows: [node...], list: id}, {type: text}, {wait: ms}. Returns what the host said and did.
	 */
	public List<String> play(JSONObject session) throws Exception {
		// The phone has been on for a while when the session begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		host = new HostSupport(RuntimeEnvironment.getApplication(), session.getString("package"));
		// clear() drops values left by an earlier session, so only this session's settings are
		// present.
		SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Config.PREFS_NAME, 0).edit().clear();
		JSONObject given = session.containsKey("settings") ? session.getJSONObject("settings") : new JSONObject();
		for (Map.Entry<String, Object> setting : given.entrySet()) {
			Object value = setting.getValue();
			// Booleans and Integers keep their types, and Strings are stored as they are. Anything
			// else, such as lists, objects, longs or decimals, is stored as JSON text, so
			// [{'content':'广告'}] becomes the string [{"content":"广告"}].
			if (value instanceof Boolean) {
				settings.putBoolean(setting.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				settings.putInt(setting.getKey(), (Integer) value);
			} else {
				settings.putString(setting.getKey(), value instanceof String ? (String) value : JSON.toJSONString(value));
			}
		}
		// commit writes at once, before the plug-ins below are created and loaded.
		settings.commit();
		// The viewer plug-in comes first, so it wins in openMenu and gets each gesture before the
		// broadcaster plug-in does.
		plugins.add(new LivePlayingAssistantMenuImpl());
		plugins.add(new LiveBroadcastAssistantMenuImpl());
		for (IPlugin plugin : plugins) {
			host.loadPlugin(plugin);
		}
		host.setScreen(new ScreenNode(host, session.getJSONObject("screen")));
		JSONArray steps = session.getJSONArray("steps");
		// After every step the main looper is idled, so work the step posted runs before the next
		// step starts; only a wait step also moves the clock on.
		for (int i = 0; i < steps.size(); i++) {
			step(steps.getJSONObject(i));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return host.transcript;
	}

	/**
	 * Keys are tested in this order and the step acts on the first one found; a step with none of
	 * them does nothing. A rows step is recognised by "rows" and also reads "list".
	 */
	private void step(JSONObject step) throws Exception {
		if (step.containsKey("window")) {
			host.record("窗口变化：" + host.getLastScreenPkgName());
			// The event carries the last screen's package and the current uptime.
			AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
			event.setPackageName(host.getLastScreenPkgName());
			event.setEventTime(SystemClock.uptimeMillis());
			// Every plug-in checks the page before any of them receives the event.
			for (IPlugin plugin : plugins) {
				plugin.isMatch(host);
			}
			for (IPlugin plugin : plugins) {
				plugin.onAccessibilityEvent(event);
			}
		} else if (step.containsKey("screen")) {
			host.setScreen(new ScreenNode(host, step.getJSONObject("screen")));
		} else if (step.containsKey("menu")) {
			openMenu();
		} else if (step.containsKey("pick")) {
			// The name must equal a listed item's name exactly. With no menu open, or no such
			// item, the transcript gets 菜单中没有 and no plug-in is called.
			String name = step.getString("pick");
			host.record("选择：" + name);
			for (MenuItem item : menu) {
				if (item.getName().equals(name)) {
					menu.clear();
					menuPlugin.onMenuSelected(host, item);
					return;
				}
			}
			host.record("菜单中没有：" + name);
		} else if (step.containsKey("gesture")) {
			// Plug-ins are asked in list order, and the first that returns true ends the search.
			// The transcript then reads 手势4：插件已处理 when a plug-in took gesture 4, and plain 手势4
			// when none did.
			int gesture = step.getIntValue("gesture");
			boolean consumed = false;
			for (IPlugin plugin : plugins) {
				if (plugin.onGesture(gesture)) {
					consumed = true;
					break;
				}
			}
			host.record("手势" + gesture + (consumed ? "：插件已处理" : ""));
		} else if (step.containsKey("rows")) {
			// Replaces the children of the current screen's node whose id is the list value, for
			// example comments, with the given rows.
			host.getScreen().findById(step.getString("list")).setChildren(step.getJSONArray("rows"));
		} else if (step.containsKey("type")) {
			host.typeText(step.getString("type"));
		} else if (step.containsKey("wait")) {
			// Advances the main looper's clock by the given milliseconds and runs anything that
			// falls due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step.getLongValue("wait")));
		}
	}

	/**
	 * Lists the visible items of the first plug-in whose page matches.
	 */
	private void openMenu() {
		// Only the first plug-in in list order whose package equals the last screen's package and
		// whose isMatch holds is used, and its invisible items are left out. An empty result
		// records 菜单：无; otherwise the names are joined by 、.
		menu.clear();
		for (IPlugin plugin : plugins) {
			if (plugin.getPackageName().equals(host.getLastScreenPkgName()) && plugin.isMatch(host)) {
				menuPlugin = plugin;
				for (MenuItem item : plugin.getMenuItems()) {
					if (plugin.isVisible(item)) {
						menu.add(item);
					}
				}
				break;
			}
		}
		List<String> names = new ArrayList<>();
		for (MenuItem item : menu) {
			names.add(item.getName());
		}
		host.record("菜单：" + (names.isEmpty() ? "无" : String.join("、", names)));
	}
}
