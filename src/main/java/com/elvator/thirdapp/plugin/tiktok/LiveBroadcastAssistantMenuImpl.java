/*
 * Reads a live room's chat and event rows aloud through the accessibility service when the target
 * app's root shows a button whose description matches the room pattern. Reading can be switched on
 * from the menu or start on its own from accessibility events; either way startReading picks the
 * bottom-most RecyclerView and posts getLiveMsgrunnable. That runnable polls every 500 ms, diffs
 * the visible rows against the previous snapshot and passes only new messages to enqueueLiveMsg.
 * Accepted messages collect in historyMsgs, and speakLiveMsg speaks them one at a time through
 * readingIndex and the speaking flag, each finished utterance triggering the next. stop resets
 * this shared state, and menu items can move readingIndex back, forward or to the end.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 抖音直播弹幕朗读菜单
 */
@SuppressLint("NewApi")
public class LiveBroadcastAssistantMenuImpl implements IPlugin {

    /**
     * Static, so every instance and the event, gesture and polling code share one flag; it means
     * reading is active in the current room, while the persisted setting in TiktokUtil only allows
     * automatic starts.
     */
    public static boolean liveAssistantEnable = false;//直播助手是否打开
    // 是否禁用功能
    public boolean disable = false;
    /**
     * True when the previous poll saw a row whose description carries the notice phrase;
     * checkNewMsgs uses it to reset history only on the first poll that sees that row, not on
     * every later poll while the row stays visible.
     */
    private boolean lastNewLive = false;

