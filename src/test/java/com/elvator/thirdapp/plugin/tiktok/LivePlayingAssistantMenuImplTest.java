/*
 * Drives the viewer plug-in through LiveSession with the viewer sample, checking transcript lines.
 * The tests cover which menu a screen gives, what each room action clicks and says, and how guided
 * tasks run. They also cover how comment reading reacts to settings, new rows, moves and gestures.
 * Screens come from screen(), rows from Sessions.rows, and waits advance the main looper's clock,
 * so the expected order of spoken lines depends on the milliseconds given.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.phoneapp.Sessions.VIEWER;
import static com.elvator.phoneapp.Sessions.pick;
import static com.elvator.phoneapp.Sessions.play;
import static com.elvator.phoneapp.Sessions.rows;
import static com.elvator.phoneapp.Sessions.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LivePlayingAssistantMenuImplTest {

	/**
	 * Full menu on the sample screen. 购物车 and 连线 are absent here; menuHidesItemsWhoseNodeIsMissing
	 * shows they need nodes of their own.
	 */
	private static final String MENU = "菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置、说点什么、送小心心、礼物、关注主播、加入粉丝团、更多、主播主页、直播广场、返回首页";
	/**
	 * Menu on a screen holding only the like button, where 关注主播, 加入粉丝团 and 直播广场 drop out as well.
	 */
	private static final String BARE_MENU = "菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置、说点什么、送小心心、礼物、更多、主播主页、返回首页";

	/**
	 * Wraps the given child nodes into a screen step whose root has no attributes of its own.
	 */
	private static String screen(String children) {
		return "{'screen':{'children':[" + children + "]}}";
	}

	@Test
	public void pageMatchesByTheLikeButtonOrTheCommentBox() throws Exception {
		assertEquals(Arrays.asList(MENU), play(VIEWER, null, "[{'menu':1}]"));
		// The like button counts when it is the root's second child, after an empty node, but not
		// when it is the third. The comment box nested one level down gives no menu either.
		assertEquals(Arrays.asList(BARE_MENU), play(VIEWER, null, "[" + screen("{},{'className':'android.widget.FrameLayout','desc':'点赞按钮'}") + ",{'menu':1}]"));
		assertEquals(Arrays.asList("菜单：无"), play(VIEWER, null, "[" + screen("{},{},{'className':'android.widget.FrameLayout','desc':'点赞按钮'}") + ",{'menu':1}]"));
		assertEquals(Arrays.asList("菜单：无"), play(VIEWER, null, "[" + screen("{'children':[{'className':'android.widget.EditText','desc':'说点什么...'}]}") + ",{'menu':1}]"));
	}

	@Test
	public void menuHidesItemsWhoseNodeIsMissing() throws Exception {
		List<String> said = play(VIEWER, null, "[" + screen("{'className':'android.widget.FrameLayout','desc':'点赞按钮'},"
				+ "{'className':'android.widget.Button','desc':'商品列表'},{'className':'android.widget.Button','desc':'连线'}") + ",{'menu':1}]");
		// The 商品列表 and 连线 buttons bring in 购物车 and 连线, in enum order.
		assertEquals(Arrays.asList("菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置、说点什么、送小心心、礼物、购物车、连线、更多、主播主页、返回首页"), said);
	}

	@Test
	public void readingSettingsOpenTheHostScreen() throws Exception {
		// The full transcript: the menu, the pick, the host screen opened, then the item's name
		// spoken.
		assertEquals(Arrays.asList(MENU, "选择：弹幕朗读设置", "打开：com.elvator.settings.subsettings.TiktokLiveAssistantSettings", "说：弹幕朗读设置"),
				play(VIEWER, null, "[" + pick("弹幕朗读设置") + "]"));
	}

	@Test
	public void roomActionsClickTheirNodeAndSayHowItWent() throws Exception {
		// On the sample screen each action clicks its node and says its success prompt, or 已为您打开
		// with the item name when it has no prompt; for example, 关注主播 clicks 关注 and says 已关注主播. On
		// the second screen, 购物车 clicks 小房子，按钮, a node nested inside the like button. That screen
		// has no 小心心 node, so 送小心心 ends in 打开出错.
		List<String> said = play(VIEWER, null, "[" + pick("送小心心") + "," + pick("礼物") + "," + pick("关注主播") + "," + pick("更多") + ","
				+ screen("{'className':'android.widget.FrameLayout','desc':'点赞按钮','children':[{'className':'android.widget.FrameLayout','desc':'小房子，按钮'}]},"
						+ "{'className':'android.widget.Button','desc':'连线'}") + ","
				+ pick("购物车") + "," + pick("连线") + "," + pick("送小心心") + "]");
		assertEquals(Arrays.asList("选择：送小心心", "点击：小心心", "说：小心心已送出",
				"选择：礼物", "点击：礼物", "说：已为您打开：礼物",
				"选择：关注主播", "点击：关注", "说：已关注主播",
				"选择：更多", "点击：更多面板", "说：已为您打开：更多",
				"选择：购物车", "点击：小房子，按钮", "说：已为您打开：购物车",
				"选择：连线", "点击：连线", "说：已为您打开：连线",
				"选择：送小心心", "说：打开出错"), said.stream().filter(line -> !line.startsWith("菜单")).collect(Collectors.toList()));
	}

	@Test
	public void guidedTasksRunTheirFilesWithThePluginsOwnSteps() throws Exception {
		List<String> said = play(VIEWER, null, "[{'type':'主播好'}," + pick("说点什么") + "," + pick("主播主页") + "," + pick("返回首页") + ","
				+ screen("{'className':'android.widget.FrameLayout','desc':'点赞按钮'}") + "," + pick("说点什么") + "]");
		// The typed text is held for the guided task: 说点什么 inputs it, clicks 发送 and says its own
		// prompt, 评论已发送. 主播主页 and 返回首页 say 已完成 with their name. On the bare screen the same task
		// says 未能完成 without any input or clicks.
		assertEquals(Arrays.asList(MENU, "选择：说点什么", "输入：主播好", "点击：发送", "说：评论已发送",
				MENU, "选择：主播主页", "点击：主播头像", "说：已完成：主播主页",
				MENU, "选择：返回首页", "点击：关闭", "说：已完成：返回首页",
				BARE_MENU,
				"选择：说点什么", "说：未能完成：说点什么"), said);
	}

	@Test
	public void readingSwitchSavesTheSettingAndReadsTheRows() throws Exception {
		// Default settings read the sample's rows with the medal after the content. Turning
		// reading on is saved, so the enabled state reads true afterwards. Toggling twice leaves
		// it false, with nothing read.
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：小明，主播好，粉丝团等级3级", "说：老王，送出了小心心"),
				spoken(play(VIEWER, null, "[" + pick("弹幕朗读开关") + ",{'wait':4000}]")));
		assertTrue(TiktokUtil.isLiveAssistantEnable());
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：弹幕朗读已关闭"),
				spoken(play(VIEWER, null, "[" + pick("弹幕朗读开关") + "," + pick("弹幕朗读开关") + ",{'wait':3000}]")));
		assertFalse(TiktokUtil.isLiveAssistantEnable());
	}

	@Test
	public void eachPollReadsOnlyRowsItHasNotSeen() throws Exception {
		// Each row is read only once. Repeating 甲 and 乙 adds nothing; 乙, 丙, 丁 adds 丙 and 丁; 丁
		// alone adds nothing; 丁, 戊 adds 戊.
		List<String> said = play(VIEWER, "{}", "[" + rows("甲：一", "乙：二") + "," + pick("弹幕朗读开关") + ",{'wait':3000},"
				+ rows("甲：一", "乙：二") + ",{'wait':1000}," + rows("乙：二", "丙：三", "丁：四") + ",{'wait':2000},"
				+ rows("丁：四") + ",{'wait':1000}," + rows("丁：四", "戊：五") + ",{'wait':1000}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一", "说：乙，二", "说：丙，三", "说：丁，四", "说：戊，五"), spoken(said));
	}

	@Test
	public void aShorterListWhoseSecondRowIsOldStillMovesTheSnapshotOn() throws Exception {
		// The same shrinking-list case as for the broadcaster: 乙 is read only once, and 庚 is the
		// last line.
		List<String> said = play(VIEWER, "{}", "[" + rows("甲：一", "乙：二", "丙：三", "丁：四", "戊：五") + "," + pick("弹幕朗读开关") + ",{'wait':6000},"
				+ rows("己：六", "乙：二", "丙：三") + ",{'wait':2000}," + rows("己：六", "乙：二", "丙：三", "庚：七") + ",{'wait':2000}]");
		assertEquals(1, Collections.frequency(said, "说：乙，二"));
		assertEquals("说：庚，七", said.get(said.size() - 1));
	}

	@Test
	public void aNewRoomNoticeStartsTheQueueOver() throws Exception {
		// The notice row between 甲 and 乙 resets the queue, so only 乙 is read after it and 向上十条
		// then finds just 乙.
		List<String> said = play(VIEWER, "{}", "[" + rows("甲：一") + "," + pick("弹幕朗读开关") + ",{'wait':3000},"
				+ "{'list':'comments','rows':[{'text':'甲：一','desc':'甲：一'},{'text':'提示','desc':'抖音严禁未成年人打赏'},{'text':'乙：二','desc':'乙：二'}]},"
				+ "{'wait':1000}," + pick("向上十条") + ",{'wait':1000}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一", "说：乙，二", "说：乙，二"), spoken(said));
	}

	@Test
	public void settingsSteerWhatIsRead() throws Exception {
		// Expected, row by row: 甲 is dropped because it contains 广告. The 1 filter needs an exact
		// match, so 乙 is dropped but 丙's 11 is read. The 小心心 gift is filtered and the 火箭 gift is
		// read; the follow row is read and the share row is not. Nicknames are off, the medal
		// comes after the content and [赞] is removed from 辛's row. The three rows of 6 give two
		// lines.
		String settings = "{'tiktok_liveassistant_msg_filter':[{'content':'广告'},{'content':'1','matchEquals':true}],"
				+ "'tiktok_liveassistant_gift':true,'tiktok_liveassistant_gitf_flter':[{'content':'小心心'}],'tiktok_liveassistant_follow':true,"
				+ "'tiktok_liveassistant_user_nickname':false,'tiktok_liveassistant_medal_level':true,"
				+ "'tiktok_liveassistant_expression_strategy':2,'tiktok_liveassistant_ignore_same_msg':true}";
		List<String> said = play(VIEWER, settings, "[{'list':'comments','rows':[{'text':'甲：看广告','desc':'甲：看广告'},{'text':'乙：1','desc':'乙：1'},"
				+ "{'text':'丙：11','desc':'丙：11'},{'text':'丁 送出了小心心','desc':'丁 送出了小心心'},{'text':'戊 送出了火箭','desc':'戊 送出了火箭'},"
				+ "{'text':'己 关注了主播','desc':'己 关注了主播'},{'text':'庚 分享了直播间','desc':'庚 分享了直播间'},"
				+ "{'text':'辛：[赞]好','desc':'粉丝团等级2级 辛：[赞]好'},{'text':'壬：6','desc':'壬：6'},{'text':'癸：6','desc':'癸：6'},{'text':'子：6','desc':'子：6'}]},"
				+ pick("弹幕朗读开关") + ",{'wait':8000}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：11", "说：送出了火箭", "说：关注了主播", "说：好，粉丝团等级2级", "说：6", "说：6"), spoken(said));
		// With fans_group_msg_only set, only the row whose desc carries a medal is read.
		said = play(VIEWER, "{'tiktok_liveassistant_fans_group_msg_only':true}", "[{'list':'comments','rows':[{'text':'甲：一','desc':'甲：一'},"
				+ "{'text':'乙：二','desc':'粉丝团等级5级 乙：二'}]}," + pick("弹幕朗读开关") + ",{'wait':3000}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：乙，二"), spoken(said));
	}

	@Test
	public void newGiftsGoAfterThePendingGifts() throws Exception {
		// Unlike the broadcaster, 丁's new gift waits behind 乙's pending gift, but it still comes
		// before 丙's comment.
		List<String> said = play(VIEWER, "{'tiktok_liveassistant_gift':true}", "[" + rows("甲：一二三四五六", "乙 送出了A", "丙：三") + ","
				+ pick("弹幕朗读开关") + ",{'wait':1100}," + rows("甲：一二三四五六", "乙 送出了A", "丙：三", "丁 送出了B") + ",{'wait':5000}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一二三四五六", "说：乙，送出了A", "说：丁，送出了B", "说：丙，三"), spoken(said));
	}

	@Test
	public void readingStartsByItselfAndStopsWhenThePageOrListGoes() throws Exception {
		String on = "{'tiktok_liveassistant_enable':true}";
		// Emptying the room node stops reading, and a later window step does not bring the new
		// rows in. Emptying the lists node also turns reading off, so a move then prompts the user
		// to turn it on.
		List<String> said = play(VIEWER, on, "[{'window':1},{'wait':2000},{'list':'room','rows':[]},{'window':1},{'wait':1000},"
				+ rows("小明：主播好", "甲：一") + ",{'wait':2000}]");
		assertEquals(Arrays.asList("说：小明，主播好"), spoken(said));
		said = play(VIEWER, on, "[{'window':1},{'wait':2000},{'list':'lists','rows':[]},{'wait':1000}," + pick("向上十条") + "]");
		assertEquals(Arrays.asList("说：小明，主播好", "说：请先打开弹幕朗读功能"), spoken(said));
	}

	@Test
	public void movesGoTenBackOrOnWithinWhatWasQueued() throws Exception {
		// A move needs reading on, and a list whose only row is a 来了 row leaves nothing to move
		// to.
		assertEquals(Arrays.asList("说：请先打开弹幕朗读功能"), spoken(play(VIEWER, "{}", "[" + pick("向上十条") + "]")));
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：没有可朗读消息"),
				spoken(play(VIEWER, "{}", "[" + rows("甲 来了") + "," + pick("弹幕朗读开关") + ",{'wait':2000}," + pick("向下十条") + "]")));
		// After all three rows are read, 向上十条 goes back to 甲, and the re-read runs through 乙 and 丙
		// across the up and down moves. 最新一条 then repeats only 丙.
		List<String> said = play(VIEWER, "{}", "[" + rows("甲：一", "乙：二", "丙：三") + "," + pick("弹幕朗读开关") + ",{'wait':3000},"
				+ pick("向上十条") + ",{'wait':600}," + pick("向下十条") + ",{'wait':1000}," + pick("最新一条") + ",{'wait':1000}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一", "说：乙，二", "说：丙，三", "说：甲，一", "说：乙，二", "说：丙，三", "说：丙，三"), spoken(said));
	}

	@Test
	public void gestureFourDropsTheQueueWhileSpeakingAndThreeRechecksThePage() throws Exception {
		// Gesture 4 is taken while 甲 is spoken, and the rest of the queue is dropped. Gesture 3
		// after the room node is emptied is left to the host, and rows added later are not read.
		List<String> said = play(VIEWER, "{}", "[" + rows("甲：一", "乙：二", "丙：三") + "," + pick("弹幕朗读开关") + ",{'wait':1300},"
				+ "{'gesture':4},{'wait':2000},{'gesture':4}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一", "手势4：插件已处理", "手势4"), spoken(said));
		said = play(VIEWER, "{'tiktok_liveassistant_enable':true}", "[{'window':1},{'wait':2000},{'list':'room','rows':[]},{'gesture':3},"
				+ "{'wait':1000}," + rows("小明：主播好", "甲：一") + ",{'wait':2000}]");
		assertEquals(Arrays.asList("说：小明，主播好", "手势3"), spoken(said));
	}
}
