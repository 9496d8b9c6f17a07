/*
 * Static helpers for a plugin tied to the app package in PACKAGE_NAME. They check whether the last
 * foreground screen belongs to that package, wrap ISupport speak and stop calls so that failures
 * never reach the caller, read live-assistant switches and filter lists from the shared Config
 * store, and rewrite live-message text. getLiveMsgContent takes the value that
 * getLiveAssistantExpressionStrategy reads and, for strategy 1, hands the text to
 * mergeEmojiNamesEfficient.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.phoneapp.Config;
import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.LiveMsg;
import com.elvator.thirdapp.plugin.bean.LiveMsgFilter;
import com.elvator.thirdapp.plugin.bean.LiveMsgType;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.elvator.thirdapp.plugin.bean.PPluginInfo;
import com.elvator.thirdapp.plugin.bean.PluginInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TiktokUtil {

	public static final String PACKAGE_NAME = "com.ss.android.ugc.aweme";
    // 参数版本
    public static final int VERSION = 1;

	public static boolean isInApp(ISupport iSupport){
		// PACKAGE_NAME is non-null, so a null last package name compares unequal and yields false.
		return TextUtils.equals(TiktokUtil.PACKAGE_NAME, iSupport.getLastScreenPkgName());
	}

	public static void setMenuSuccessPrompt(MenuItem item, String prompt) {
        try {
            item.setSuccessPrompt(prompt);
        } catch (Throwable e) {
        }
    }
	
	public static void independentAddSpeak(ISupport iSupport, String item) {
        try {
            // No callback is passed, so the caller cannot learn when speech ends, and any
            // Throwable is swallowed.
            iSupport.speak(1, item, 1, null);
        } catch (Throwable e) {
        }
    }
	
	public static void independentAddSpeak(ISupport iSupport, LiveMsgType msgType, String content, ISpeakCallback callback) {
        try {
        	//反射调用
        	Method method = iSupport.getClass().getDeclaredMethod("speakLiveMsg", LiveMsgType.class, String.class, int.class, ISpeakCallback.class);
        	method.invoke(iSupport, msgType, content, 1, callback);
        } catch (Throwable e) {
        	e.printStackTrace();
        	try {
        		// The fallback keeps the content and callback but drops msgType, and its own
        		// failure is discarded.
        		iSupport.speak(1, content, 1, callback);
        	}catch (Throwable t) {}
        }
    }

	public static void independentAddSpeak(ISupport iSupport, String item,
			ISpeakCallback speakCallback) {
		try {
            iSupport.speak(1, item, 1, speakCallback);
        } catch (Throwable e) {
        }
	}
	
	 /**
     * 停止朗读层级1和层级5的文字
     */
    public static void independentStop(ISupport iSupport) {
        try {
            // Both stops share one try, so if the first throws, level 5 is never stopped.
            iSupport.stop(1, 2);
            iSupport.stop(5, 2);
        } catch (Throwable e) {
        }
    }
	
	public static PPluginInfo getPPluginInfo() {
		// Each call builds a new descriptor whose plugin list is empty but mutable.
		List<PluginInfo> items = new ArrayList<PluginInfo>();

		PPluginInfo ppluginInfo = new PPluginInfo();
		ppluginInfo.setPackageName(PACKAGE_NAME);
		ppluginInfo.setPluginInfos(items);
		
		return ppluginInfo;
	}
	
	/**
	 * The preference keys below are the lookup strings for values already stored in Config, so
	 * changing one makes the stored setting unreadable and its default applies instead.
	 */
	private static final String PRE_TIKTOK_LIVEASSISTANT_ENABLE = "tiktok_liveassistant_enable";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_MSG = "tiktok_liveassistant_msg";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_MSG_FILTER = "tiktok_liveassistant_msg_filter";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_GIFT = "tiktok_liveassistant_gift";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_GIFT_FILTER = "tiktok_liveassistant_gitf_flter";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_NEW_VIEWER = "tiktok_liveassistant_new_viewer";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_FOLLOW = "tiktok_liveassistant_follow";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_SHARE = "tiktok_liveassistant_share";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_FANS_GROUP = "tiktok_liveassistant_fans_group";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_MEDAL_LEVEL = "tiktok_liveassistant_medal_level";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_LIKE = "tiktok_liveassistant_like";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_IGNORE_SAME_MSG = "tiktok_liveassistant_ignore_same_msg";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_USER_NICKNAME = "tiktok_liveassistant_user_nickname";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_PLACE_ORDER = "tiktok_liveassistant_place_order";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_FANS_GROUP_MSG_ONLY = "tiktok_liveassistant_fans_group_msg_only";
	
	private static final String PRE_TIKTOK_LIVEASSISTANT_EXPRESSION_STRATEGY = "tiktok_liveassistant_expression_strategy";
	
	public static boolean isLiveAssistantEnable() {
		return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_ENABLE, false);
	}
	
	public static boolean setLiveAssistantEnable(boolean enable) {
		return Config.getInstance().PBool(PRE_TIKTOK_LIVEASSISTANT_ENABLE, enable);
	}
	
	public static boolean isLiveAssistantMsgEnable() {
        // Unlike most switches here, comment reading defaults to on when nothing is stored.
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_MSG, true);
    }
	
	public static List<LiveMsgFilter> getLiveAssistantMsgFilters() {
		// An unset or empty value returns null rather than an empty list, so callers must
		// null-check. Malformed JSON is not caught here, and the parse error reaches the caller.
		String json = Config.getInstance().GString(PRE_TIKTOK_LIVEASSISTANT_MSG_FILTER, null);
		if(!TextUtils.isEmpty(json)) {
			return JSON.parseArray(json, LiveMsgFilter.class);
		}
		return null;
	}
	
	public static boolean isLiveAssistantGiftEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_GIFT, false);
    }
	
	public static List<LiveMsgFilter> getLiveAssistantGiftFilters() {
		// Gift filters follow the same rules: null when unset or empty, and parse errors
		// propagate.
		String json = Config.getInstance().GString(PRE_TIKTOK_LIVEASSISTANT_GIFT_FILTER, null);
		if(!TextUtils.isEmpty(json)) {
			return JSON.parseArray(json, LiveMsgFilter.class);
		}
		return null;
	}
	
	public static boolean isLiveAssistantNewViewerEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_NEW_VIEWER, false);
    }
	
	public static boolean isLiveAssistantFollowEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_FOLLOW, false);
    }
	
	public static boolean isLiveAssistantShareEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_SHARE, false);
    }
	
	public static boolean isLiveAssistantFansGroupEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_FANS_GROUP, false);
    }
	
	public static boolean isLiveAssistantMedalLevelEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_MEDAL_LEVEL, false);
    }
	
	public static boolean isLiveAssistantLikeEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_LIKE, false);
    }
	
	public static boolean isLiveAssistantIgnoreSameMsgEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_IGNORE_SAME_MSG, false);
    }
	
	public static boolean isLiveAssistantNickNameEnable() {
        // Reading nicknames also defaults to on.
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_USER_NICKNAME, true);
    }
	
	public static boolean isLiveAssistantPlaceOrderEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_PLACE_ORDER, false);
    }
	
	public static boolean isLiveAssistantFansGroupMsgOnlyEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_FANS_GROUP_MSG_ONLY, false);
    }
	
	/**
	 * 获取表情播报策略
	 * @return 0原样播报（默认） 1合并播报 2不播报
	 */
	public static int getLiveAssistantExpressionStrategy() {
		// Only 0, 1 and 2 change behaviour in getLiveMsgContent. Any other stored number leaves
		// the content as it is.
		return Config.getInstance().GInt(PRE_TIKTOK_LIVEASSISTANT_EXPRESSION_STRATEGY, 0);
	}
	
	/**
	 * 比较两个评论，相同判断是同一种评论类型，用户昵称和内容完全一致则认为相同评论
	 * */
	public static boolean equals(LiveMsg obj, LiveMsg obj1) {
		// Both messages must be non-null. TextUtils.equals treats two null nicknames or two null
		// contents as equal.
		return obj.getLiveMsgType() == obj1.getLiveMsgType() && TextUtils.equals(obj.getNickName(),
						obj1.getNickName()) && TextUtils.equals(obj.getContent(), obj1.getContent());
	}

	public static boolean isFansGroupMsg(LiveMsg liveMsg) {
		String fansGroupLevel = liveMsg.getMedalLevel();
		// Pattern.matches needs the whole string to match, and the pattern is recompiled on every
		// call. "粉丝团等级12级" matches, while "粉丝团等级级" has no digits and does not.
		return !TextUtils.isEmpty(fansGroupLevel) && Pattern.matches("^.*粉丝团等级\\d+级.*$", fansGroupLevel);
	}

	/**
	 * Only adjacent repeats merge. "[a][a][a]x[b" becomes "3个[a]x[b", while "[a]x[a]" stays
	 * unchanged. Null or empty input is returned as is.
	 */
	public static String mergeEmojiNamesEfficient(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        StringBuilder result = new StringBuilder();
        int len = input.length();
        int idx = 0;
        
        while (idx < len) {
            if (input.charAt(idx) == '[') {
                // 找到表情开始
                int start = idx;
                // indexOf gives -1 when no ']' follows, so end becomes 0 and the '[' is copied as
                // a plain character. The name runs to the first ']', so "[[a]" yields the name
                // "[[a]".
                int end = input.indexOf(']', start) + 1;  // +1包含]
                if (end > 0) {  // 找到完整表情
                    String emojiName = input.substring(start, end);
                    
                    // 计数重复（从当前结束位置开始）
                    int count = 1;  // 包括第一个
                    int pos = end;
                    // Each repeat must match the whole name at pos. For "[a][a][a]", pos moves 3,
                    // 6, 9 and count reaches 3.
                    while (pos < len && input.startsWith(emojiName, pos)) {
                        count++;
                        pos += emojiName.length();  // 跳过整个表情
                    }
                    
                    // 构建格式
                    if (count > 1) {
                        result.append(count).append("个").append(emojiName);
                    } else {
                        result.append(emojiName);
                    }
                    
                    // 跳过所有重复的表情
                    idx = pos;
                    // Skips the normal single-character step, because idx already points past
                    // every merged repeat.
                    continue;
                }
            }
            
            // 不是表情或找不到完整表情，直接添加字符
            result.append(input.charAt(idx));
            idx++;
        }
        
        return result.toString();
    }
	
	public static String getLiveMsgContent(LiveMsg msg, int expressionStrategy) {
		// Strategy 0 returns the raw content. Non-Normal messages and null content are also
		// returned raw. For Normal text, strategy 2 deletes bracketed runs of 1 to 6 characters,
		// so "hi[smile]!" becomes "hi!" but "[verylongname]" stays, and strategy 1 merges repeats.
		return expressionStrategy == 0? msg.getContent() : msg.getLiveMsgType()
				== LiveMsgType.Normal && msg.getContent() != null ? expressionStrategy == 2 ? msg
						.getContent().replaceAll("\\[.{1,6}\\]", "") : expressionStrategy == 1 ? 
								mergeEmojiNamesEfficient(msg.getContent()) : msg.getContent() :
								msg.getContent();
	}
}
