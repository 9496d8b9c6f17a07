/*
 * Viewer menu entries, some with a prompt that is spoken after success. Ids are ordinals, and the
 * first five entries share names and ids 0 to 4 with the broadcaster's menu.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

/**
 * 观众直播间助手菜单项，菜单 id 为枚举序号
 */
public enum LivePlayingAssistantFun {
	ReadingSwitchOnOff("弹幕朗读开关", null),
	MoveUp("向上十条", null),
	MoveDown("向下十条", null),
	ToLastOne("最新一条", null),
	ToReadingSettings("弹幕朗读设置", null),
	SaySomething("说点什么", "评论已发送"),
	RedHeartGiving("送小心心", "小心心已送出"),
	GiftsGiving("礼物", null),
	ShoppingEnter("购物车", null),
	Follow("关注主播", "已关注主播"),
	JoinFanGroup("加入粉丝团", null),
	Connect("连线", null),
	MoreEnter("更多", null),
	AuthorPageEnter("主播主页", null),
	MoreLivesEnter("直播广场", null),
	BackHome("返回首页", null);

	private final String desc;
	private final String successPrompt;

	LivePlayingAssistantFun(String desc, String successPrompt) {
		this.desc = desc;
		this.successPrompt = successPrompt;
	}

	public String getDesc() {
		return desc;
	}

	public String getSuccessPrompt() {
		return successPrompt;
	}

	/**
	 * The prompt, null for most entries, goes through setMenuSuccessPrompt rather than being set
	 * on the item directly.
	 */
	public MenuItem toMenuItem() {
		MenuItem item = new MenuItem(ordinal(), desc);
		TiktokUtil.setMenuSuccessPrompt(item, successPrompt);
		return item;
	}
}
