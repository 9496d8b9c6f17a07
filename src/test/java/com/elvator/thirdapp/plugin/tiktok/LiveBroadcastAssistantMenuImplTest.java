/*
 * Drives the broadcaster plug-in through LiveSession with the broadcaster sample. Each test checks
 * the page match, the menu, the reading order, gestures or moves by the lines spoken. Waits are
 * milliseconds on the main looper's clock, so each test's timing decides how far reading has got
 * at each step.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.phoneapp.Sessions.BROADCASTER;
import static com.elvator.phoneapp.Sessions.pick;
import static com.elvator.phoneapp.Sessions.play;
import static com.elvator.phoneapp.Sessions.rows;
import static com.elvator.phoneapp.Sessions.spoken;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastAssistantMenuImplTest {

	@Test
	public void pageMatchesByTheSoundWaveButtonAndListsEveryItem() throws Exception {
		// The sample page lists all five items.
		assertEquals(Arrays.asList("菜单：弹幕朗读开关、向上十条、向下十条、最新一条、弹幕朗读设置"), play(BROADCASTER, null, "[{'menu':1}]"));
		// A lone button whose desc lacks the name prefix gives no menu, and neither does a
		// TextView that carries the name.
		assertEquals(Arrays.asList("菜单：无", "菜单：无"), play(BROADCASTER, null,
				"[{'screen':{'children':[{'className':'android.widget.Button','desc':'本场音浪1280'}]}},{'menu':1},"
				+ "{'screen':{'children':[{'className':'android.widget.TextView','desc':'小明，本场音浪1280'}]}},{'menu':1}]"));
	}

	@Test
	public void readingSwitchReadsTheRowsWithNewGiftsFirst() throws Exception {
		// Three rows are queued when reading starts, and 丁's gift arrives at 1100 ms. That gift is
		// read straight after 甲's row, ahead of the earlier gift and the comment.
		List<String> said = play(BROADCASTER, "{'tiktok_liveassistant_gift':true}", "[" + rows("甲：一二三四五六", "乙 送出了A", "丙：三") + ","
				+ pick("弹幕朗读开关") + ",{'wait':1100}," + rows("甲：一二三四五六", "乙 送出了A", "丙：三", "丁 送出了B") + ",{'wait':5000},"
				+ pick("弹幕朗读开关") + "]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一二三四五六", "说：丁，送出了B", "说：乙，送出了A", "说：丙，三", "说：弹幕朗读已关闭"), spoken(said));
	}

	@Test
	public void readingStartsByItselfAndStopsWhenThePageGoes() throws Exception {
		// With reading enabled in settings, a window step starts it and the sample's two rows are
		// read. 甲：一 is added after the page left and came back with no further window step, and it
		// is never spoken.
		List<String> said = play(BROADCASTER, "{'tiktok_liveassistant_enable':true}", "[{'window':1},{'wait':3000},{'screen':{}},{'window':1},{'wait':1000},"
				+ "{'screen':{'children':[{'className':'android.widget.Button','desc':'小明，本场音浪1'},{'id':'comments',"
				+ "'className':'androidx.recyclerview.widget.RecyclerView'}]}}," + rows("甲：一") + ",{'wait':2000}]");
		assertEquals(Arrays.asList("说：阿花，主播好", "说：老王，[鼓掌][鼓掌][鼓掌]"), spoken(said));
	}

	@Test
	public void movesNeedReadingAndSettingsOpenTheHostScreen() throws Exception {
		// Without reading on, a move only prompts the user to turn it on. The settings item opens
		// the host screen and speaks its name.
		assertEquals(Arrays.asList("说：请先打开弹幕朗读功能", "打开：com.elvator.settings.subsettings.TiktokLiveAssistantSettings", "说：弹幕朗读设置"),
				spoken(play(BROADCASTER, "{}", "[" + pick("最新一条") + "," + pick("弹幕朗读设置") + "]")));
	}

	@Test
	public void gestureFourDropsTheQueueWhileSpeaking() throws Exception {
		// Gesture 4 is taken while 甲 is being read, and 乙 is dropped. Two seconds later nothing is
		// speaking, so the second gesture is left to the host.
		List<String> said = play(BROADCASTER, "{}", "[" + rows("甲：一", "乙：二") + "," + pick("弹幕朗读开关") + ",{'wait':1300},"
				+ "{'gesture':4},{'wait':2000},{'gesture':4}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一", "手势4：插件已处理", "手势4"), spoken(said));
	}

	@Test
	public void pageChecksLeaveReadingOnSoMovesReadEarlierComments() throws Exception {
		// A window step after reading started leaves it on, so 向上十条 reads 甲 and 乙 again.
		List<String> said = play(BROADCASTER, "{}", "[" + rows("甲：一", "乙：二") + "," + pick("弹幕朗读开关") + ",{'wait':3000},{'window':1},{'wait':1000},"
				+ pick("向上十条") + ",{'wait':2000}]");
		assertEquals(Arrays.asList("说：弹幕朗读已打开", "说：甲，一", "说：乙，二", "说：甲，一", "说：乙，二"), spoken(said));
	}

	@Test
	public void aShorterListWhoseSecondRowIsOldStillMovesTheSnapshotOn() throws Exception {
		// After five rows are read, the list shrinks to three rows whose second row was already
		// seen. 乙 must not be spoken again, and 庚, added later, must be.
		List<String> said = play(BROADCASTER, "{}", "[" + rows("甲：一", "乙：二", "丙：三", "丁：四", "戊：五") + "," + pick("弹幕朗读开关") + ",{'wait':6000},"
				+ rows("己：六", "乙：二", "丙：三") + ",{'wait':2000}," + rows("己：六", "乙：二", "丙：三", "庚：七") + ",{'wait':2000}]");
		assertEquals(1, Collections.frequency(said, "说：乙，二"));
		assertEquals("说：庚，七", said.get(said.size() - 1));
	}
}
