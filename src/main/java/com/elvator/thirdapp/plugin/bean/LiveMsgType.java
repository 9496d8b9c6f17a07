/*
 * Kinds of room message that LiveMsg.detect assigns, one for each recognised row form.
 */
package com.elvator.thirdapp.plugin.bean;

/**
 * 直播间消息类型
 */
public enum LiveMsgType {
	Normal,		//评论
	Gift,		//送礼物
	Follow,		//关注主播
	Share,		//分享直播间
	FansGroup,	//加入粉丝团
	Like,		//点赞
	PlaceOrder,	//去购买
	HereWeGo	//来了
}