    /**
     * These settings are copied from TiktokUtil by initLiveAssistantConfig on each startReading,
     * so edits made in the settings screen apply only from the next start.
     */
    private boolean msgEnable;
    private List<LiveMsgFilter> msgFilters;
    private boolean giftEnable;
    private List<LiveMsgFilter> giftFilters;
    private boolean newViewerEnable;
    private boolean followEnable;
    private boolean shareEnable;
    private boolean fansGroupEnable;
    private boolean medalLevelEnable;
    private boolean likeEnable;
    private boolean ignoreSameMsgEnable;
    private boolean nickNameEnable;
    private boolean placeOrderEnable;
    private boolean fansGroupMsgOnlyEnable;
    private int expressionStrategy;

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return "直播助手菜单";
    }

    private ISupport iSupport;

    @Override
    public boolean isMatch(ISupport iSupport) {
        // The support object is kept here because startReading, the runnables and stop all read
        // this field; nothing else assigns it, so reading relies on an earlier isMatch call.
        this.iSupport = iSupport;
        try {
            AccessibilityNodeInfoCompat rootNode = iSupport.getRoot();
            // Only the root's direct children are checked, so a matching button nested deeper does
            // not count. The pattern needs at least one character, then the fixed room phrase,
            // then only digits up to the end. Any exception while reading nodes is swallowed and
            // gives false.
            if (rootNode != null && rootNode.getChildCount() > 0) {
                for (int i = 0; i < rootNode.getChildCount(); i++) {
                    AccessibilityNodeInfoCompat child = rootNode.getChild(i);
                    if (child != null && TextUtils.equals(child.getClassName(), "android.widget.Button")) {
                        CharSequence desc = child.getContentDescription();
                        if (desc != null && Pattern.matches("^.+本场音浪\\d+$", desc)) {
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

    @Override
    public String getMenuOrderKey() {
        return "tiktok.livebroadcast.assistant.menu";
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // Recording when the menu was built lets checkEnableRunable ignore window changes for 2000
        // ms, so showing the menu does not stop reading.
        showMenuTime = System.currentTimeMillis();
        List<MenuItem> menuItems = new ArrayList<>();
        LiveBroadcastAssistantFun[] liveBroadcastFuns = LiveBroadcastAssistantFun.values();
        for (int i = 0; i < liveBroadcastFuns.length; i++) {
            LiveBroadcastAssistantFun liveBroadcastFun = liveBroadcastFuns[i];
            // Each enum constant becomes one item; isVisible and onMenuSelected index values()
            // with the item id, so ids must equal the constant ordinals.
            menuItems.add(liveBroadcastFun.toMenuItem());
        }
        return menuItems;
    }

    private boolean isLiveBroadcastAssistantFunValid(LiveBroadcastAssistantFun liveBroadcastFun) {
        // Every function counts as valid, so isVisible shows every menu item.
        return true;
    }

    @Override
    public boolean isVisible(MenuItem menuItem) {
        int id = menuItem.getId();
        LiveBroadcastAssistantFun liveBroadcastFun = LiveBroadcastAssistantFun.values()[id];
        return isLiveBroadcastAssistantFunValid(liveBroadcastFun);
    }

    @Override
    public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
        int funId = menuItem.getId();
        LiveBroadcastAssistantFun liveBroadcastFun = LiveBroadcastAssistantFun.values()[funId];
        switch (liveBroadcastFun) {
            case ReadingSwitchOnOff:
                // The persisted setting, not the static flag, decides the direction: with the
                // setting true, it is saved as false, stop clears queue and speech, the flag
                // becomes false and the closing message is spoken.
                boolean enable = TiktokUtil.isLiveAssistantEnable();
                TiktokUtil.setLiveAssistantEnable(!enable);
                // stop runs before the flag is reassigned because it does nothing unless the flag
                // is still true; if reading was already running, switching on restarts it from an
                // empty history.
                stop();
                liveAssistantEnable = !enable;
                iSupport.speakNow(enable ? "弹幕朗读已关闭" : "弹幕朗读已打开");
                if (liveAssistantEnable) {
                    // The node kept here is replaced in startReading, which searches with the same
                    // matcher and keeps the bottom-most list.
                    AccessibilityNodeInfoCompat msgsNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode("{\"childCount\":2147483647,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}", true);
                    msglistNode = (AccessibilityNodeInfo) msgsNode.getInfo();
                    startReading();
                }
                break;
            case MoveUp:
            case MoveDown:
            case ToLastOne:
                // Pending speech is cleared before the enable check, so even a rejected jump
                // silences queued items.
                iSupport.clearRemainSpeakItems();
                if (!liveAssistantEnable) {
                    iSupport.speakNow("请先打开弹幕朗读功能");
                    break;
                }
                TiktokUtil.independentStop(iSupport);
                // readingIndex is the index of the next message to speak. With 25 messages and
                // readingIndex 18, MoveUp gives 8, MoveDown gives min(24, 28) = 24 and ToLastOne
                // gives 24; speakLiveMsg then speaks that message and continues from there.
                if (historyMsgs.size() > 0) {
                    if (liveBroadcastFun == LiveBroadcastAssistantFun.MoveUp) {
                        readingIndex = Math.max(0, readingIndex - 10);
                    } else if (liveBroadcastFun == LiveBroadcastAssistantFun.MoveDown) {
                        readingIndex = Math.min(historyMsgs.size() - 1, readingIndex + 10);
                    } else {
                        readingIndex = historyMsgs.size() - 1;
                    }
                    speakLiveMsg();
                } else {
                    iSupport.speakNow("没有可朗读消息");
                }
                break;
            case ToReadingSettings:
                Intent intent = new Intent();
                // The settings screen is addressed by class name inside the context's own package
                // and launched with a title string.
                intent.setClassName(iSupport.getContext(), "com.elvator.settings.subsettings.TiktokLiveAssistantSettings");
                iSupport.launchActivityWithIntent(intent, "弹幕朗读设置");
                break;
        }
    }

    @Override
    public ExeResult executeTask(AutomationTask automationTask, String word) throws Exception {
        // No automation tasks are handled; callers always get null.
        return null;
    }

    @Override
    public boolean isRunning() {
        // Reports the static flag, so it reflects reading started by any instance.
        return liveAssistantEnable;
    }

    /**
     * Event time of the last automatic-start check, used to run that check at most once per second
     * of event time.
     */
    private long lastCheckEventTime;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (!disable) {
                // While LivePlayingAssistantMenuImpl.liveAssistantEnable is set, events are
                // ignored here entirely.
                if (LivePlayingAssistantMenuImpl.liveAssistantEnable) {
                    return;
                }
                if (!isRunning()) {
                    long eventTime = event.getEventTime();
                    // The one-second throttle applies only while the persisted setting is on,
                    // since lastCheckEventTime updates only then. The flag is set before
                    // startReading, which clears it again if no message list is found, so a later
                    // event can retry.
                    if (eventTime - lastCheckEventTime > 1000 && TiktokUtil.isLiveAssistantEnable()) {
                        lastCheckEventTime = eventTime;

                        if (TextUtils.equals(getPackageName(), event.getPackageName()) && isMatch(iSupport)) {
                            liveAssistantEnable = true;
                            startReading();
                        }
                    }
                } else {
                    // While running, only window-state changes matter, and checkEnable debounces
                    // them into one match check.
                    if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                        return;
                    checkEnable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    private void checkEnable() {
        if (!liveAssistantEnable || handler == null) {
            return;
        }
        // Removing before posting collapses a burst of calls into a single check 500 ms after the
        // last one. The handler exists only after startReading has run once.
        handler.removeCallbacks(checkEnableRunable);
        handler.postDelayed(checkEnableRunable, 500);
    }

    private long showMenuTime = 0;

    private Runnable checkEnableRunable = new Runnable() {
        @Override
        public void run() {
            if (liveAssistantEnable) {
                // Within 2000 ms of the menu being built the check is skipped; after that, losing
                // the room match ends reading through stop.
                if (Math.abs(System.currentTimeMillis() - showMenuTime) < 2000)
                    return;
                if (!isMatch(iSupport)) {
                    stop();
                }
            }
        }
    };

    @Override
    public boolean onGesture(int gesture) {
        boolean isIntercept = false;
        if (isRunning()) {
            // Gesture 3 schedules the room check; gesture 4 while speaking drops the whole history
            // and stops speech, and only that case reports the gesture as consumed.
            if (gesture == 3) {
                checkEnable();
            } else if (gesture == 4) {
                if (speaking) {
                    readingIndex = 0;
                    historyMsgs.clear();
                    speaking = false;
                    isIntercept = true;
                    TiktokUtil.independentStop(iSupport);
                }
            }
        }
        return isIntercept;
    }

    private void stop() {
        // The guard makes a repeated call, or a call before any handler exists, do nothing. Only
        // the polling runnable is removed; the flag going false also makes checkEnableRunable exit
        // if it still fires.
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
     * The on-screen message list polled by getLiveMsgrunnable; once its refresh fails, reading
     * stops.
     */
    private AccessibilityNodeInfo msglistNode;

    private void startReading() {
        AccessibilityNodeInfoCompat rootNode = iSupport.getRoot();
        List<AccessibilityNodeInfoCompat> targetNodes = new ArrayList<>();
        // Several lists can match; the loop keeps the one whose bottom edge is lowest on screen,
        // the first found winning ties. With bottoms of 800 and 1900 pixels, the second is chosen.
        iSupport.findAllMatchesNodes("{\"childCount\":2147483647,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}", rootNode, targetNodes);
        if (!targetNodes.isEmpty()) {
            // 取最靠下的列表作为弹幕列表
            AccessibilityNodeInfoCompat msgsNode = null;
            Rect rect = null;
            for (AccessibilityNodeInfoCompat node : targetNodes) {
                Rect rect1 = new Rect();
                node.getBoundsInScreen(rect1);
                if (rect == null || rect1.bottom > rect.bottom) {
                    msgsNode = node;
                    rect = rect1;
                }
            }
            msglistNode = (AccessibilityNodeInfo) msgsNode.getInfo();
            if (handler == null) {
                // The handler is created lazily on the looper of the thread that first starts
                // reading and is reused by every later post.
                handler = new Handler();
            }
            handler.removeCallbacks(getLiveMsgrunnable);
            readingIndex = 0;
            historyMsgs.clear();
            speaking = false;
            TiktokUtil.independentStop(iSupport);
            // Settings are reloaded before the first poll, which runs one second later.
            initLiveAssistantConfig();
            handler.postDelayed(getLiveMsgrunnable, 1000);
        } else {
            // With no list found the flag is cleared, so onAccessibilityEvent may try again.
            liveAssistantEnable = false;
        }
    }

    /**
     * Returns true when the message should be skipped. With the option on, it finds the first
     * history entry equal to the message and, walking back from it, checks at most 5 earlier
     * Normal messages; 2 or more with the same content mean skip. If the nearest earlier Normal
     * contents are c, a, b, a before a new a, sameCount is 2 and it is not spoken. A message
     * absent from history is also skipped.
     */
    private boolean ignoreSameMsg(LiveMsg liveMsg) {
        if (ignoreSameMsgEnable) {
            int index = historyMsgs.indexOf(liveMsg);
            if (index == -1) {
                return true;
            }
            int checkCount = 0;
            int sameCount = 0;
            for (int i = index - 1; i >= 0; i--) {
                LiveMsg hliveMsg = historyMsgs.get(i);
                if (hliveMsg.getLiveMsgType() == LiveMsgType.Normal) {
                    checkCount++;
                    if (TextUtils.equals(hliveMsg.getContent(), liveMsg.getContent())) {
                        sameCount++;
                    }
                    if (checkCount >= 5) {
                        break;
                    }
                }
            }
            if (sameCount >= 2) {
                return true;
            }
        }
        return false;
    }

    private Handler handler;

    private Runnable getLiveMsgrunnable = new Runnable() {
        @Override
        public void run() {
            if (disable) {
                return;
            }
            // Returning without reposting ends the polling loop.
            if (msglistNode == null || !liveAssistantEnable) {
                return;
            }

            // refresh is true while the node still exists. The next poll is posted before parsing,
            // so an exception in checkNewMsgs, which is swallowed, does not end polling. A failed
            // refresh means the list is gone and reading stops.
            if (msglistNode.refresh()) {
                handler.postDelayed(this, 500);
            } else {
                stop();
                return;
            }
            try {
                checkNewMsgs();
            } catch (Exception e) {
            }
        }

        private void checkNewMsgs() {
            List<String> logs = new ArrayList<>();
            List<LiveMsg> newMsgsList = new ArrayList<>();
            boolean newLive = false;
            // Only children with both text and description count, and each child is recycled in
            // the finally block. Rows for which LiveMsg.detect gives null are dropped.
            for (int i = 0; i < msglistNode.getChildCount(); i++) {
                AccessibilityNodeInfo msgNode = msglistNode.getChild(i);
                if (msgNode != null) {
                    try {
                        CharSequence textCs = msgNode.getText();
                        CharSequence descCs = msgNode.getContentDescription();
                        if (!TextUtils.isEmpty(textCs) && !TextUtils.isEmpty(descCs)) {
                            String text = textCs.toString();
                            String desc = descCs.toString();
                            logs.add(i + "----------desc:" + desc);
                            if (!desc.contains("抖音严禁")) {
                                LiveMsg liveMsg = LiveMsg.detect(text, desc);
                                if (liveMsg != null) {
                                    newMsgsList.add(liveMsg);
                                }
                            } else {
                                // A row whose description holds the notice phrase discards the
                                // messages collected above it, so only rows below it count in this
                                // poll. History and speech are reset only on the first poll that
                                // sees such a row, tracked through lastNewLive.
                                newMsgsList.clear();
                                newLive = true;
                                if (!lastNewLive) {
                                    TiktokUtil.independentStop(iSupport);
                                    readingIndex = 0;
                                    historyMsgs.clear();
                                    speaking = false;
                                }
                            }
                        }
                    } finally {
                        msgNode.recycle();
                    }
                }
            }
            lastNewLive = newLive;
            // An empty poll leaves oldMsgsList unchanged, so the next diff compares with the last
            // non-empty snapshot.
            if (!newMsgsList.isEmpty()) {
                List<LiveMsg> changedMsgsList;
                // Without a previous snapshot every parsed row counts as new.
                if (oldMsgsList == null || oldMsgsList.isEmpty()) {
                    changedMsgsList = newMsgsList;
                } else {
                    // Both lists' last rows stay out of the overlap scan and are compared
                    // separately below. Example: old A, B, C, D and new B, C, D, E: new B matches
                    // old index 1 and C is verified, so overlapLength is 4-1-1+0 = 2 and D is
                    // taken from the new list. E differs from D and C and is added. D equals the
                    // old last row and is removed from the front, leaving only E.
                    LiveMsg oldLastMsg = oldMsgsList.get(oldMsgsList.size() - 1);
                    LiveMsg newLastMsg = newMsgsList.get(newMsgsList.size() - 1);
                    int overlapLength = 0;
                    // 在旧列表中查找与新列表开头重合的位置
                    l:
                    for (int n = 0; n < Math.min(2, newMsgsList.size()); n++) {
                        // Matching may start at the first or second new row. For a candidate old
                        // index i, the old rows after it, up to the old second-to-last, are
                        // checked against the new rows at the same offset, stopping before the new
                        // list's last row. The first full match sets overlapLength to the count of
                        // leading new rows already seen.
                        LiveMsg newFirstMsg = newMsgsList.get(n);
                        for (int i = 0; i < oldMsgsList.size() - 1; i++) {
                            LiveMsg oldMsg = oldMsgsList.get(i);
                            if (TiktokUtil.equals(oldMsg, newFirstMsg)) {
                                logs.add("==============>>>:" + (oldMsgsList.size() - 1));
                                boolean matched = true;
                                for (int j = i + 1; j < oldMsgsList.size() - 1; j++) {
                                    if (j - i >= newMsgsList.size() - 1) {
                                        break;
                                    }
                                    logs.add(oldMsgsList.get(j) + "<" + i + "," + j + ">" + newMsgsList.get(j - i + n));
                                    if (!TiktokUtil.equals(oldMsgsList.get(j), newMsgsList.get(j - i + n))) {
                                        logs.add(oldMsgsList.get(j) + "<======" + i + "," + j + "=======>" + newMsgsList.get(j - i + n));
                                        matched = false;
                                        break;
                                    }
                                }
                                if (matched) {
                                    overlapLength = oldMsgsList.size() - 1 - i + n;
                                    break l;
                                }
                            }
                        }
                    }
                    changedMsgsList = new ArrayList<LiveMsg>();
                    logs.add((newMsgsList.size() - 1) + "======1======overlapLength:" + overlapLength);
                    // With no overlap found, overlapLength stays 0 and every new row except the
                    // last is treated as new.
                    if (overlapLength < newMsgsList.size() - 1) {
                        changedMsgsList.addAll(newMsgsList.subList(overlapLength, newMsgsList.size() - 1));
                        logs.add("=====changedMsgsList======>" + changedMsgsList.size());
                    }
                    // The new last row is added only when it equals neither of the old list's last
                    // two rows.
                    if (!TiktokUtil.equals(oldLastMsg, newLastMsg) && (oldMsgsList.size() < 2 || !TiktokUtil.equals(oldMsgsList.get(oldMsgsList.size() - 2), newLastMsg))) {
                        logs.add(oldLastMsg + "<=====newLastMsg======>" + newLastMsg);
                        changedMsgsList.add(newLastMsg);
                    }
                    if (changedMsgsList.size() >= 2 && TiktokUtil.equals(changedMsgsList.get(0), oldLastMsg)) {
                        changedMsgsList.remove(0);
                    }
                }
                // The collected logs are printed only when a Gift or Normal message was among the
                // changes.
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
                oldMsgsList = newMsgsList;
            }
        }
    };
    private List<LiveMsg> oldMsgsList;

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
        if (liveMsg == null) {
            return;
        }
        // With the fans-group-only option on, every message failing TiktokUtil.isFansGroupMsg is
        // dropped before any type check.
        if (fansGroupMsgOnlyEnable && !TiktokUtil.isFansGroupMsg(liveMsg)) {
            return;
        }
        LiveMsgType liveMsgType = liveMsg.getLiveMsgType();
        String msgContent = liveMsg.getContent();
        switch (liveMsgType) {
            case Normal:
                // A Normal or Gift message is dropped when its type is switched off or any filter
                // matches it, exactly or as a substring depending on isMatchEquals. A null filter
                // list lets every message of that type through.
                if (msgEnable) {
                    if (msgFilters != null) {
                        for (LiveMsgFilter filter : msgFilters) {
                            if (filter.isMatchEquals()) {
                                if (TextUtils.equals(filter.getContent(), msgContent)) {
                                    return;
                                }
                            } else {
                                if (msgContent.contains(filter.getContent())) {
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    return;
                }
                break;
            case Gift:
                if (giftEnable) {
                    if (giftFilters != null) {
                        for (LiveMsgFilter filter : giftFilters) {
                            if (filter.isMatchEquals()) {
                                if (TextUtils.equals(filter.getContent(), msgContent)) {
                                    return;
                                }
                            } else {
                                if (msgContent.contains(filter.getContent())) {
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    return;
                }
                break;
            // The remaining listed types only need their switch on; types without a case are
            // always accepted.
            case HereWeGo:
                if (!newViewerEnable) {
                    return;
                }
                break;
            case Follow:
                if (!followEnable) {
                    return;
                }
                break;
            case Share:
                if (!shareEnable) {
                    return;
                }
                break;
            case FansGroup:
                if (!fansGroupEnable) {
                    return;
                }
                break;
            case Like:
                if (!likeEnable) {
                    return;
                }
                break;
            case PlaceOrder:
                if (!placeOrderEnable) {
                    return;
                }
                break;
            default:
                break;

        }
        // A gift is inserted at readingIndex, the next slot to be spoken, so it is read ahead of
        // waiting chat; if everything has been read it is appended. With 10 messages and
        // readingIndex 6, the gift goes to index 6.
        if (liveMsgType == LiveMsgType.Gift && readingIndex < historyMsgs.size()) {
            historyMsgs.add(readingIndex, liveMsg);
        } else {
            historyMsgs.add(liveMsg);
        }
        // Speech starts only when idle, so a single speaking chain runs at a time.
        if (!speaking) {
            speakLiveMsg();
        }
    }

    /**
     * Every accepted message in order; entries before readingIndex have been read or skipped. Only
     * resets empty it.
     */
    private final LinkedList<LiveMsg> historyMsgs = new LinkedList<>();
    private int readingIndex = 0;

    /**
     * True while a speech chain runs; it turns false when the queue runs out or a callback reports
     * a non-zero finish type.
     */
    private boolean speaking = false;

    /**
     * Skipped messages advance through this post rather than a direct call, so a long run of skips
     * does not nest calls.
     */
    private Runnable speakLiveMsgRunnable = new Runnable() {
        @Override
        public void run() {
            speakLiveMsg();
        }
    };

    private void speakLiveMsg() {
        if (readingIndex < historyMsgs.size()) {
            speaking = true;
            LiveMsg liveMsg = historyMsgs.get(readingIndex);
            readingIndex++;
            // readingIndex has already moved past this message, so a skip continues with the next
            // one.
            if (ignoreSameMsg(liveMsg)) {
                handler.post(speakLiveMsgRunnable);
                return;
            }
            StringBuilder sb = new StringBuilder();
            // The spoken text is the nickname, then the content chosen by the expression strategy,
            // then the medal level, joined with full-width commas. Empty content skips the
            // message.
            if (nickNameEnable) {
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
                public void onFinished(int utteranceId, int finishType) throws RemoteException {
                    // Finish type 0 moves on to the next message. Any other value ends the chain
                    // until a new message or a menu jump starts it again.
                    if (finishType == 0) {
                        speakLiveMsg();
                    } else {
                        speaking = false;
                    }
                }
            });
        } else {
            speaking = false;
        }
    }
}
