/*
 * Unit tests, run under Robolectric, that check TiktokUtil only through its return values: the
 * plug-in info it reports, how getLiveMsgContent rewrites a message under each strategy number,
 * how adjacent repeated bracketed tokens are merged, and when a message counts as a fans-group
 * message or as the same message. Each test builds its messages with LiveMsg.detect from two
 * strings, and no state passes between tests.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvator.thirdapp.plugin.bean.LiveMsg;
import com.elvator.thirdapp.plugin.bean.PPluginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TiktokUtilTest {

	@Test
	public void pluginInfoNamesThePackage() {
		PPluginInfo info = TiktokUtil.getPPluginInfo();
		assertEquals("com.ss.android.ugc.aweme", info.getPackageName());
		assertTrue(info.getPluginInfos().isEmpty());
	}

	@Test
	public void expressionStrategiesRewriteCommentsOnly() {
		LiveMsg comment = LiveMsg.detect("小明：[赞][赞][赞]好看[大笑]", "小明：[赞][赞][赞]好看[大笑]");
		// Strategies 0 and 3 keep the text after the nickname as written, 1 folds the three
		// adjacent [赞] into 3个[赞], and 2 strips every bracketed token.
		assertEquals("[赞][赞][赞]好看[大笑]", TiktokUtil.getLiveMsgContent(comment, 0));
		assertEquals("3个[赞]好看[大笑]", TiktokUtil.getLiveMsgContent(comment, 1));
		assertEquals("好看", TiktokUtil.getLiveMsgContent(comment, 2));
		assertEquals("[赞][赞][赞]好看[大笑]", TiktokUtil.getLiveMsgContent(comment, 3));
		LiveMsg gift = LiveMsg.detect("老王 送出了[小心心]", "老王 送出了[小心心]");
		// Strategy 2 keeps [小心心] in a gift, so the stripping applies to comments only.
		assertEquals("送出了[小心心]", TiktokUtil.getLiveMsgContent(gift, 2));
	}

	@Test
	public void emojiMergingTakesOnlyAdjacentCompleteTokens() {
		assertEquals("[a]x[a]", TiktokUtil.mergeEmojiNamesEfficient("[a]x[a]"));
		// The expected value reads [a[b] as one token, from a [ to the next ], so its two adjacent
		// copies merge, and the unclosed [d stays as text.
		assertEquals("2个[a[b]c[d", TiktokUtil.mergeEmojiNamesEfficient("[a[b][a[b]c[d"));
		assertNull(TiktokUtil.mergeEmojiNamesEfficient(null));
	}

	@Test
	public void fansGroupMessagesNeedTheLevelMedal() {
		// Only the second string with a level number after 粉丝团等级 counts.
		assertTrue(TiktokUtil.isFansGroupMsg(LiveMsg.detect("小明：好", "荣誉 粉丝团等级12级 小明：好")));
		assertFalse(TiktokUtil.isFansGroupMsg(LiveMsg.detect("小明：好", "粉丝团等级 小明：好")));
		assertFalse(TiktokUtil.isFansGroupMsg(LiveMsg.detect("小明：好", "小明：好")));
	}

	@Test
	public void sameMessageNeedsTypeNickNameAndContent() {
		LiveMsg msg = LiveMsg.detect("小明：来了", "粉丝团等级1级 小明：来了");
		// These are equal although the second strings differ, so the medal prefix is ignored. Each
		// false case below changes one part: the type (no full-width colon), the nickname or the
		// content.
		assertTrue(TiktokUtil.equals(msg, LiveMsg.detect("小明：来了", "小明：来了")));
		assertFalse(TiktokUtil.equals(msg, LiveMsg.detect("小明 来了", "小明 来了")));
		assertFalse(TiktokUtil.equals(msg, LiveMsg.detect("小红：来了", "小红：来了")));
		assertFalse(TiktokUtil.equals(msg, LiveMsg.detect("小明：来啦", "小明：来啦")));
	}
}
