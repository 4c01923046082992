/*
 * Exercises the chat pages of MainActivity against ShadowSession: incoming customer messages fill
 * the chat list, and each test opens a chat and works its draft, sheets and menus. Helpers locate
 * list rows, the newest dialog's view and the newest popup, so clicks land on what the app just
 * showed. Steps wait with await because list updates and translations appear after the triggering
 * call returns. Sent texts and receipts are read back from the shadow session.
 */
package com.valnovel.mobile.caller;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.valnovel.phonecore.ShadowSession;

import java.util.ArrayList;

import standin.OggOpus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {
    /**
     * A second customer, so that list order and per-chat state can be compared with CUSTOMER.
     */
    private static final String OTHER = "79990001122@s.whatsapp.net";

    private MainActivity chats() throws Exception {
        MainActivity activity = linked();
        activity.onNewIntent(new Intent().putExtra("page", 0));
        return activity;
    }

    /** Opens the chat of a customer whose first message is the given text. */
    private MainActivity chatWith(String message) throws Exception {
        MainActivity activity = chats();
        ShadowSession.customerText(CUSTOMER, "", message);
        open(activity, message);
        return activity;
    }

    private static ListView list(View root) { return view(root, ListView.class); }

    /**
     * Customer details, new chat, menu and phrase choices open as dialogs, and this returns the
     * newest one's root view.
     */
    private View sheet() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Drop-down choices show in a popup window, and only the newest one is searched for the option
     * text.
     */
    private void pick(String option) { find(shadowOf(app).getLatestPopupWindow().getContentView(), option).performClick(); }

    /**
     * Waits for the title to appear, then clicks the first list row that contains it, and fails
     * the test when no row holds it.
     */
    private void open(MainActivity activity, String title) {
        await(title + " listed", () -> shows(activity, title));
        ListView list = list(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), title) != null) { list.performItemClick(list.getChildAt(i), i, i); return; }
        fail("no row " + title);
    }

    private void back(MainActivity activity) { activity.onBackPressed(); }

    @Test public void customerDetailsNameStageAndPinOrderTheList() throws Exception {
        MainActivity activity = chats();
        ShadowSession.customerText(CUSTOMER, "", "first customer");
        ShadowSession.customerText(OTHER, "", "second customer");
        await("listed", () -> shows(activity, "second customer"));
        ListView list = list(activity.getWindow().getDecorView());
        // Without a pin, the customer with the latest message sorts to the top.
        assertNotNull(find(list.getChildAt(0), "second customer"));
        // Opens the first customer's chat. Tapping the row that holds its number then opens the
        // details sheet.
        open(activity, "first customer");
        ((View) find(activity, "+14155550123").getParent()).performClick();
        find(sheet(), "客户 / 公司备注").setText("ACME");
        find(sheet(), "跟进阶段：未分类 ▾").performClick();
        pick("已报价");
        find(sheet(), "置顶此客户").performClick();
        find(sheet(), "保存客户资料").performClick();
        await("title", () -> shows(activity, "ACME"));
        back(activity);
        // After pinning, the note replaces the number as the title, marked with ★, and the row
        // moves to the top.
        await("pinned first", () -> find(list.getChildAt(0), "★ ACME") != null);
        // The row's preview leads with the chosen stage, followed by the last message.
        assertNotNull(find(list.getChildAt(0), "已报价 · first customer"));
        type(activity, "搜索客户、号码、跟进阶段", "acme");
        // Lowercase acme still matches the note ACME, and the other customer is filtered out.
        await("filtered", () -> !shows(activity, "second customer") && shows(activity, "★ ACME"));
    }

    @Test public void newChatChecksTheNumber() throws Exception {
        MainActivity activity = chats();
        press(activity, "新建会话");
        View sheet = sheet();
        TextView phone = find(sheet, "手机号码");
        phone.setText("013800000000");
        find(sheet, "立即发起翻译会话").performClick();
        // A number starting with 0 gets an error on the field. Without the 0 it opens a chat shown
        // as +86 followed by the digits.
        assertNotNull(phone.getError());
        phone.setText("13800000000");
        find(sheet, "立即发起翻译会话").performClick();
        await("chat open", () -> shows(activity, "+8613800000000") && shows(activity, "输入中文…"));
    }

    @Test public void draftIsTranslatedEditedAndSentWithReceipts() throws Exception {
        activated();
        MainActivity activity = chats();
        String id = ShadowSession.customerText(CUSTOMER, "", "Hello");
        open(activity, "Hello");
        await("incoming translated", () -> shows(activity, "[zh-CN] Hello"));
        type(activity, "输入中文…", "你好，请问需要多少？");
        await("preview", () -> shows(activity, "[en-US] 你好，请问需要多少？"));
        find(activity, "[en-US] 你好，请问需要多少？").setText("Hi, how many do you need?");
        // Editing the preview marks the translation as manually changed, and the edited text is
        // what gets sent.
        await("edited", () -> shows(activity, "AI 实时译文 · 已手动修改"));
        click(activity, "发送译文");
        await("sent", () -> !ShadowSession.sentTexts().isEmpty());
        assertEquals("Hi, how many do you need?", ShadowSession.sentTexts().get(0).getString("text"));
        assertEquals("你好，请问需要多少？", ShadowSession.sentTexts().get(0).getString("original"));
        // One tick follows acceptance, and the read receipt from the shadow turns it into two.
        await("accepted mark", () -> shows(activity, "✓") && !shows(activity, "✓✓"));
        ShadowSession.receipt(ShadowSession.sentTexts().get(0).getString("id"), "read");
        await("read mark", () -> shows(activity, "✓✓"));
        assertNotEquals(id, ShadowSession.sentTexts().get(0).getString("id"));
    }

    @Test public void draftsStayPerChatAndDirectionPerCustomer() throws Exception {
        MainActivity activity = chats();
        ShadowSession.customerText(CUSTOMER, "", "one");
        ShadowSession.customerText(OTHER, "", "two");
        open(activity, "one");
        type(activity, "输入中文…", "草稿一");
        // Switches this chat's direction to Russian. Like the draft, the choice must stay with
        // this chat only.
        click(activity, "中 ➜ 英 ▾");
        pick("中文 → 俄语");
        back(activity);
        open(activity, "two");
        assertTrue(shows(activity, "中 ➜ 英 ▾"));
        assertFalse(shows(activity, "草稿一"));
        back(activity);
        open(activity, "one");
        assertTrue(shows(activity, "草稿一"));
        assertTrue(shows(activity, "中 ➜ 俄 ▾"));
    }

    @Test public void templateIsAppendedToTheDraft() throws Exception {
        MainActivity activity = chatWith("price?");
        click(activity, "常用外贸话术");
        find(sheet(), TradePhrases.TITLES[1]).performClick();
        // Choosing phrase 1 on an empty draft gives exactly TradePhrases.append("", 1).
        assertEquals(TradePhrases.append("", 1), find(activity, "输入中文…").getText().toString());
    }

    @Test public void olderHistoryLoadsAndClears() throws Exception {
        MainActivity activity = chats();
        // Sixty messages from one customer, and the chat is opened by the newest.
        for (int i = 1; i <= 60; i++) ShadowSession.customerText(CUSTOMER, "", String.format("message %02d", i));
        open(activity, "message 60");
        tap(activity, "↑ 加载更早记录");
        // Either the history-start marker or all 60 rows ends the wait. The count is then asserted
        // in both cases.
        await("oldest loaded", () -> shows(activity, "已到本机历史起点") || list(activity.getWindow().getDecorView()).getCount() == 60);
        assertEquals(60, list(activity.getWindow().getDecorView()).getCount());
        click(activity, "⋯");
        find(sheet(), "清空此账号本机聊天历史").performClick();
        accept();
        // After clearing, the list keeps one row, whose text begins with 向.
        await("cleared", () -> list(activity.getWindow().getDecorView()).getCount() == 1 && shows(activity, "向 "));
    }

    @Test public void receivedVoiceIsTranscribedAndTranslated() throws Exception {
        activated();
        MainActivity activity = chats();
        // A 2-second voice note. The expected translated text reports that length after the tap
        // and the confirmation that follows it.
        ShadowSession.customerVoice(CUSTOMER, OggOpus.encode(speech(2_000, 7_000)), 2);
        open(activity, "[语音]");
        tap(activity, "识别语音并译成中文");
        accept();
        await("translated", () -> shows(activity, "[zh-CN] Voice message of 2.0 seconds, peak "));
        assertTrue(shows(activity, "已保存中文译文"));
    }

    @Test public void speechToTextFillsTheDraft() throws Exception {
        MainActivity activity = chatWith("hi");
        press(activity, "中文语音发送或语音输入");
        pick("语音转文字输入");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("明天发货");
        // The recognised phrase is delivered as the activity result and lands in the draft.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("明天发货", find(activity, "输入中文…").getText().toString());
    }

    @Test public void autoPreviewSwitchStopsCloudRequests() throws Exception {
        activated();
        MainActivity activity = chatWith("hey");
        click(activity, "⋯");
        Switch auto = (Switch) find(sheet(), "自动云端译文预览");
        auto.performClick();
        assertFalse(auto.isChecked());
        ShadowDialog.getLatestDialog().dismiss();
        await("privacy line", () -> shows(activity, "云端预览已关闭 · 可编辑译文发送"));
        type(activity, "输入中文…", "不要翻译");
        await("manual preview", () -> shows(activity, "云端预览已关闭 · 可手动输入译文"));
        // Waits 1.5 seconds with a never-true condition, so that a cloud preview, had one been
        // requested, would have had time to show.
        host.await(() -> false, 1_500);
        assertFalse(shows(activity, "[en-US] 不要翻译"));
        assertTrue(shows(activity, "自动翻译已关闭"));
    }

    @Test public void callActionPreparesTheCallPageWithoutDialing() throws Exception {
        MainActivity activity = chatWith("call me");
        // This action fills the call page's number without the + and must not dial. The phase is
        // still idle after half a second.
        press(activity, "打开此客户通话准备页，不自动拨号");
        assertEquals("14155550123", find(activity, "客户号码").getText().toString());
        assertTrue(shows(activity, "原声测试"));
        host.await(() -> false, 500);
        assertEquals("idle", new org.json.JSONObject(state()).getString("phase"));
    }

    /**
     * Waits for the text to be shown before clicking it, for controls that appear only after
     * loading.
     */
    private void tap(Activity activity, String text) {
        await(text, () -> shows(activity, text));
        click(activity, text);
    }
}
