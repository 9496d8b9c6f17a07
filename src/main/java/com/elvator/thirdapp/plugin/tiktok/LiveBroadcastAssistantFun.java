/*
 * Broadcaster menu entries. toMenuItem builds a new MenuItem with the constant's ordinal as its
 * id, so reordering the constants changes the ids the plug-in receives.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

/**
 * 主播直播间助手菜单项，菜单 id 为枚举序号
 */
public enum LiveBroadcastAssistantFun {
    ReadingSwitchOnOff("弹幕朗读开关"),
    MoveUp("向上十条"),
    MoveDown("向下十条"),
    ToLastOne("最新一条"),
    ToReadingSettings("弹幕朗读设置");

    private final String desc;

    LiveBroadcastAssistantFun(String desc) {
        this.desc = desc;
    }

    public MenuItem toMenuItem() {
        return new MenuItem(ordinal(), desc);
    }
}
