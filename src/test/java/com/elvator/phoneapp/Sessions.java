/*
 * Builds LiveSession input for the plug-in tests from a sample file's screen and settings,
 * overridden by the test's own settings and steps. Its helpers write steps in the single-quoted
 * JSON that the tests hand to fastjson.
 */
package com.elvator.phoneapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.thirdapp.plugin.tiktok.LiveBroadcastAssistantMenuImpl;
import com.elvator.thirdapp.plugin.tiktok.LivePlayingAssistantMenuImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays a sample session through the example's host, inside a Robolectric test.
 */
public class Sessions {

	public static final String VIEWER = "sessions/viewer.json";
	public static final String BROADCASTER = "sessions/broadcaster.json";

	/**
	 * The sample's screen with these steps, and these settings when not null. The plug-ins'
	 * static reading flags are cleared first, as in a newly started host.
	 */
	public static List<String> play(String sample, String settings, String steps) throws Exception {
		// These flags are static, so without this reset a reading state from an earlier test in
		// the same JVM would carry over.
		LivePlayingAssistantMenuImpl.liveAssistantEnable = false;
		LiveBroadcastAssistantMenuImpl.liveAssistantEnable = false;
		JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get(sample)), StandardCharsets.UTF_8));
		// Null keeps the sample's own settings, while "{}" leaves no settings at all, since play
		// clears the preferences first.
		if (settings != null) {
			session.put("settings", JSON.parseObject(settings));
		}
		session.put("steps", JSON.parseArray(steps));
		return new LiveSession().play(session);
	}

	/**
	 * A step that sets the comment list's rows, each row's description being its text.
	 */
	public static String rows(String... texts) {
		// For example, rows("甲：一") gives
		// {'list':'comments','rows':[{'text':'甲：一','desc':'甲：一'},]}. Because desc equals text,
		// LiveMsg finds no medal.
		StringBuilder step = new StringBuilder("{'list':'comments','rows':[");
		for (String text : texts) {
			step.append("{'text':'").append(text).append("','desc':'").append(text).append("'},");
		}
		return step.append("]}").toString();
	}

	/**
	 * What the screen reader said, the gestures and the screens it opened.
	 */
	public static List<String> spoken(List<String> transcript) {
		// Drops the menu, pick, click and input lines, and keeps speech, gestures and opened
		// screens.
		return transcript.stream().filter(line -> line.startsWith("说：") || line.startsWith("手势") || line.startsWith("打开")).collect(Collectors.toList());
	}

	public static String pick(String name) {
		// Two steps rather than an array, meant to be spliced into a step list.
		return "{'menu':1},{'pick':'" + name + "'}";
	}
}
