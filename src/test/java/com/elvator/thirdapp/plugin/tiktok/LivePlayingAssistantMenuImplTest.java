package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.phoneapp.Sessions.VIEWER;
import static com.elvator.phoneapp.Sessions.pick;
import static com.elvator.phoneapp.Sessions.play;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LivePlayingAssistantMenuImplTest {

	private static final String MENU = "菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置、说点什么、送小心心、礼物、关注主播、加入粉丝团、更多、主播主页、直播广场、返回首页";
	private static final String BARE_MENU = "菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置、说点什么、送小心心、礼物、更多、主播主页、返回首页";

	private static String screen(String children) {
		return "{'screen':{'children':[" + children + "]}}";
	}

	@Test
	public void pageMatchesByTheLikeButtonOrTheCommentBox() throws Exception {
		assertEquals(Arrays.asList(MENU), play(VIEWER, null, "[{'menu':1}]"));
		assertEquals(Arrays.asList(BARE_MENU), play(VIEWER, null, "[" + screen("{},{'className':'android.widget.FrameLayout','desc':'点赞按钮'}") + ",{'menu':1}]"));
		assertEquals(Arrays.asList("菜单：无"), play(VIEWER, null, "[" + screen("{},{},{'className':'android.widget.FrameLayout','desc':'点赞按钮'}") + ",{'menu':1}]"));
		assertEquals(Arrays.asList("菜单：无"), play(VIEWER, null, "[" + screen("{'children':[{'className':'android.widget.EditText','desc':'说点什么...'}]}") + ",{'menu':1}]"));
	}

	@Test
	public void menuHidesItemsWhoseNodeIsMissing() throws Exception {
		List<String> said = play(VIEWER, null, "[" + screen("{'className':'android.widget.FrameLayout','desc':'点赞按钮'},"
				+ "{'className':'android.widget.Button','desc':'商品列表'},{'className':'android.widget.Button','desc':'连线'}") + ",{'menu':1}]");
		assertEquals(Arrays.asList("菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置、说点什么、送小心心、礼物、购物车、连线、更多、主播主页、返回首页"), said);
	}

	@Test
	public void readingSettingsOpenTheHostScreen() throws Exception {
		assertEquals(Arrays.asList(MENU, "选择：弹幕朗读设置", "打开：com.elvator.settings.subsettings.TiktokLiveAssistantSettings", "说：弹幕朗读设置"),
				play(VIEWER, null, "[" + pick("弹幕朗读设置") + "]"));
	}

	@Test
	public void roomActionsClickTheirNodeAndSayHowItWent() throws Exception {
		List<String> said = play(VIEWER, null, "[" + pick("送小心心") + "," + pick("礼物") + "," + pick("关注主播") + "," + pick("更多") + "," + pick("直播广场") + ","
				+ screen("{'className':'android.widget.FrameLayout','desc':'点赞按钮','children':[{'className':'android.widget.FrameLayout','desc':'小房子，按钮'}]},"
						+ "{'className':'android.widget.Button','desc':'连线'},{'className':'android.widget.Button','desc':'加入粉丝团'}") + ","
				+ pick("购物车") + "," + pick("连线") + "," + pick("加入粉丝团") + "," + pick("送小心心") + "]");
		assertEquals(Arrays.asList("选择：送小心心", "点击：小心心", "说：小心心已送出",
				"选择：礼物", "点击：礼物", "说：已为您打开：礼物",
				"选择：关注主播", "点击：关注", "说：已关注主播",
				"选择：更多", "点击：更多面板", "说：已为您打开：更多",
				"选择：直播广场", "点击：直播广场", "说：已为您打开：直播广场",
				"选择：购物车", "点击：小房子，按钮", "说：已为您打开：购物车",
				"选择：连线", "点击：连线", "说：已为您打开：连线",
				"选择：加入粉丝团", "点击：加入粉丝团", "说：已为您打开：加入粉丝团",
				"选择：送小心心", "说：打开出错"), said.stream().filter(line -> !line.startsWith("菜单")).collect(Collectors.toList()));
	}

	@Test
	public void guidedTasksRunTheirFilesWithThePluginsOwnSteps() throws Exception {
		List<String> said = play(VIEWER, null, "[{'type':'主播好'}," + pick("说点什么") + "," + pick("主播主页") + "," + pick("返回首页") + ","
				+ screen("{'className':'android.widget.FrameLayout','desc':'点赞按钮'}") + "," + pick("说点什么") + "]");
		assertEquals(Arrays.asList(MENU, "选择：说点什么", "输入：主播好", "点击：发送", "说：评论已发送",
				MENU, "选择：主播主页", "点击：主播头像", "说：已完成：主播主页",
				MENU, "选择：返回首页", "点击：关闭", "说：已完成：返回首页",
				BARE_MENU,
				"选择：说点什么", "说：未能完成：说点什么"), said);
	}
}
