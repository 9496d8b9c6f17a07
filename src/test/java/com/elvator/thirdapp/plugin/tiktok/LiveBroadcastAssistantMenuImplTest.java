package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.phoneapp.Sessions.BROADCASTER;
import static com.elvator.phoneapp.Sessions.play;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastAssistantMenuImplTest {

	@Test
	public void pageMatchesByTheSoundWaveButtonAndListsEveryItem() throws Exception {
		assertEquals(Arrays.asList("菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置"), play(BROADCASTER, null, "[{'menu':1}]"));
		assertEquals(Arrays.asList("菜单：无", "菜单：无"), play(BROADCASTER, null,
				"[{'screen':{'children':[{'className':'android.widget.Button','desc':'本场音浪1280'}]}},{'menu':1},"
				+ "{'screen':{'children':[{'className':'android.widget.TextView','desc':'小明，本场音浪1280'}]}},{'menu':1}]"));
	}
}
