/*
 * Checks LiveMsg.detect on comment rows, on every action row and on rows it must reject.
 */
package com.elvator.thirdapp.plugin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LiveMsgTest {

	/**
	 * Compares all four fields, so a missing medal must be null rather than empty.
	 */
	private static void assertMsg(LiveMsg msg, LiveMsgType type, String nickName, String content, String medal) {
		assertEquals(type, msg.getLiveMsgType());
		assertEquals(nickName, msg.getNickName());
		assertEquals(content, msg.getContent());
		assertEquals(medal, msg.getMedalLevel());
	}

	@Test
	public void detectsACommentWithTheMedalBeforeIt() {
		// The second colon stays in the content, and the space after the medal is trimmed.
		assertMsg(LiveMsg.detect("小明：主播：你好", "粉丝团等级3级 小明：主播：你好"), LiveMsgType.Normal, "小明", "主播：你好", "粉丝团等级3级");
		assertMsg(LiveMsg.detect("小明：你好", "小明：你好"), LiveMsgType.Normal, "小明", "你好", null);
	}

	@Test
	public void detectsEachActionRow() {
		// Spaces inside the name are kept, because only the last space before 来了 splits the row.
		assertMsg(LiveMsg.detect("阿 花 来了", "阿 花 来了"), LiveMsgType.HereWeGo, "阿 花", "来了", null);
		assertMsg(LiveMsg.detect("老王 关注了主播", "老王 关注了主播"), LiveMsgType.Follow, "老王", "关注了主播", null);
		assertMsg(LiveMsg.detect("老王 分享了直播间", "老王 分享了直播间"), LiveMsgType.Share, "老王", "分享了直播间", null);
		assertMsg(LiveMsg.detect("老王 加入了粉丝团", "老王 加入了粉丝团"), LiveMsgType.FansGroup, "老王", "加入了粉丝团", null);
		// The full-width comma between the medal and the name is stripped from the medal.
		assertMsg(LiveMsg.detect("老王 送出了嘉年华 x1", "粉丝团等级9级，老王 送出了嘉年华 x1"), LiveMsgType.Gift, "老王", "送出了嘉年华 x1", "粉丝团等级9级");
		assertMsg(LiveMsg.detect("老王 点赞了", "老王 点赞了"), LiveMsgType.Like, "老王", "点赞了", null);
		assertMsg(LiveMsg.detect("老王 正在去购买", "老王 正在去购买"), LiveMsgType.PlaceOrder, "老王", "正在去购买", null);
	}

	@Test
	public void rejectsRowsItCannotRead() {
		// In order: a row with neither a colon nor an action, a colon at the end, a colon at the
		// start, and an action with no space before it.
		assertNull(LiveMsg.detect("欢迎来到直播间", "欢迎来到直播间"));
		assertNull(LiveMsg.detect("小明：", "小明："));
		assertNull(LiveMsg.detect("：你好", "：你好"));
		assertNull(LiveMsg.detect("老王来了", "老王来了"));
	}
}
