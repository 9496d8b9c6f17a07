/*
 * Turns one comment-list row into a typed message, or into null when the row is neither a comment
 * nor a known action. A full-width colon is tried first, then the action pattern. The medal text
 * is whatever desc holds before the row's own text. Instances are immutable, and only detect
 * creates them.
 */
package com.elvator.thirdapp.plugin.bean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 弹幕列表中的一行消息。
 * <p>
 * detect 读取列表行的文字（text）和描述（desc），接受的形式：
 * <ul>
 * <li>评论 "昵称：内容"（全角冒号，取第一个）为 Normal，内容是冒号之后的文字；</li>
 * <li>"昵称 动作"（以空格隔开）：来了 HereWeGo、关注了主播 Follow、分享了直播间 Share、
 * 加入了粉丝团 FansGroup、送出了… Gift、点赞了 Like、正在去购买 PlaceOrder，内容是动作文字；</li>
 * <li>desc 是朗读的整行，行文字之前的部分是勋章文字（如 "粉丝团等级3级"），没有则为 null。</li>
 * </ul>
 * 昵称或内容为空，或不是以上形式的行返回 null。
 */
public class LiveMsg {

	/**
	 * The name group is lazy, so the split falls on the last space before a listed action: "阿 花
	 * 来了" gives the name "阿 花". The 送出了 alternative accepts any gift text after it.
	 */
	private static final Pattern ACTION = Pattern.compile("^(.+?) (来了|关注了主播|分享了直播间|加入了粉丝团|送出了.+|点赞了|正在去购买)$");

	private final LiveMsgType liveMsgType;
	private final String nickName;
	private final String content;
	private final String medalLevel;

	private LiveMsg(LiveMsgType liveMsgType, String nickName, String content, String medalLevel) {
		this.liveMsgType = liveMsgType;
		this.nickName = nickName;
		this.content = content;
		this.medalLevel = medalLevel;
	}

	public static LiveMsg detect(String text, String desc) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		String medalLevel = null;
		// lastIndexOf finds the row text at the end of desc, and a result of 0 or -1 leaves no
		// medal. For "粉丝团等级3级 小明：你好" the text is at index 8, and the trailing space of the prefix
		// is removed, along with any trailing ， or ：.
		int at = desc == null ? -1 : desc.lastIndexOf(text);
		if (at > 0) {
			medalLevel = desc.substring(0, at).replaceAll("[\\s，,：:]+$", "").trim();
			if (medalLevel.isEmpty()) {
				medalLevel = null;
			}
		}
		// A colon at index 0 or at the end is not a comment, as in "：你好" and "小明：". Only the first
		// colon splits, so the content may hold more colons.
		int colon = text.indexOf('：');
		if (colon > 0 && colon < text.length() - 1) {
			return new LiveMsg(LiveMsgType.Normal, text.substring(0, colon), text.substring(colon + 1), medalLevel);
		}
		Matcher matcher = ACTION.matcher(text);
		if (!matcher.matches()) {
			return null;
		}
		// Any matched action not listed below starts with 送出了 and counts as a gift.
		String action = matcher.group(2);
		LiveMsgType type;
		switch (action) {
		case "来了":
			type = LiveMsgType.HereWeGo;
			break;
		case "关注了主播":
			type = LiveMsgType.Follow;
			break;
		case "分享了直播间":
			type = LiveMsgType.Share;
			break;
		case "加入了粉丝团":
			type = LiveMsgType.FansGroup;
			break;
		case "点赞了":
			type = LiveMsgType.Like;
			break;
		case "正在去购买":
			type = LiveMsgType.PlaceOrder;
			break;
		default:
			type = LiveMsgType.Gift;
			break;
		}
		return new LiveMsg(type, matcher.group(1), action, medalLevel);
	}

	public LiveMsgType getLiveMsgType() {
		return liveMsgType;
	}

	public String getNickName() {
		return nickName;
	}

	public String getContent() {
		return content;
	}

	public String getMedalLevel() {
		return medalLevel;
	}

	@Override
	public String toString() {
		// For example Normal[粉丝团等级3级 小明：你好], or Normal[小明：你好] when there is no medal.
		return liveMsgType + "[" + (medalLevel == null ? "" : medalLevel + " ") + nickName + "：" + content + "]";
	}
}
