/*
 * Blocked word for comments or gifts. matchEquals defaults to false, so a saved {"content":"广告"}
 * blocks any content that contains 广告.
 */
package com.elvator.thirdapp.plugin.bean;

/**
 * 弹幕或礼物的屏蔽词，按 JSON 保存在设置中：{"content":"...","matchEquals":true}
 */
public class LiveMsgFilter {

	private String content;
	/**
	 * true：内容完全相同才屏蔽；false：内容包含即屏蔽
	 */
	private boolean matchEquals;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isMatchEquals() {
		return matchEquals;
	}

	public void setMatchEquals(boolean matchEquals) {
		this.matchEquals = matchEquals;
	}
}
