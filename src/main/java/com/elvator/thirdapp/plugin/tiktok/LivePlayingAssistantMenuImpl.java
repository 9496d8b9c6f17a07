/*
 * Provides a voice-driven assistant for the target app's live-room screen through the ISupport
 * host: isMatch recognises the room from the accessibility tree, and the menu methods expose one
 * action per LivePlayingAssistantFun constant. Once reading starts, the lowest RecyclerView on
 * screen is taken as the chat list. A Handler polls it every 500 ms, and checkNewMsgs diffs each
 * snapshot against the previous one. enqueueLiveMsg filters new messages into historyMsgs, and
 * speakLiveMsg reads them in order, chaining each utterance through the speech callback. The
 * static liveAssistantEnable flag, historyMsgs, readingIndex and speaking are shared by polling,
 * menu actions and gestures, and stop resets them together.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.LiveMsg;
import com.elvator.thirdapp.plugin.bean.LiveMsgFilter;
import com.elvator.thirdapp.plugin.bean.LiveMsgType;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class LivePlayingAssistantMenuImpl implements IPlugin {

	/**
	 * Set only in isMatch, and kept even when the match fails; startReading, executeTask and the
	 * runnables all use the last host stored here.
	 */
	private ISupport iSupport;
	
	@Override
	public int getType() {
		return 1;
	}

	@Override
	public String getName() {
		return "直播助手菜单";
	}

	/**
	 * 是否具备代码执行条件
	 * 
	 * @param iSupport
	 */
	@Override
	public boolean isMatch(ISupport iSupport) {
		this.iSupport = iSupport;
		boolean isInApp = TiktokUtil.isInApp(iSupport);
		if (!isInApp) {
			return false;
		}
		try {
			AccessibilityNodeInfoCompat root = iSupport.getRoot();
			if(root == null || root.getChildCount() <= 0) {
				return false;
			}
			// Only the first two root children are examined. A FrameLayout counts as the live room
			// if it carries the like-button description itself, or if one of its first 30 children
			// is an EditText with the comment-hint description.
			for (int i = 0; i < Math.min(root.getChildCount(), 2); i++) {
				AccessibilityNodeInfoCompat targetNode = root.getChild(i);
				if (targetNode != null && TextUtils.equals(targetNode.getClassName(), "android.widget.FrameLayout")) {
					if (TextUtils.equals(targetNode.getContentDescription(), "点赞按钮")) {
						return true;
					}
					
					for (int j = 0; j < Math.min(targetNode.getChildCount(), 30); j++) {
						AccessibilityNodeInfoCompat child = targetNode.getChild(j);
						if (child != null && TextUtils.equals(child.getClassName(), "android.widget.EditText") &&
								TextUtils.equals(child.getContentDescription(), "说点什么...")) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public String getPackageName() {
		return TiktokUtil.PACKAGE_NAME;
	}

	@Override
	public int getVesionCode() {
		return 1;
	}
	
	/**
	 * 菜单快捷键标识
	 */
	@Override
	public String getMenuOrderKey() {
		return "tiktok.liveplaying.assistant.menu";
	}

	@Override
	public List<MenuItem> getMenuItems() {
		// Recorded so that checkEnableRunable skips its recheck for 2000 ms after the menu is
		// built.
		showMenuTime = System.currentTimeMillis();
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		LivePlayingAssistantFun[] playingFuns = LivePlayingAssistantFun.values();
		for (int i = 0; i < playingFuns.length; i++) {
			LivePlayingAssistantFun playingFunItem = playingFuns[i];
			// isVisible and onMenuSelected map an item back through values()[getId()], so each
			// item's id must equal its constant's ordinal, or those lookups pick the wrong
			// constant or throw.
			menuItems.add(playingFunItem.toMenuItem());
		}
		return menuItems;
	}

	@Override
	public boolean isVisible(MenuItem menuItem) {
		int fun = menuItem.getId();
		LivePlayingAssistantFun liveFun = LivePlayingAssistantFun.values()[fun];
		return isLivePlayingAssistantFunValid(liveFun);
	}

	@Override
	public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
		int fun = menuItem.getId();
		LivePlayingAssistantFun liveFun = LivePlayingAssistantFun.values()[fun];
		boolean success = false;
		switch (liveFun) {
		case ToReadingSettings: {
			Intent intent = new Intent();
			intent.setClassName(iSupport.getContext(), "com.elvator.settings.subsettings.TiktokLiveAssistantSettings");
			iSupport.launchActivityWithIntent(intent, "弹幕朗读设置");
			return;
		}
		case ReadingSwitchOnOff: {
			// The saved setting is flipped first. stop then runs while the static flag still holds
			// the old value, because stop returns early when the flag is false. Reading restarts
			// only when switching on.
			boolean liveAssistantEnable = TiktokUtil.isLiveAssistantEnable();
			TiktokUtil.setLiveAssistantEnable(!liveAssistantEnable);
			stop();
			LivePlayingAssistantMenuImpl.liveAssistantEnable = !liveAssistantEnable;
			// The prompt is chosen from the old value, so a previous true announces that reading
			// is now off.
			iSupport.speakNow(liveAssistantEnable ? "弹幕朗读已关闭" : "弹幕朗读已打开");
			if (LivePlayingAssistantMenuImpl.liveAssistantEnable) {
				startReading();
			}
			return;
		}

		case ToLastOne: 
		case MoveUp: 
		case MoveDown:
		{
			// Pending speech is cleared even when the assistant is off and the call returns early.
			iSupport.clearRemainSpeakItems();
			if (!liveAssistantEnable) {
				iSupport.speakNow("请先打开弹幕朗读功能");
				return;
			}
			TiktokUtil.independentStop(iSupport);
			if (historyMsgs.size() > 0) {
				if (liveFun == LivePlayingAssistantFun.MoveUp) {
					// Example: with 25 history messages and readingIndex 12, MoveUp gives 2 and
					// MoveDown gives 22, clamped to 0 and 24; ToLastOne gives 24. speakLiveMsg
					// then reads from there.
					readingIndex = Math.max(0, readingIndex - 10);
				} else if (liveFun == LivePlayingAssistantFun.MoveDown){
					readingIndex = Math.min(historyMsgs.size() - 1, readingIndex + 10);
				} else {
					readingIndex = historyMsgs.size() - 1;
				}
				speakLiveMsg();
			} else {
				iSupport.speakNow("没有可朗读消息");
			}
			return;
		}
			
		case AuthorPageEnter: {
			Context context = iSupport.getContext();
			// Step-file actions hand a JSON file from the app's files directory to the host and
			// return before the spoken result prompt at the end.
			File file = new File(context.getFilesDir(), "plugin/com.ss.android.ugc.aweme/Live主播主页.json");
			iSupport.executeSOP(this, menuItem, file);
			return;
		}
		
		case RedHeartGiving: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"小心心\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
			// Cases that break instead of returning fall through to the spoken outcome below, with
			// success taken from the click or lookup.
			success = iSupport.clickCmdNode(cmdName, true);
			break;
		}
		case SaySomething: {
			Context context = iSupport.getContext();
			File file = new File(context.getFilesDir(), "plugin/com.ss.android.ugc.aweme/LiveSaySomething.json");
			iSupport.executeSOP(this, menuItem, file);
			return;
		}
		
		case GiftsGiving: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"礼物\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
			success = iSupport.clickCmdNode(cmdName, true);
			break;
		}
		
		case ShoppingEnter: {
			AccessibilityNodeInfoCompat node = getCustomNode();
			if (node != null) {
				success = node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
				// The node from getCustomNode is recycled after the click.
				iSupport.recycleNodes(node);
			}
			break;
		}
	    
		case Connect: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"连线\",\"index\":-1}";
			success = iSupport.clickCmdNode(cmdName, false);
			break;
		}
		case BackHome: {
			Context context = iSupport.getContext();
			File file = new File(context.getFilesDir(), "plugin/com.ss.android.ugc.aweme/Home.json");
			iSupport.executeSOP(this, menuItem, file);
			return;
		}
		
		case JoinFanGroup: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"加入粉丝团\",\"index\":-1}";
			success = iSupport.clickCmdNode(cmdName, true);
			break;
		}
			
		case MoreEnter: {
			String[] cmdNodeArray = new String[]{
					"{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"更多面板\",\"visibleToUser\":true}", 
					"{\"childCount\":0,\"className\":\"com.ss.android.ugc.aweme.live.ui.LiveMeasureOnceRelativeLayout\",\"desc\":\"更多面板\",\"visibleToUser\":true}",
					"{\"childCount\":0,\"className\":\"com.bytedance.highperformanceview.layout.MeasureOnceRelativeLayout2\",\"desc\":\"更多面板\",\"visibleToUser\":true}"};
			// The same panel description is matched under any of three class names, and the first
			// descriptor that finds a node wins.
			AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNodes(cmdNodeArray);
			if (targetNode != null) {
				success = targetNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
			}
			break;
		}
			
		case MoreLivesEnter: {
			String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":true,\"text\":\"直播广场\",\"visibleToUser\":true}";
			success = iSupport.clickCmdNode(cmdNode, true, -1);
			break;
		}
		
		case Follow:
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"text\":\"关注\"}";
			success = iSupport.clickCmdNode(cmdName, true, -1);
			break;
		default:
			break;
		}
		
		// A non-empty success prompt from the constant replaces the generic opened message. Any
		// failure speaks the error prompt.
		if(success && !TextUtils.isEmpty(liveFun.getSuccessPrompt())) {
			iSupport.speakNowToEnd(liveFun.getSuccessPrompt());
		} else {
			iSupport.speakNowToEnd(success ? "已为您打开：" +liveFun.getDesc() : "打开出错");
		}
	}

	/**
	 * 是否开启“直播间助手”
	 */
	public boolean isRunning() {
		return liveAssistantEnable;
	}
	
	/**
	 * Static, so every instance shares it. onAccessibilityEvent stays idle while
	 * LiveBroadcastAssistantMenuImpl's flag of the same name is set.
	 */
	public static boolean liveAssistantEnable = false;
	
	/**
	 * Event time of the last auto-start attempt, used to limit attempts to one per second.
	 */
	private long lastCheckEventTime;

	/**
	 * Whether the previous poll saw the new-room notice. Reading state is reset only on the first
	 * poll that sees it, not on every poll while it stays in the list.
	 */
	private boolean lastNewLive = false;
	
	/**
	 * When true, both the event handler and the polling runnable return immediately.
	 */
	public boolean disable = false; 

	/**
	 * Debounced: each call cancels any pending recheck and schedules a new one 500 ms later, so a
	 * burst of window changes leads to a single isMatch call.
	 */
	private void checkEnable() {
		if (!liveAssistantEnable || handler == null) {
			return;
		}
		handler.removeCallbacks(checkEnableRunable);
		handler.postDelayed(checkEnableRunable, 500);
	}
	
	@Override
	public boolean onGesture(int gesture) {
		if (!isRunning()) {
			return false;
		}
		
		// Gesture 3 only schedules a live-room recheck and returns false, so the gesture is not
		// consumed.
		if (gesture == 3) {
			checkEnable();
			return false;
		}
		
		// Gesture 4 while speaking drops all history and halts speech, and consumes the gesture.
		// The flag and the polling stay on, so later messages are read again.
		if (gesture == 4 && speaking) {
			readingIndex = 0;
			historyMsgs.clear();
			speaking = false;
			TiktokUtil.independentStop(iSupport);
			return true;
		} 

		return false;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		try {
			if (disable) {
				return;
			}
			if (LiveBroadcastAssistantMenuImpl.liveAssistantEnable) {
				return;
			}
			if (!isRunning()) {
				// While not running, auto-start is tried at most once per second of event time,
				// and only when the saved setting is on. The timestamp is updated before the
				// package check, so events from other packages also use up the slot.
				long time = event.getEventTime();
				//1秒检查一次
				if ((time - lastCheckEventTime) > 1000) {
					if (!TiktokUtil.isLiveAssistantEnable()) {
						return;
					}
					lastCheckEventTime = time;
					if (!TextUtils.equals(TiktokUtil.PACKAGE_NAME, event.getPackageName())) {
						return;
					}
					if (isMatch(iSupport)) {
						liveAssistantEnable = true;
						startReading();
					}
				}
			} else {
				// While running, only window-state changes trigger the debounced live-room
				// recheck.
				int eventType = event.getEventType();
				if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
					return;
				}
				checkEnable();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void stop() {
		Log.e("Util_", "[stop]!=======================");
		// The flag guard makes repeated calls no-ops. Once the flag is cleared, the polling
		// runnable also exits on its next run.
		if (!liveAssistantEnable || handler == null) {
			return;
		}
		handler.removeCallbacks(getLiveMsgrunnable);
		liveAssistantEnable = false;
		readingIndex = 0;
		historyMsgs.clear();
		speaking = false;
		lastNewLive = false;
		TiktokUtil.independentStop(iSupport);
	}
	
	/**
	 * setComment sets text through the host. SaySomething focuses the field, sets the text
	 * directly, then tries up to four times, 500 ms apart, to click the send button, and reports
	 * success only if a click took. Any other action, or a missing field, returns the ExeResult
	 * untouched.
	 */
	public ExeResult executeTask(AutomationTask automationTask, String keyword) throws Exception {
		ExeResult exeResult = new ExeResult();
		if (TextUtils.equals(automationTask.getAction(), "setComment")) {
			AccessibilityNodeInfoCompat editNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(automationTask.getParams(), false);
			if (editNode != null) {
				boolean textSeted = iSupport.doSetTextAction(editNode, keyword);
				iSupport.recycleNodes(editNode);
				exeResult.setSuccess(textSeted);
			}
		} else if (TextUtils.equals(automationTask.getAction(), "SaySomething")) {
			AccessibilityNodeInfoCompat editNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(automationTask.getParams(), false);
			if (editNode != null) {
				Bundle arguments = new Bundle();
				// The literal key is the same string as the platform's set-text argument constant.
				arguments.putCharSequence("ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE", keyword);
				editNode.performAction(AccessibilityNodeInfoCompat.ACTION_FOCUS);
				boolean textSeted = editNode.performAction(AccessibilityNodeInfoCompat.ACTION_SET_TEXT, arguments);
				if (textSeted) {
					boolean clicked = false;
					String sendNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"发送\",\"index\":-1,\"text\":\"发送\"}";
					// 最多尝试4次点击发送按钮
					for (int i = 0; i < 4; i++) {
						AccessibilityNodeInfoCompat sendNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(sendNodeJson, true);
						if (sendNode != null) {
							clicked = sendNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							if (clicked) {
								break;
							}
						}
						Thread.sleep(500);
					}
					textSeted = clicked;
				}
				exeResult.setSuccess(textSeted);
			}
		}
		return exeResult;
	}
	
	/**
	 * Items that click one specific node are visible only while that node is found now, and each
	 * probe node is recycled straight away. All other items are always visible.
	 */
	private boolean isLivePlayingAssistantFunValid(LivePlayingAssistantFun liveFun) {
		switch (liveFun) {
		case ShoppingEnter: {
			AccessibilityNodeInfoCompat node = getCustomNode();
			boolean valid = node != null;
			iSupport.recycleNodes(node);
			return valid;
		}
		case Follow: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"text\":\"关注\"}";
			AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdName, true);
			boolean valid = targetNode != null;
			iSupport.recycleNodes(targetNode);
			return valid;
		}
		case JoinFanGroup: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"加入粉丝团\",\"index\":-1}";
			AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdName, true);
			boolean valid = targetNode != null;
			iSupport.recycleNodes(targetNode);
			return valid;
		}
		case MoreLivesEnter: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":true,\"text\":\"直播广场\",\"visibleToUser\":true}";
			AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdName, true);
			boolean valid = targetNode != null;
			iSupport.recycleNodes(targetNode);
			return valid;
		}
		case Connect: {
			String cmdName = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"连线\",\"index\":-1}";
			AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdName, true);
			boolean valid = targetNode != null;
			iSupport.recycleNodes(targetNode);
			return valid;
		}
		default:
			return true;
		}
	}
	
	private AccessibilityNodeInfoCompat getCustomNode() {
		try {
			String[] cmdNodeArray = new String[]{
					"{\"childCount\":0,\"className\":\"android.widget.FrameLayout\",\"desc\":\"小房子，按钮\",\"index\":0}",
					"{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"商品列表\",\"index\":-1}"};
			// Returns the first node matched by either descriptor. An exception becomes null,
			// which hides ShoppingEnter and makes its click report failure.
			return iSupport.getAccessibilityNodeInfoCompatByCmdNodes(cmdNodeArray);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Platform node of the chat list, refreshed on every poll. A failed refresh means the list is
	 * gone, and reading stops.
	 */
	private AccessibilityNodeInfo msglistNode;
	private Handler handler;
	/**
	 * Messages parsed by the previous poll. Null or empty makes the next poll treat every message
	 * as new, which is why a parse error resets it to null.
	 */
	private List<LiveMsg> oldMsgsList;
	
	private Runnable getLiveMsgrunnable = new Runnable() {
		
		@Override
		public void run() {
			if (disable) {
				return;
			}
			if (msglistNode == null || !liveAssistantEnable) {
				return;
			}
			// The next poll is posted before parsing, so an exception in checkNewMsgs costs one
			// snapshot, not the polling loop.
			if (msglistNode.refresh()) {
				handler.postDelayed(this, 500);
				try {
					checkNewMsgs();
				} catch (Exception e) {
					Log.e("Util_", "=======eeee==============");
					e.printStackTrace();
					oldMsgsList = null;
				}
			} else {
				stop();
			}
		}

		private void checkNewMsgs() {
			List<String> logs = new ArrayList<String>();
			List<LiveMsg> newMsgsList = new ArrayList<LiveMsg>();
			boolean newLive = false;
			// Only children with both text and a content description are parsed. The finally block
			// recycles each child even when it is skipped by continue.
			for (int i = 0; i < msglistNode.getChildCount(); i++) {
				AccessibilityNodeInfo child = msglistNode.getChild(i);
				if (child == null) {
					continue;
				}
				try {
					CharSequence nameCS = child.getText();
					CharSequence descCS = child.getContentDescription();					
					if (TextUtils.isEmpty(nameCS) || TextUtils.isEmpty(descCS)) {
						continue;
					}
					String name = nameCS.toString();
					String desc = descCS.toString();
					logs.add(i + "----------desc:" + desc);
					//含有“抖音严禁”提示的消息表示进入了新的直播间
					if (desc.contains("抖音严禁")) {
						// Messages above the notice are dropped, so only those after it belong to
						// the new room.
						newMsgsList.clear();
						newLive = true;
						//仅在首次检测到新直播间时重置朗读状态
						if (!lastNewLive) {
							TiktokUtil.independentStop(iSupport);
							readingIndex = 0;
							historyMsgs.clear();
							speaking = false;
						}
					} else {
						LiveMsg liveMsg = LiveMsg.detect(name, desc);
						if (liveMsg != null) {
							newMsgsList.add(liveMsg);
						}
					}
				} finally {
					child.recycle();
				}
			}
			
			lastNewLive = newLive; 
			
			// A poll with no parsed messages, even one holding only the notice, stops the
			// assistant. Reading then resumes only through the once-per-second auto-start check.
			if (newMsgsList.isEmpty()) {
				stop();
			} else {
				List<LiveMsg> changedMsgsList;
				if (oldMsgsList == null || oldMsgsList.isEmpty()) {
					changedMsgsList = newMsgsList;
				} else {
					
					LiveMsg oldLastMsg = oldMsgsList.get(oldMsgsList.size() - 1);
					LiveMsg newLastMsg = newMsgsList.get(newMsgsList.size() - 1);

					// startIndex is the first position in newMsgsList not already seen. It stays 0
					// when no overlap is found, so every message but the last is queued again.
					int startIndex = 0;
					//用新列表前两条消息在旧列表(不含最后一条)中查找重叠部分
					search:
					for (int i1 = 0; i1 < Math.min(2, newMsgsList.size()); i1++) {
						LiveMsg newFirstMsg = newMsgsList.get(i1);
						for (int i = 0; i < oldMsgsList.size() - 1; i++) {
							LiveMsg oldMsg = oldMsgsList.get(i);
							if (!TiktokUtil.equals(oldMsg, newFirstMsg)) {
								continue;
							}
							logs.add("==============>>>:" + (oldMsgsList.size() - 1));
							boolean matched = true;
							for (int j = i + 1; j < oldMsgsList.size() - 1; j++) {
								// Only pairs before the new list's last message are compared,
								// since that message is judged separately below.
								if (j - i >= newMsgsList.size() - 1) {
									break;
								} 
								logs.add(oldMsgsList.get(j) + "<" + i + "," + j + ">" + newMsgsList.get(j - i + i1));
								if (!TiktokUtil.equals(oldMsgsList.get(j), newMsgsList.get(j - i + i1))) {
									logs.add(oldMsgsList.get(j) + "<======" + i + "," + j + "=======>" + newMsgsList.get(j - i + i1));
									matched = false;
									break;
								} 
						    }
							if (matched) {
								// Example: old [A,B,C,D], new [C,D,E,F]. With i1 0, C matches at i
								// 2 and no middle pairs remain, so startIndex = 4-1-2+0 = 1 and
								// D,E are taken. F is added below, then D is dropped because it
								// equals the old last.
								startIndex = oldMsgsList.size() - 1 - i + i1;
								break search;
							}
						}
					}
					
					changedMsgsList = new ArrayList<LiveMsg>();
					logs.add((newMsgsList.size() - 1) + "======1======overlapLength:" + startIndex);
					// The new list's last message is always left out here.
					if (startIndex < newMsgsList.size() - 1) {
						changedMsgsList.addAll(newMsgsList.subList(startIndex, newMsgsList.size() - 1));
						logs.add("=====changedMsgsList======>" + changedMsgsList.size());
					} 
					//最后一条消息单独与旧列表的最后两条比较
					if (!TiktokUtil.equals(oldLastMsg, newLastMsg) &&  
						(oldMsgsList.size() < 2 || 
								!TiktokUtil.equals(oldMsgsList.get(oldMsgsList.size() - 2), newLastMsg))) {
						logs.add(oldLastMsg + "<=====newLastMsg======>" + newLastMsg);
						// Example: with old ending [C,D], a new last F matches neither, so it is
						// queued. A new last of C or D would count as already seen.
						changedMsgsList.add(newLastMsg);
					}
					// Drops a first entry equal to the old last message, where the overlap puts
					// it, because that message was already queued by the previous poll.
					if (changedMsgsList.size() >= 2 && 
							TiktokUtil.equals(changedMsgsList.get(0), oldLastMsg)) {
						changedMsgsList.remove(0);
					}
				}
				
				// hasMsg only gates the debug log, which is flushed only when a Gift or Normal
				// message was found.
				boolean hasMsg = false;
				for (int i = 0; i < changedMsgsList.size(); i++) {
					LiveMsg liveMsg = changedMsgsList.get(i);
					logs.add(i + "==msg==:" + liveMsg);
					if (liveMsg.getLiveMsgType() == LiveMsgType.Gift || liveMsg.getLiveMsgType() == LiveMsgType.Normal) {
						hasMsg = true;
					}
					enqueueLiveMsg(liveMsg);
				}
				if (hasMsg) {
					for (String log : logs) {
						Log.e("Util_", log);
					}
				}
				// Not reset by stop or startReading, so the first poll after a restart is diffed
				// against the last list seen before.
				oldMsgsList = newMsgsList;
			}
		}
		
	};
	
	//已收到的弹幕消息，按朗读顺序排列
	private final LinkedList<LiveMsg> historyMsgs = new LinkedList<LiveMsg>();		
	/**
	 * Everything below this index has been spoken or skipped. Gift insertion and the move actions
	 * key off it.
	 */
	private int readingIndex = 0;										//朗读消息索引

	private long showMenuTime = 0;
	
	private Runnable checkEnableRunable = new Runnable() {
		
		@Override
		public void run() {
			// Inside the 2000 ms window the recheck is dropped, not rescheduled, so it waits for
			// the next trigger.
			if (!liveAssistantEnable || Math.abs(System.currentTimeMillis() - showMenuTime) < 2000) {
				return;
			}
			if (!isMatch(iSupport)) {
				stop();
			}
		}
		
	};
	
	/**
	 * True while a speech chain is running; enqueueLiveMsg starts speakLiveMsg only while this is
	 * false.
	 */
	private boolean speaking = false;
	
	//开始直播间助手功能
	private void startReading() {
		AccessibilityNodeInfoCompat root = iSupport.getRoot();
		String cmdNode = "{\"childCount\":2147483647,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}";
		List<AccessibilityNodeInfoCompat> targetNodes = new ArrayList<AccessibilityNodeInfoCompat>();
		iSupport.findAllMatchesNodes(cmdNode, root, targetNodes);
		if(!targetNodes.isEmpty()) {
			AccessibilityNodeInfoCompat msgsNode = null;
			Rect maxRect = null;
		    // Of all matching RecyclerViews, the one with the lowest bottom edge on screen becomes
		    // the chat list, and ties keep the first found.
		    for (AccessibilityNodeInfoCompat node : targetNodes) {
		    	Log.e("Util_", "====================node:" + node);
		    	Rect nodeRect = new Rect();
		    	node.getBoundsInScreen(nodeRect);
		    	if (maxRect == null || nodeRect.bottom > maxRect.bottom) {
                    maxRect = nodeRect;
                    msgsNode = node;
		    	}
			}
			Log.e("Util_", "====================msgsNode:" + msgsNode);
			// The compat wrapper is unwrapped to the platform node so the runnable can call
			// refresh on it.
			msglistNode = (AccessibilityNodeInfo) msgsNode.getInfo();
			if (handler == null) {
				// Created on the first start with the no-argument constructor, so it binds to the
				// calling thread's Looper. All polling, rechecks and skip posts run there.
				handler = new Handler();
			}
			handler.removeCallbacks(getLiveMsgrunnable);
			readingIndex = 0;
			Log.e("Util_", "[startReading]==============");
			historyMsgs.clear();
			speaking = false;
			TiktokUtil.independentStop(iSupport);
			
			// Settings are read once per start, so changes take effect on the next startReading.
			initLiveAssistantConfig();
			handler.postDelayed(getLiveMsgrunnable, 1000);
		}  else {
			// With no list found the flag is cleared, so the once-per-second auto-start in
			// onAccessibilityEvent will try again.
			liveAssistantEnable = false;
		}
	}
	
	private boolean ignoreSameMsgEnable;
	
	private boolean ignoreSameMsg(LiveMsg curLiveMsg) {
		if (!ignoreSameMsgEnable) {
			return false;
		}
		// The window starts at the first entry equal to this message. A message not found in
		// history is always skipped.
		int index = historyMsgs.indexOf(curLiveMsg);
		if (index == -1) {
			return true;
		}
		
		int checkCount = 0;
		int sameCount = 0;
		// Looks back over at most five earlier Normal messages, and other types don't count.
		// Example: if earlier Normal contents are [hi, ok, hi] and this one is hi, sameCount is 2
		// and it is skipped.
		for (int i = index - 1; i >= 0; i--) {
			LiveMsg liveMsg = historyMsgs.get(i);
			if (liveMsg.getLiveMsgType() != LiveMsgType.Normal) {
				continue;
			}
			checkCount++;
			
			if (TextUtils.equals(liveMsg.getContent(), curLiveMsg.getContent())) {
				sameCount++;
			}
			if (checkCount >= 5) {
				break;
			}
		}
		
		return sameCount >= 2;
	}
	
	private void speakLiveMsg() {
		if (readingIndex >= historyMsgs.size()) {
			speaking = false;
			return;
		}
		speaking = true;
		LiveMsg liveMsg = historyMsgs.get(readingIndex);
		// The index advances before speaking, so a skipped or failed message is never retried.
		readingIndex++;
		if (ignoreSameMsg(liveMsg)) {
			// Skips are posted, not called directly, so a long run of skipped messages does not
			// grow the stack.
			handler.post(speakLiveMsgRunnable);
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (nickNameEnable) {
			// Spoken text is nickname, comma, content, then comma and medal level, each part
			// included only when its option is on and it has a value.
			sb.append(liveMsg.getNickName()).append("，");
		}
		String content = TiktokUtil.getLiveMsgContent(liveMsg, expressionStrategy);
		if (TextUtils.isEmpty(content)) {
			handler.post(speakLiveMsgRunnable);
			return;
		}
		sb.append(content);
		if (medalLevelEnable) {
			String medalLevel = liveMsg.getMedalLevel();
			if (!TextUtils.isEmpty(medalLevel)) {
				sb.append("，").append(liveMsg.getMedalLevel());
			}
		}
		
		TiktokUtil.independentAddSpeak(iSupport, liveMsg.getLiveMsgType(), sb.toString(), new ISpeakCallback() {
			
			@Override
			public IBinder asBinder() {
				return null;
			}
			
			@Override
			public void onFinished(int utteranceId, int result) throws RemoteException {
				// Result 0 moves on to the next message. Any other result ends the chain, and the
				// next enqueue restarts it from readingIndex.
				if (result == 0) {
					speakLiveMsg();
				} else {
					speaking = false;
				}
			}
		});
	}
	
	private Runnable speakLiveMsgRunnable = new Runnable() {

		@Override
		public void run() {
			speakLiveMsg();
		}
		
	};
		
	/**
	 * Loaded by initLiveAssistantConfig on each start and read by enqueueLiveMsg and speakLiveMsg.
	 */
	private boolean msgEnable, giftEnable, newViewerEnable, 
	followEnable, shareEnable, fansGroupEnable, medalLevelEnable, likeEnable, nickNameEnable, placeOrderEnable, fansGroupMsgOnlyEnable;
	private List<LiveMsgFilter> msgFilters, giftFilters;
	private int expressionStrategy;
	
	private void initLiveAssistantConfig() {
		msgEnable = TiktokUtil.isLiveAssistantMsgEnable();
		msgFilters = TiktokUtil.getLiveAssistantMsgFilters();
		giftEnable = TiktokUtil.isLiveAssistantGiftEnable();
		giftFilters = TiktokUtil.getLiveAssistantGiftFilters();
		newViewerEnable = TiktokUtil.isLiveAssistantNewViewerEnable();
		followEnable = TiktokUtil.isLiveAssistantFollowEnable();
		shareEnable = TiktokUtil.isLiveAssistantShareEnable();
		fansGroupEnable = TiktokUtil.isLiveAssistantFansGroupEnable();
		medalLevelEnable = TiktokUtil.isLiveAssistantMedalLevelEnable();
		likeEnable = TiktokUtil.isLiveAssistantLikeEnable();
		ignoreSameMsgEnable = TiktokUtil.isLiveAssistantIgnoreSameMsgEnable();
		nickNameEnable = TiktokUtil.isLiveAssistantNickNameEnable();
		placeOrderEnable = TiktokUtil.isLiveAssistantPlaceOrderEnable();
		fansGroupMsgOnlyEnable = TiktokUtil.isLiveAssistantFansGroupMsgOnlyEnable();
		expressionStrategy = TiktokUtil.getLiveAssistantExpressionStrategy();
	}
	
	private void enqueueLiveMsg(LiveMsg liveMsg) {
		int index;
		if (liveMsg == null) {
			return;
		}
		// The fan-group-only option is checked before any per-type switch. Types without a case
		// below are always queued.
		if (fansGroupMsgOnlyEnable && !TiktokUtil.isFansGroupMsg(liveMsg)) {
			return;
		}
		LiveMsgType liveMsgType = liveMsg.getLiveMsgType();
		String msgContent = liveMsg.getContent();
		switch (liveMsgType) {
		case Normal: {
			if (!msgEnable) {
				return;
			}
			if (msgFilters != null) {
				for (LiveMsgFilter filter : msgFilters) {
					// A filter either matches the whole content exactly or matches any content
					// containing its text, and a match drops the message.
					if (filter.isMatchEquals() ? TextUtils.equals(filter.getContent(), msgContent) : 
					msgContent.contains(filter.getContent())) {
						return;
					}
				}
			}
			break;
		}
		case Follow: {
			if (!followEnable) {
				return;
			}
			break;
		}
		case Share: {
			if (!shareEnable) {
				return;
			}
			break;
		}
		case FansGroup: {
			if (!fansGroupEnable) {
				return;
			}
			break;
		}
		case Gift: {
			if (!giftEnable) {
				return;
			}
			if (giftFilters != null) {
				for (LiveMsgFilter filter : giftFilters) {
					if (filter.isMatchEquals() ? TextUtils.equals(filter.getContent(), msgContent) : 
					msgContent.contains(filter.getContent())) {
						return;
					}
				}
			}
			break;
		}
		case Like: {
			if (!likeEnable) {
				return;
			}
			break;
		}
		case PlaceOrder: {
			if (!placeOrderEnable) {
				return;
			}
			break;
		}
		case HereWeGo: {
			if (!newViewerEnable) {
				return;
			}
			break;
		}
		default:
			break;
		}
		
		// Example: readingIndex 3 with pending types [Gift, Gift, Normal] from index 3 puts a new
		// gift at index 5, after the pending gifts but ahead of the chat message.
		if (liveMsgType == LiveMsgType.Gift && readingIndex < historyMsgs.size()) {
			// 新添加的礼物消息排到待朗读的连续礼物消息之后
			for (index = readingIndex; index < historyMsgs.size(); index++) {
				LiveMsg liveMsg2 = historyMsgs.get(index);
				if (liveMsg2.getLiveMsgType() != LiveMsgType.Gift) {
					break;
				}
			}
			historyMsgs.add(index, liveMsg);
		} else {
			// 添加到列表的最后
			historyMsgs.add(liveMsg);
		}
		
		// If a chain is already running, it reaches this message in order, and no second chain is
		// started.
		if (!speaking) {
			speakLiveMsg();
		}
	}

}
