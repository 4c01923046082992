/*
 * Renders a two-mode chat screen. With no chat selected it lists conversations and locally saved
 * customers, filtered by the search box, with pinned ones first. With a chat selected it shows
 * that chat's messages and a composer; the typed source is debounced into a cloud translation
 * preview that the user may edit before sending. Data arrives from CallService through refresh,
 * which re-reads a JSON snapshot only when the service's revision changes, and from paged history
 * requests; rebuild turns both into the rows the adapter draws. Per-account customer notes,
 * stages, pins and language live in shared preferences, and every asynchronous callback rechecks
 * the closed flag, the selected chat or the account before touching the view.
 */
package com.valnovel.mobile.caller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatPanel extends FrameLayout implements AutoCloseable {
    /**
     * Request code passed to startActivityForResult when system speech input is launched; the
     * matching result is handled by voiceResult.
     */
    static final int VOICE_REQUEST = 7401;

  /**
   * FROM, TO, PILLS and LANGUAGES are parallel arrays indexed by the language field, 0 to 3. FROM
   * is the language the user types in and TO the language sent to the customer. Incoming messages
   * are translated from TO back to zh-CN.
   */
  private static final String[] FROM = {"zh-CN", "en-US", "zh-CN", "zh-CN"};

    private static final String[] TO = {"en-US", "zh-CN", "ru-RU", "es-MX"};

    private static final String[] PILLS = {"中 ➜ 英 ▾", "英 ➜ 中 ▾", "中 ➜ 俄 ▾", "中 ➜ 西 ▾"};

    private static final String[] LANGUAGES = {
            "中文 → 英语", "英语 → 中文", "中文 → 俄语", "中文 → 西班牙语"
    };

    private static final int INK = 0xff243244;

    private static final int BLUE = 0xff1768df;

    private static final int GRAY = 0xff8b97a7;

    private static final int PALE = 0xfff3f6fa;

        private final Activity activity;

        /**
         * Main-thread handler for the draft debounce, visible-message scheduling and deferred
         * visibility syncs; close removes every callback posted to it.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final ChatTranslationJobs jobs;

        private final ChatPreviewState state = new ChatPreviewState();

        private final ChatAdapter adapter = new ChatAdapter();

        /**
         * Rows the adapter currently shows: conversation summaries in list mode, or the selected
         * chat's messages in chat mode. rebuild refills the list from scratch each time.
         */
        private final ArrayList<JSONObject> rows = new ArrayList<JSONObject>();

        /**
         * Cache from messageKey to translated text for incoming messages, kept in insertion order
         * so the oldest entry is evicted once more than 300 are held.
         */
        private final LinkedHashMap<String, String> translated = new LinkedHashMap<String, String>();

        /**
         * Keys whose incoming translation failed; translateVisibleIncoming skips them, rows show
         * them as unavailable, and the set is emptied once it exceeds 300.
         */
        private final Set<String> incomingFailed = new HashSet<String>();

        /**
         * Unsent draft per chat id, saved when a chat is left and restored by open; capped at 30
         * entries.
         */
        private final LinkedHashMap<String, Draft> drafts = new LinkedHashMap<String, Draft>();

        private final ListView list;

        private final ChatGlass header;

        private final ChatIcon back;

        private final TextView title;

        private final TextView subtitle;

        private final TextView callAction;

        private final ChatIcon newChatIcon;

        private final LinearLayout searchBox;

        private final EditText search;

        private final TextView privacy;

        private final TextView historyAction;

        private final TextView templatesAction;

        private final LinearLayout composer;

        private final ChatGlass previewGlass;

        private final View dot;

        private final TextView previewLabel;

        private final EditText preview;

        private final ObjectAnimator pulse;

        private final ChatGlass bar;

        private final TextView pill;

        private final EditText input;

        private final ChatIcon microphone;

        private final TextView send;

        /**
         * Live messages from the latest snapshot for all chats; chat mode filters them by the
         * selected chat id.
         */
        private JSONArray items = new JSONArray();

        /**
         * Conversation summaries from the snapshot, falling back to items when the snapshot has
         * none.
         */
        private JSONArray conversations = new JSONArray();

    /**
     * Locally stored history pages for the selected chat, keyed by message id so overlapping or
     * repeated pages overwrite rather than duplicate. Cleared on a chat, account or service
     * change.
     */
    private final LinkedHashMap<String, JSONObject> historyRows =
            new LinkedHashMap<String, JSONObject>();

        /**
         * Index into FROM, TO, PILLS and LANGUAGES for the open chat.
         */
        private int language;

        /**
         * When false, no draft preview or incoming translation is requested automatically; the
         * value is persisted in the chat-ui preferences.
         */
        private boolean autoCloud;

        /**
         * True while the panel itself sets editor text, so the text watchers ignore that change
         * instead of treating it as user input.
         */
        private boolean binding;

        private boolean closed;

        /**
         * Last chat revision rendered. -2 differs from every value refresh compares against (a
         * real revision, or -1 when there is no service), so assigning it forces the next refresh
         * to re-read the snapshot.
         */
        private long revision = -2;

        /**
         * selected is the open chat id, and empty means list mode. incomingKey holds the
         * messageKey of the single in-flight incoming translation and is empty when none is
         * running.
         */
        private String selected = "", selectedName = "", incomingKey = "";

    /**
     * Account id from the latest snapshot. It prefixes every customer preference key, and
     * callbacks compare against it to drop results that arrive after an account switch.
     */
    private String historyAccount = "";

    /**
     * messageKey of the voice message being recognised, or empty when idle; only one recognition
     * runs at a time.
     */
    private String translatingVoice = "";

        /**
         * Scroll position and pixel offset of the conversation list, saved when a chat is opened
         * and restored on return to the list.
         */
        private int listPosition, listOffset;

        /**
         * Prevents overlapping history requests; it is reset when a response for the current chat
         * arrives or when a chat is opened.
         */
        private boolean historyLoading;

        /**
         * The currently posted debounced draft request, kept so cancelDebounce can remove it.
         */
        private Runnable pendingDraft;

        /**
         * elapsedRealtime of the last started draft request, used to space requests at least 1200
         * ms apart.
         */
        private long lastDraftRequest;

    /**
     * Chat and input text at the moment speech input was launched; voiceResult applies a result
     * only if both are still unchanged.
     */
    private String voiceChat = "", voiceDraft = "";

        /**
         * Service last passed to refresh; a different one resets all cached data.
         */
        private CallService observed;

        private boolean foreground = true;

        /**
         * Kept in a field because each evaluation of a method reference creates a new object, and
         * removeCallbacks only matches the exact instance that was posted.
         */
        private final Runnable visibleTranslations = this::translateVisibleIncoming;

        /**
         * The single open bottom sheet; opening another dismisses it first.
         */
        private Dialog sheet;

        /**
         * Running height animation of the preview card, or null when none is running.
         */
        private ValueAnimator previewAnimation;

        /**
         * Visibility most recently requested for the preview card, which can differ from its
         * actual state while an animation runs.
         */
        private boolean shownPreview;

        ChatPanel(Activity context) {
                super(context);
                activity = context;
                jobs = new ChatTranslationJobs(context);
                setBackgroundColor(PALE);
                // Automatic cloud preview defaults to on until the user turns it off.
                autoCloud = context.getSharedPreferences("chat-ui", Context.MODE_PRIVATE)
                        .getBoolean("autoCloud", true);

        list = new ListView(context);
                list.setDivider(null);
                list.setSelector(android.R.color.transparent);
                list.setClipToPadding(false);
                list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                list.setVerticalScrollBarEnabled(false);
                list.setAdapter(adapter);
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        addView(list, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

                header = new ChatGlass(context, list, 0);
                addView(header, new LayoutParams(MATCH_PARENT, dp(122), Gravity.TOP));

        LinearLayout head = column();
                head.setPadding(dp(16), dp(5), dp(12), dp(8));
        header.addView(head, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout heading = row();
                heading.setGravity(Gravity.CENTER_VERTICAL);
                head.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));

                back = icon(ChatIcon.Kind.BACK, "返回会话列表", () -> open("", ""));
                heading.addView(back, new LinearLayout.LayoutParams(dp(40), dp(48)));

        LinearLayout identity = column();
                heading.addView(identity, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                title = label("客户沟通", 27, INK, true);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                identity.addView(title);
                subtitle = label("WhatsApp · 未连接", 11, GRAY, false);
                identity.addView(subtitle);

                // The title area opens customer details only when a chat is open.
                identity.setOnClickListener(view -> {
                        if (!selected.isEmpty()) {
                customerDetails();
                        }
                });

                // Only hands the chat id to the activity's call preparation, and only when the
                // host is MainActivity.
                callAction = action("通话", BLUE, () -> {
            if (activity instanceof MainActivity && !selected.isEmpty()) {
              ((MainActivity) activity).prepareCustomerCall(selected);
            }
        });
        callAction.setContentDescription("打开此客户通话准备页，不自动拨号");
                heading.addView(callAction, new LinearLayout.LayoutParams(dp(48), dp(48)));

                newChatIcon = icon(ChatIcon.Kind.COMPOSE, "新建会话", this::newChat);
                heading.addView(newChatIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));

                final TextView more = action("⋯", INK, this::preferences);
                more.setTextSize(25);
                more.setContentDescription("聊天隐私与自动预览设置");
                heading.addView(more, new LinearLayout.LayoutParams(dp(40), dp(48)));

                searchBox = row();
                searchBox.setGravity(Gravity.CENTER_VERTICAL);
                searchBox.setBackground(round(0xffe8edf4, 13));
                searchBox.addView(new ChatIcon(context, ChatIcon.Kind.SEARCH, GRAY),
                new LinearLayout.LayoutParams(dp(36), dp(38)));

                search = editor("搜索客户、号码、跟进阶段", 16);
                search.setSingleLine(true);
                searchBox.addView(search, new LinearLayout.LayoutParams(0, dp(38), 1));
                head.addView(searchBox);

                privacy = label("自动云端翻译 · 按量计费  ⓘ", 11, GRAY, false);
                privacy.setOnClickListener(view -> preferences());
                head.addView(privacy);

                historyAction = action("↑ 加载更早记录", BLUE, () -> loadHistory(false));
                historyAction.setTextSize(11);
        LinearLayout tools = row();
        head.addView(tools);
        tools.addView(historyAction, new LinearLayout.LayoutParams(0, dp(30), 1));
        templatesAction = action("常用外贸话术", BLUE, this::showTemplates);
        templatesAction.setTextSize(12);
        tools.addView(templatesAction, new LinearLayout.LayoutParams(dp(115), dp(30)));

        // Typing in the search box re-filters only in list mode, where the box is visible.
        search.addTextChangedListener(watch(() -> {
            if (selected.isEmpty()) {
              rebuild(false);
            }
          }));

               composer = column();
                composer.setPadding(dp(8), 0, dp(8), dp(6));
                addView(composer, new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        previewGlass = new ChatGlass(context, list, dp(21));
                LinearLayout.LayoutParams previewLayout = new LinearLayout.LayoutParams(MATCH_PARENT, 0);
                previewLayout.setMargins(dp(2), 0, dp(2), dp(4));
        composer.addView(previewGlass, previewLayout);
        previewGlass.setVisibility(GONE);

        LinearLayout previewContent = column();
                previewContent.setPadding(dp(14), dp(10), dp(14), dp(8));
        previewGlass.addView(previewContent, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout marker = row();
        marker.setGravity(Gravity.CENTER_VERTICAL);
        previewContent.addView(marker);
        dot = new View(context);
        dot.setBackground(round(0xff20bf88, 4));
        LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(dp(5), dp(5));
        dotLayout.rightMargin = dp(6);
        marker.addView(dot, dotLayout);
                previewLabel = label("AI 实时译文", 10, 0xff438976, false);
        previewLabel.setSingleLine(true);
        marker.addView(previewLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                preview = editor("正在生成译文…", 15);
        preview.setSingleLine(false);
        preview.setMaxLines(4);
        preview.setGravity(Gravity.TOP);
        preview.setPadding(0, dp(6), 0, 0);
        preview.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3000)});
        preview.setContentDescription("可编辑的译文，发送时使用这里的内容");
        previewContent.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // A user edit to the translation cancels any pending or running draft request, so a late
        // result cannot overwrite the edit, and marks the state as edited.
        preview.addTextChangedListener(
                watch(() -> {
                    if (binding) {
                      return;
                    }
                    jobs.cancelDraft();
                    cancelDebounce();
                    state.edit(preview.getText().toString());
                    paintPreview();
                  }));
                // Pulses the status dot between full and quarter opacity once per second while a
                // translation is awaited; paintPreview starts and cancels it.
                pulse = ObjectAnimator.ofFloat(dot, "alpha", 1f, .25f, 1f);
        pulse.setDuration(1000);
        pulse.setRepeatCount(ValueAnimator.INFINITE);

        bar = new ChatGlass(context, list, dp(23));
                composer.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        LinearLayout controls = row();
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(4), dp(4), dp(4), dp(4));
        bar.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                pill = action(PILLS[0], 0xff526987, this::chooseLanguage);
                pill.setTextSize(11);
                pill.setBackground(round(0xffe7eef8, 17));
                controls.addView(pill, new LinearLayout.LayoutParams(dp(72), dp(38)));

                input = editor("输入中文…", 15);
                input.setSingleLine(false);
                input.setMaxLines(1);
                input.setGravity(Gravity.CENTER_VERTICAL);
                input.setBackground(round(0xfff9fbfd, 19));
                input.setPadding(dp(12), 0, dp(10), 0);
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3000)});
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams inputLayout = new LinearLayout.LayoutParams(0, dp(40), 1);
        inputLayout.setMargins(dp(6), 0, dp(5), 0);
        controls.addView(input, inputLayout);

        microphone = icon(ChatIcon.Kind.MIC, "中文语音发送或语音输入", this::chooseVoiceAction);
        controls.addView(microphone, new LinearLayout.LayoutParams(dp(42), dp(42)));
                send = action("发送译文", 0xffffffff, this::sendTranslation);
        send.setTextSize(12);
        send.setTypeface(null, Typeface.BOLD);
        send.setBackground(gradient(0xff2484f6, 0xff1256d3, 19));
        controls.addView(send, new LinearLayout.LayoutParams(dp(88), dp(40)));
        // Source edits restart the preview cycle; binding suppresses this while open restores a
        // draft.
        input.addTextChangedListener(
                watch(() -> {
                    if (!binding) {
                      sourceChanged();
                    }
                  }));
        // Scrolling refreshes the glass panels. Each scroll event also reschedules the
        // visible-message pass, so it runs 180 ms after movement stops.
        list.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                  @Override
                  public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                      scheduleIncoming();
                    }
                  }

                  @Override
                  public void onScroll(AbsListView view, int first, int visible, int total) {
                    header.refresh();
                    bar.refresh();
                    previewGlass.refresh();
                    scheduleIncoming();
                  }
                });

        // Only list-mode clicks open a chat. The position check skips the adapter's single
        // placeholder row, which is shown when rows is empty.
        list.setOnItemClickListener(
                (parent, itemView, position, id) -> {
                    if (selected.isEmpty() && position < rows.size()) {
              JSONObject row = rows.get(position);
              open(row.optString("chat"), row.optString("displayName"));
                            }
                  });

                // Starts in list mode, which also sets the insets, the visibility of the controls
                // and the rows.
                open("", "");
    }

    /**
     * Handles a change to the source text. It cancels in-flight and pending requests and resets
     * the preview state for the new text, chat and language. It then clears the translation field,
     * shows the card only when there is source text, and queues a new debounced request.
     */
    private void sourceChanged() {
            jobs.cancelDraft();
                cancelDebounce();
                state.change(input.getText().toString(), selected, language);
                setPreviewText("");
                setPreviewVisible(!state.source.isEmpty(), true);
                paintPreview();
                schedulePreview();
    }

    /**
     * Removes the posted debounce runnable if there is one; pendingDraft is set to null either
     * way.
     */
    private void cancelDebounce() {
            if (pendingDraft != null) {
                handler.removeCallbacks(pendingDraft);
                    }
                    pendingDraft = null;
    }

    /**
     * True only when the panel is open, in the foreground, actually shown and in chat mode.
     * Network-triggering paths check it both when scheduling and again when the posted work runs.
     */
    private boolean interactive() {
        return !closed && foreground && isShown() && !selected.isEmpty();
    }

    /**
     * Queues a draft translation for the current source, only from the waiting phase and with auto
     * preview on. Generation, source and direction are captured now, so a later edit invalidates
     * this run. Delay example: a last request 300 ms ago gives max(450, 900) = 900 ms; one 2 s ago
     * gives max(450, -800) = 450 ms.
     */
    private void schedulePreview() {
            if (!interactive() || !autoCloud || state.phase != ChatPreviewState.Phase.WAITING) {
                return;
                    }
        cancelDebounce();
            final long token = state.generation;
            final String source = state.source;
                final int direction = language;
            // 防抖至少 450ms，且距上次请求不少于 1200ms。
            long delay = Math.max(
                        450,
                        1200 - (SystemClock.elapsedRealtime() - lastDraftRequest));
        // The runnable re-checks visibility, the setting and the generation, because any of them
        // may change during the delay.
        pendingDraft = () -> {
                    if (!interactive()
                            || !autoCloud
                            || token != state.generation) {
              return;
                            }
            // While the keyboard still holds an uncommitted composing span, the same runnable is
            // retried every 200 ms instead of translating half-composed text.
            if (BaseInputConnection.getComposingSpanStart(input.getText()) >= 0) {
              handler.postDelayed(pendingDraft, 200);
              return;
            }
            // start returns false when the state no longer accepts this token; in that case no
            // request is sent.
            if (!state.start(token)) {
              return;
                            }
            lastDraftRequest = SystemClock.elapsedRealtime();
            paintPreview();
                        jobs.draft(
                            source,
                            FROM[direction],
                            TO[direction],
                                        (text, error) -> {
                            // accept or fail return false for a stale token, and the result is
                            // then discarded. On success the translation is copied into the
                            // editable field with binding set.
                            boolean accepted =
                                    error.isEmpty()
                                            ? state.accept(token, text)
                                            : state.fail(token, error);
                                                        if (!accepted) {
                                return;
                                                        }
                            if (error.isEmpty()) {
                              setPreviewText(state.translation);
                                                        }
                                                        paintPreview();
                                                    });
                    };
                    handler.postDelayed(pendingDraft, delay);
    }

    /**
     * Sets the preview text without triggering the preview watcher's edit handling.
     */
    private void setPreviewText(String value) {
            binding = true;
                preview.setText(value);
                binding = false;
    }

    /**
     * Repaints the composer controls from the state. Once there is source text, the send button
     * replaces the microphone, and it is dimmed to 62% while canSend is false. The label and hint
     * follow the phase, and the accessibility text carries the error when there is one.
     */
    private void paintPreview() {
            boolean hasSource = !state.source.isEmpty();
                send.setVisibility(hasSource ? VISIBLE : GONE);
                microphone.setVisibility(hasSource ? GONE : VISIBLE);
                send.setEnabled(state.canSend());
                send.setAlpha(state.canSend() ? 1f : .62f);

                String label = switch (state.phase) {
                    case TRANSLATING -> "AI 实时译文 · 更新中";
                    case EDITED -> "AI 实时译文 · 已手动修改";
                    case ERROR -> "暂未完成 · 修改输入重试，或手动填写译文";
                    case WAITING -> autoCloud
                            ? "AI 实时译文 · 等待输入停顿"
                            : "云端预览已关闭 · 可手动输入译文";
                    default -> "AI 实时译文";
                };
        previewLabel.setText(label);
        previewLabel.setContentDescription(state.error.isEmpty() ? label : state.error);
        preview.setHint(
                state.phase == ChatPreviewState.Phase.ERROR
                        ? "网络或服务不可用，可直接输入译文"
                        : "译文将在这里显示，可点击修改");

                // The dot pulses only while a cloud result is expected and the panel is
                // interactive. Otherwise, or when system animations are off, it stays solid at
                // full opacity.
                boolean animate =
                        interactive()
                                && (state.phase == ChatPreviewState.Phase.TRANSLATING
                                        || state.phase == ChatPreviewState.Phase.WAITING)
                                && autoCloud;
                if (animate && ValueAnimator.areAnimatorsEnabled()) {
                    if (!pulse.isStarted()) {
            pulse.start();
                    }
                } else {
            pulse.cancel();
                    dot.setAlpha(1f);
                }
    }

    /**
     * Shows or hides the preview card, either animating its height over 190 ms or setting it at
     * once. A request matching the current target is ignored unless an animation is running, so a
     * reversal mid-animation restarts from the current height.
     */
    private void setPreviewVisible(boolean visible, boolean animated) {

            if (shownPreview == visible && previewAnimation == null) {
                return;
            }

            shownPreview = visible;

            if (previewAnimation != null) {
                previewAnimation.cancel();
                previewAnimation = null;
            }

            // Starting from the live layout height lets a reversed animation continue from where
            // the previous one stopped.
            int from = previewGlass.getLayoutParams().height;

            int to = visible ? dp(128) : 0;

            // The card must stay visible while it grows or shrinks; it is hidden at the end if
            // shownPreview is false.
            previewGlass.setVisibility(VISIBLE);

            if (animated && ValueAnimator.areAnimatorsEnabled()) {

                previewAnimation = ValueAnimator.ofInt(Math.max(0, from), to);

                previewAnimation.setDuration(190);

                previewAnimation.setInterpolator(new DecelerateInterpolator());

                previewAnimation.addUpdateListener(animation -> {

                    int value = (int) animation.getAnimatedValue();

                    previewGlass.getLayoutParams().height = value;

                    // Alpha reaches 1 once the height passes 90 dp; at 45 dp it is 0.5.
                    previewGlass.setAlpha(
                        Math.min(1f, value / (float) dp(90)));

                    previewGlass.requestLayout();

                    // Each frame enlarges the list's bottom padding so the last messages stay
                    // above the growing card.
                    updateInsets(value);

                });

                previewAnimation.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        previewAnimation = null;

                        // Reads shownPreview rather than a captured value, so the final state
                        // follows the latest request.
                        previewGlass.setVisibility(
                            shownPreview ? VISIBLE : GONE);

                        previewGlass.setAlpha(1f);

                        previewGlass.refresh();

                    }

                });

                previewAnimation.start();

            } else {

                previewGlass.getLayoutParams().height = to;

                previewGlass.setVisibility(
                    visible ? VISIBLE : GONE);

                previewGlass.requestLayout();

                updateInsets(to);

            }
    }

    /**
     * Pads the list so content clears the header at the top and, in chat mode, the 66 dp composer
     * plus the preview card at the bottom. Example at density 2 with the card open: 132 + 256 =
     * 388 px.
     */
    private void updateInsets(int previewHeight) {
        list.setPadding(
                dp(12),
                dp(selected.isEmpty() ? 126 : 125),
                dp(12),
        selected.isEmpty() ? dp(18) : dp(66) + Math.max(0, previewHeight));
    }

    /**
     * Sends the editable translation and its source through the current service. On success the
     * chat's draft is dropped, clearing the input runs sourceChanged, and the list jumps to its
     * last row after layout. On failure the service's result text is shown, or a linking hint when
     * there is no service.
     */
    private void sendTranslation() {
            if (!state.canSend()) {
                return;
    }

    CallService service = CallService.current;

        if (service != null && service.sendChatDraft(selected, state.translation, state.source)) {

        drafts.remove(selected);

        input.setText("");

        refresh(service);

        list.post(() -> list.setSelection(Math.max(0, adapter.getCount() - 1)));

    } else {

                toast(service == null ? "请先关联 WhatsApp" : service.chatResult);

    }
    }

    /**
     * Stores the source for the open chat, the translation only if it is sendable, and the
     * language; an empty source removes the draft. Re-putting an existing chat keeps its original
     * position, so the 30-entry cap evicts the chat whose draft was stored first.
     */
    private void saveDraft() {
            if (selected.isEmpty()) {
                return;
    }
        if (state.source.isEmpty()) {
                drafts.remove(selected);
        } else {
            drafts.put(
                    selected,
                    new Draft(
                            input.getText().toString(),
                            state.canSend() ? state.translation : "",
                            language));
    }
        while (drafts.size() > 30) {
            drafts.remove(drafts.keySet().iterator().next());
    }
    }

    /**
     * Switches chats or returns to the list when chat is empty. The list scroll position and the
     * outgoing chat's draft are saved, and all outstanding work is cancelled, before selected
     * changes, because those steps read the old chat.
     */
    private void open(String chat, String name) {

        // 切换会话时清空已加载的历史页。
        historyRows.clear();
        historyLoading = false;

        // Only the conversation list's scroll position is remembered; message scroll positions are
        // not.
        if (selected.isEmpty()) {
            listPosition = list.getFirstVisiblePosition();
            View first = list.getChildAt(0);
            listOffset = first == null ? 0 : first.getTop();
        }

        saveDraft();
        jobs.cancelDraft();
        jobs.cancelIncoming();
        incomingKey = "";
        cancelDebounce();
        handler.removeCallbacks(visibleTranslations);

        selected = chat;
        rememberCustomer(chat, name);
        selectedName = customerName(chat, name);

        Draft draft = drafts.get(chat);

        // Language comes from the saved draft, otherwise from the per-customer preference clamped
        // to 0..3 (a stored 7 becomes 3, -1 becomes 0), and defaults to 0.
        language =
                draft == null
                        ? Math.max(
                                0,
                                Math.min(
                                        3,
                                        customerPrefs()
                                                .getInt(customerKey(chat, "language"), 0)))
                        : draft.language;

        // binding keeps the restored text from firing sourceChanged, which would clear the
        // preview; state.change is called directly instead.
        binding = true;
        input.setText(draft != null ? draft.source : "");
        binding = false;

        state.change(input.getText().toString(), chat, language);

        // A restored translation is re-applied through edit, so it is kept rather than recomputed.
        if (draft != null && !draft.translation.isEmpty()) {
            state.edit(draft.translation);
        }

        setPreviewText(state.translation);

        boolean chatting = !chat.isEmpty();

        title.setText(chatting ? selectedName : "客户沟通");
        title.setTextSize(chatting ? 18f : 27f);
        back.setVisibility(chatting ? VISIBLE : GONE);
        searchBox.setVisibility(chatting ? GONE : VISIBLE);

        privacy.setVisibility(chatting ? VISIBLE : GONE);

        newChatIcon.setVisibility(chatting ? GONE : VISIBLE);

        historyAction.setVisibility(chatting ? VISIBLE : GONE);

        templatesAction.setVisibility(chatting ? VISIBLE : GONE);

        callAction.setVisibility(chatting ? VISIBLE : GONE);

        historyAction.setText("↑ 加载更早记录");

        header.getLayoutParams().height = dp(chatting ? 120 : 122);
        header.requestLayout();

        composer.setVisibility(chatting ? VISIBLE : GONE);

        pill.setText(PILLS[language]);
        input.setHint(language == 1 ? "Type in English…" : "输入中文…");

        // Chat mode stacks rows from the bottom so a short conversation sits next to the composer.
        list.setStackFromBottom(chatting);

        setPreviewVisible(!state.source.isEmpty(), false);

        // Called explicitly because setPreviewVisible returns early when the card is already in
        // the requested state.
        updateInsets(shownPreview ? dp(128) : 0);

        rebuild(chatting);
        paintPreview();

        if (!chatting) {
            hideKeyboard();
            list.post(() -> list.setSelectionFromTop(listPosition, listOffset));
        } else {
            schedulePreview();
        }

        // The list fades in and slides 9 dp from the right when a chat opens and from the left on
        // return; with animations disabled the duration is zero.
        list.setAlpha(.55f);
        list.setTranslationX(dp(chatting ? 9 : -9));

        list.animate()

                .alpha(1f)

                .translationX(0f)

                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 150 : 0)

                .start();

        // Fetches the newest history page for the chat just opened.
        if (chatting) {
            loadHistory(true);
        }

    }

    /**
     * Requests a page of stored history for the open chat. latest asks for the newest page with a
     * zero cursor; otherwise the time and id of the oldest shown row select the page before it.
     * Only one request runs at a time.
     */
    private void loadHistory(boolean latest) {

        CallService service = CallService.current;

        if (service == null || selected.isEmpty() || historyLoading) {
            return;
        }

        String chat = selected;
        String account = historyAccount;

        long before = 0;
        String beforeId = "";

        if (!latest && !rows.isEmpty()) {
            before = rows.get(0).optLong("time");
            beforeId = rows.get(0).optString("id");
        }

        historyLoading = true;

        historyAction.setText("正在读取本机历史…");

        service.chatHistory(chat, before, beforeId,
                new ChatPanelChatResult(this, chat, account, service, latest));
    }

    /**
     * History callback of loadHistory, with the chat, account, service and page kind captured when
     * the page was asked for.
     */
    static void historyLoaded(ChatPanel panel, String chat, String account,
            CallService service, boolean latest, String json, String error) {

                    // The response is dropped if the panel closed or if the chat, account or
                    // service changed meanwhile. For the chat-switch case, open has already
                    // cleared historyLoading.
                    if (panel.closed
                            || !chat.equals(panel.selected)
                            || !account.equals(panel.historyAccount)
                            || service != CallService.current) {
                        return;
                    }

                    panel.historyLoading = false;

                    if (!error.isEmpty()) {
                        panel.historyAction.setText("读取失败 · 点击重试");
                        panel.toast(error);
                        return;
                    }

                    try {

                        JSONArray page = new JSONArray(json);

                        for (int i = 0; i < page.length(); i++) {
                            JSONObject row = page.getJSONObject(i);
                            panel.historyRows.put(row.optString("id"), row);
                        }
                        
                        // An empty page means nothing older remains, and the label says so.
                        panel.historyAction.setText(page.length() == 0
                            ? "已到本机历史起点"
                            : "↑ 加载更早记录");

                        // rebuild(latest) jumps to the bottom only for the newest page; older
                        // pages keep the user's current position.
                        panel.rebuild(latest);

                    } catch (Exception ignored) {
                        panel.historyAction.setText("历史读取失败 · 点击重试");
                    }
    }

    /**
     * Updates the header from the given service and reloads the snapshot when its chat revision
     * changed. A different service wipes every cache, and replacing a non-null service also drops
     * drafts and returns to the list.
     */
    void refresh(CallService service) {
        if (closed) {
            return;
        }
        if (observed != service) {
            boolean changedService = observed != null;
            observed = service;
            revision = -2;
            items = new JSONArray();
            conversations = new JSONArray();
            historyRows.clear();
            translated.clear();
            incomingFailed.clear();
            if (changedService) {
                drafts.clear();
                open("", "");
            }
        }
        // Connection text is derived from the service's JSON state; unparseable state leaves it as
        // not connected.
        String connection = "未连接";
        if (service != null) {
            try {
                connection =
                        new JSONObject(service.state).optString("connection").equals("connected")
                                ? "已连接"
                                : "连接中 / 已断开";
            } catch (Exception ignored) {
            }
        }
        subtitle.setText("WhatsApp · " + connection);
        privacy.setText(
                autoCloud
                        ? "自动云端翻译 · 输入及可见消息可能计费  ⓘ"
                        : "云端预览已关闭 · 可编辑译文发送  ⓘ");
            // With no service next is -1, which still differs from the initial -2, so the first
            // call renders an empty snapshot.
            long next = service == null ? -1 : service.chatRevision();
                if (next != revision) {
            try {
                JSONObject snapshot =
                        service == null ? new JSONObject() : new JSONObject(service.chatSnapshot());
                String account = snapshot.optString("account");
                // A new account invalidates history, translations and the open chat, since
                // customer keys and message ids belong to the old account.
                if (!account.equals(historyAccount)) {
                    historyAccount = account;
                    historyRows.clear();
                    translated.clear();
                    incomingFailed.clear();
                    jobs.cancelIncoming();
                    incomingKey = "";
                    if (!selected.isEmpty()) {
                        open("", "");
                    }
                }
                JSONArray nextItems = snapshot.optJSONArray("messages");
                items = nextItems == null ? new JSONArray() : nextItems;
                conversations = snapshot.optJSONArray("conversations");
                if (conversations == null) {
                    conversations = items;
                }
                revision = next;
                rebuild(false);
                // A historyError in the snapshot replaces the connection text in the subtitle.
                if (!snapshot.optString("historyError").isEmpty()) {
                    subtitle.setText(snapshot.optString("historyError"));
                }
            } catch (Exception e) {
                subtitle.setText("消息读取暂不可用");
            }
        }
        header.refresh();
    }

    /**
     * Recomputes rows from the cached data and restores scroll. The user counts as at the bottom
     * when force is set, the list is empty, or the last visible row is within two of the end. In
     * that case chat mode scrolls to the final row after layout; otherwise the previous first row
     * and its pixel offset are kept.
     */
    private void rebuild(boolean force) {
        boolean wasBottom =
                force
                        || list.getCount() == 0
                        || list.getLastVisiblePosition() >= list.getCount() - 2;
        int first = list.getFirstVisiblePosition();
        View top = list.getChildAt(0);
        int offset = top == null ? 0 : top.getTop();
                rows.clear();
                // List mode: saved customers without messages appear as placeholders, and
                // conversation entries replace them. Remove-then-put moves a chat to the end of
                // the insertion order. Reversing the keys then puts the last conversation in the
                // array first, with placeholders after all conversations.
                if (selected.isEmpty()) {
                    LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
                    java.util.Map<String, String> names = new java.util.HashMap<>();
                    for (String local : localCustomers()) {
                        try {
                            JSONObject placeholder = new JSONObject();
                            placeholder.put("chat", local);
                            placeholder.put("text", "已保存客户 · 尚无本机聊天记录");
                            placeholder.put(
                                    "name", customerPrefs().getString(customerKey(local, "displayName"), address(local)));
                            latest.put(local, placeholder);
                            names.put(local, placeholder.optString("name"));
                        } catch (JSONException ignored) {
                        }
                    }
                    for (int i = 0; i < conversations.length(); i++) {
                        JSONObject item = conversations.optJSONObject(i);
            if (item != null) {
              String chat = item.optString("chat");
              latest.remove(chat);
              latest.put(chat, item);
                            if (!item.optString("name").isEmpty()) {
                                names.put(chat, item.optString("name"));
                            }
            }
                    }
                    ArrayList<String> keys = new ArrayList<>(latest.keySet());
          Collections.reverse(keys);
            // The query matches name, stage, chat id and last text case-insensitively; an empty
            // query matches every row, because any string contains the empty string.
            String query =
                    search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
                    for (String key : keys) {
            JSONObject item = latest.get(key);
            String name = customerName(key, names.getOrDefault(key, address(key)));
            String searchable =
                name + " " + customerStage(key) + " " + key + " " + item.optString("text");
            if (!searchable.toLowerCase(java.util.Locale.ROOT).contains(query)) {
              continue;
                            }
              try {
                // Each row is a copy, so adding displayName leaves the snapshot objects unchanged.
                JSONObject row = new JSONObject(item.toString());
                row.put("displayName", name);
                rows.add(row);
              } catch (JSONException ignored) {
              }
                    }
                    // The list sort is stable, so pinned chats move to the top while each group
                    // keeps the order built above.
                    rows.sort((left, right) ->
            Boolean.compare(
                isPinned(right.optString("chat")), isPinned(left.optString("chat"))));
                    } else {
                        // Chat mode takes live messages for the selected chat and discards a
                        // revoked message's cached translation.
                        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && selected.equals(item.optString("chat"))) {
              if ("revoked".equals(item.optString("status"))) {
                translated.remove(messageKey(item));
              }
              rows.add(item);
                 }
                    }
                    // 本机历史与实时队列合并去重，形成“本机保留记录 + 新消息”的完整视图。
                    LinkedHashMap<String, JSONObject> merged =
                        new LinkedHashMap<String, JSONObject>(historyRows);
                    for (JSONObject row : rows) {
                        merged.put(row.optString("id"), row);
                    }
                    rows.clear();
                    rows.addAll(merged.values());
                    // Rows are sorted by time, with id breaking ties, so equal timestamps keep a
                    // fixed order between rebuilds.
                    rows.sort((left, right) -> {
            int byTime = Long.compare(left.optLong("time"), right.optLong("time"));
                  return byTime == 0
                ? left.optString("id").compareTo(right.optString("id"))
                : byTime;
                    });
                        }
                adapter.notifyDataSetChanged();
                // Selection is applied after the adapter change is laid out, and the
                // visible-translation pass is scheduled from there.
                list.post(
                        () -> {
            if (!selected.isEmpty() && wasBottom) {
                list.setSelection(Math.max(0, adapter.getCount() - 1));
            } else {
              list.setSelectionFromTop(first, offset);
            }
            scheduleIncoming();
            header.refresh();
                        });
    }

    /**
     * Cache key for an incoming translation. Because it includes the language index and the text,
     * a new direction or an edited message gets a fresh entry; chat/id/0/hi and chat/id/2/hi are
     * distinct keys.
     */
    private String messageKey(JSONObject item) {
            return item.optString("chat")
                + "/"
                + item.optString("id")
                + "/"
                + language
                + "/"
                + item.optString("text");
    }

    /**
     * Debounces the visible-message pass to 180 ms after the last trigger, and schedules it only
     * while the panel is interactive.
     */
    private void scheduleIncoming() {
        handler.removeCallbacks(visibleTranslations);
            if (interactive()) {
                handler.postDelayed(visibleTranslations, 180);
                    }
    }

    /**
     * Starts at most one incoming translation, walking visible rows from the bottom so the newest
     * visible message goes first. Own, audio and revoked messages, cached keys and failed keys are
     * skipped. The callback reschedules the pass, so the next untranslated row follows.
     */
    private void translateVisibleIncoming() {
            if (!interactive() || !autoCloud || !incomingKey.isEmpty() || rows.isEmpty()) {
                return;
    }

        // Visible positions are clamped to the size of rows, so stale positions cannot index past
        // the end.
        int first = Math.max(0, list.getFirstVisiblePosition());
            int last = Math.min(rows.size() - 1, list.getLastVisiblePosition());
            for (int index = last; index >= first; index--) {
                JSONObject item = rows.get(index);
        if (item.optBoolean("mine")
                || "audio".equals(item.optString("kind"))
                        || "revoked".equals(item.optString("status"))) {
                    continue;
                }
            String key = messageKey(item);
                if (translated.containsKey(key) || incomingFailed.contains(key)) {
                    continue;
                }
            // Direction 1 has zh-CN as the customer language, so incoming text is already in the
            // target language and is cached unchanged without a request.
            if (TO[language].equals("zh-CN")) {
                translated.put(key, item.optString("text"));
                adapter.notifyDataSetChanged();
                continue;
                }
            final String chat = selected;
            final int direction = language;
            incomingKey = key;
            jobs.incoming(
                    item.optString("text"),
                    TO[language],
                    "zh-CN",
                    (value, error) -> {
                // A result is ignored unless it is still the in-flight key and the chat and
                // direction are unchanged; every cancelling path resets incomingKey, so stale
                // callbacks fail this check.
                if (!key.equals(incomingKey) || !chat.equals(selected) || direction != language) {
                    return;
                    }
                incomingKey = "";
                if (error.isEmpty()) {
                    translated.put(key, value);
                } else {
                    incomingFailed.add(key);
                }
                // Evicts the oldest-inserted entries one at a time; adding a 301st entry drops the
                // first cached translation.
                while (translated.size() > 300) {
                    translated.remove(translated.keySet().iterator().next());
                }
                if (incomingFailed.size() > 300) {
                    incomingFailed.clear();
                }
                adapter.notifyDataSetChanged();
                scheduleIncoming();
            });
            return;
        }
    }

    private SharedPreferences customerPrefs() {
        return activity.getSharedPreferences("trade-customers", Context.MODE_PRIVATE);
    }

    private Set<String> localCustomers() {

        Set<String> result = new java.util.TreeSet<>();

        if (historyAccount.isEmpty()) {
            return result;
        }

        result.addAll(
            customerPrefs().getStringSet(
                customerKey("", "contacts"),
                Collections.emptySet()));

        String prefix = historyAccount + "|";

        for (String key : customerPrefs().getAll().keySet()) {

            if (!key.startsWith(prefix)) {
                continue;
            }

            String remaining = key.substring(prefix.length());

            int split = remaining.lastIndexOf('|');

            if (split <= 0) {
                continue;
            }

            String chat = remaining.substring(0, split);

            if (chat.endsWith("@s.whatsapp.net")) {
                result.add(chat);
            }
        }

        return result;
    }

    /**
     * Adds a WhatsApp user chat to the saved contacts and stores the display name when one is
     * given. Other ids, or chats opened while the account is unknown, are not recorded.
     */
    private void rememberCustomer(String chat, String displayName) {

        if (historyAccount.isEmpty()
                || !chat.endsWith("@s.whatsapp.net")) {
            return;
        }

        Set<String> contacts = new HashSet<>(
            localCustomers());

        contacts.add(chat);

        SharedPreferences.Editor editor =
            customerPrefs().edit()
                .putStringSet(
                    customerKey("", "contacts"),
                    contacts);

        if (!displayName.isEmpty()) {
            editor.putString(
                customerKey(chat, "displayName"),
                displayName);
        }

        editor.apply();
    }

    /**
     * Builds the per-account preference key; chat "" produces account-level keys such as
     * account||contacts.
     */
    private String customerKey(String chat, String field) {
            return historyAccount + "|" + chat + "|" + field;
    }

    /**
     * Prefers the locally saved note name, then the given fallback, then the formatted address.
     */
    private String customerName(String chat, String fallback) {
            String saved = customerPrefs().getString(customerKey(chat, "name"), "");
            return saved.isEmpty() ? (fallback.isEmpty() ? address(chat) : fallback) : saved;
    }

    private String customerStage(String chat) {
            return customerPrefs().getString(customerKey(chat, "stage"), "");
    }

    private boolean isPinned(String chat) {
            return customerPrefs().getBoolean(customerKey(chat, "pinned"), false);
    }

    /**
     * Opens a sheet for editing the open chat's local note name (up to 60 characters), follow-up
     * stage and pin flag. Chat and account are captured, so saving is refused if either has
     * changed. The stage lives in a one-element array because the picker lambda must update it;
     * the first option stores an empty string.
     */
    private void customerDetails() {
            if (selected.isEmpty() || historyAccount.isEmpty()) {
                toast("请先连接 WhatsApp");
                return;
                    }
            final String chat = selected;
            final String account = historyAccount;
            LinearLayout body = bottomSheet("客户资料");
            body.addView(label(address(chat) + " · 仅保存在本机，不修改对方资料", 12, GRAY, false));
        EditText name = editor("客户 / 公司备注", 18);
        name.setSingleLine(true);
        name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(60)});
        name.setText(customerPrefs().getString(customerKey(chat, "name"), ""));
        body.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
            final String[] stageOptions = {"未分类", "新询盘", "已报价", "样品沟通", "订单跟进", "售后"};
            final String[] stage = {customerStage(chat)};
        TextView stageAction = action(
            "跟进阶段：" + (stage[0].isEmpty() ? "未分类" : stage[0]) + " ▾",
            BLUE,
            () -> {});
        body.addView(stageAction);
            stageAction.setOnClickListener(
                view -> popup(
            stageAction,
            stageOptions,
            index -> {
                      stage[0] = index == 0 ? "" : stageOptions[index];
                      stageAction.setText("跟进阶段：" + stageOptions[index] + " ▾");
                    }));
        CheckBox pinned = new CheckBox(activity);
        pinned.setText("置顶此客户");
        pinned.setTextColor(INK);
        pinned.setChecked(isPinned(chat));
        body.addView(pinned);
        TextView save = action("保存客户资料", 0xffffffff, () -> {
                    if (!account.equals(historyAccount) || !chat.equals(selected)) {
                sheet.dismiss();
                toast("账号或会话已变化，请重新打开");
                return;
                    }
                    // Saving updates the title at once and rebuilds the rows so pin and stage
                    // changes show.
                    customerPrefs()
                            .edit()
                            .putString(customerKey(chat, "name"), name.getText().toString().trim())
                            .putString(customerKey(chat, "stage"), stage[0])
                            .putBoolean(customerKey(chat, "pinned"), pinned.isChecked())
                            .apply();
                    selectedName = customerName(chat, address(chat));
                    title.setText(selectedName);
                    sheet.dismiss();
                    rebuild(false);
                });
        save.setBackground(gradient(0xff2484f6, 0xff1256d3, 16));
        body.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    }


    /**
     * Lists phrase templates; picking one appends it to the draft through TradePhrases.append. The
     * pick is refused for English input (language 1), when the result would pass the editor's
     * 3000-character limit, or when the chat or account changed. Setting the input text runs the
     * normal sourceChanged path.
     */
    private void showTemplates() {
        if (selected.isEmpty()) {
                return;
    }
        final String chat = selected;
            final String account = historyAccount;
            LinearLayout body = bottomSheet("外贸常用话术");
            body.addView(label("仅填入草稿，不会自动发送。报价、数量及交期请核对后再发送。", 12, GRAY, false));

            for (int index = 0; index < TradePhrases.TITLES.length; index++) {
                final int phrase = index;
                TextView item = action(
                        TradePhrases.TITLES[index] + "  ›",
                        INK,
                        () -> {
                    if (!chat.equals(selected) || !account.equals(historyAccount)) {
                        sheet.dismiss();
                        return;
                    }
                    if (language == 1) {
                        toast("这些话术为中文，请先切换为中 → 英 / 俄 / 西");
                        return;
                    }
                    String next = TradePhrases.append(input.getText().toString(), phrase);
                    if (next.length() > 3000) {
                        toast("当前草稿过长，请先整理后再添加话术");
                        return;
                    }
                    sheet.dismiss();
                    input.setText(next);
                    input.setSelection(input.length());
                    input.requestFocus();
                        });

                item.setGravity(Gravity.CENTER_VERTICAL);
                body.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            }
    }

    /**
     * Changes the translation direction for the open chat and saves it per customer when an
     * account is known. It cancels the incoming job, recomputes the preview through sourceChanged,
     * and rebinds rows so messages look up translations under the new key.
     */
    private void chooseLanguage() {
        popup(
                pill,
                LANGUAGES,
                selectedIndex -> {
                    if (selectedIndex == language) {
                        return;
                    }
                    language = selectedIndex;
                    if (!historyAccount.isEmpty()) {
                        customerPrefs()
                                .edit()
                                .putInt(customerKey(selected, "language"), selectedIndex)
                                .apply();
                    }
                    pill.setText(PILLS[selectedIndex]);
                    input.setHint(selectedIndex == 1 ? "Type in English…" : "输入中文…");
                    jobs.cancelIncoming();
                    incomingKey = "";
                    sourceChanged();
                    adapter.notifyDataSetChanged();
                    scheduleIncoming();
                });
    }

    private interface Pick {
        void select(int index);
    }

    /**
     * Shows a dropdown of options under the anchor; tapping one dismisses the window before
     * calling pick with that index.
     */
    private void popup(View anchor, String[] values, Pick pick) {

            PopupWindow popup = new PopupWindow(activity);

            LinearLayout content = column();

        content.setPadding(dp(6), dp(6), dp(6), dp(6));

        content.setBackground(round(0xffffffff, 16));

            for (int index = 0; index < values.length; index++) {

                final int chosen = index;

                TextView item = action(values[index], INK, () -> {
                popup.dismiss();
                pick.select(chosen);
        });

      item.setGravity(Gravity.CENTER_VERTICAL);

      item.setPadding(dp(16), 0, dp(16), 0);
            content.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        }
            popup.setContentView(content);
            popup.setWidth(dp(230));
            popup.setHeight(WRAP_CONTENT);
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(round(0xffffffff, 16));
        popup.setElevation(dp(14));
        popup.showAsDropDown(anchor, 0, dp(4));
    }

    /**
     * Opens a bottom dialog with a grip, title and close button, and returns the inner panel for
     * the caller to fill. The previous sheet is dismissed and the keyboard hidden first.
     * FLAG_SECURE keeps the sheet out of screenshots. Height is 56% of the panel, at least 340 dp
     * and at most 510 dp: an 800 dp panel gives 448 dp, a 500 dp one gives 340 dp.
     */
    private LinearLayout bottomSheet(String name) {
            if (sheet != null) {
                sheet.dismiss();
    }
        hideKeyboard();

            sheet = new Dialog(activity);

          LinearLayout panel = column();

        panel.setPadding(dp(24), dp(12), dp(24), dp(24));

        panel.setBackground(round(0xfff8faff, 28));

            View grip = new View(activity);

        grip.setBackground(round(0xffcbd4e0, 3));

        LinearLayout.LayoutParams gripLayout =
            new LinearLayout.LayoutParams(dp(36), dp(4));

        gripLayout.gravity = Gravity.CENTER_HORIZONTAL;

        gripLayout.bottomMargin = dp(18);

            panel.addView(grip, gripLayout);
        LinearLayout headerRow = row();
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView heading = label(name, 23, INK, true);

        headerRow.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            TextView close = action("×", GRAY, () -> sheet.dismiss());

        close.setTextSize(26);
        close.setContentDescription("关闭抽屉");

        headerRow.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        panel.addView(headerRow);

        ScrollView scroll = new ScrollView(activity);

        scroll.setFillViewport(true);
        scroll.addView(panel);

        sheet.setContentView(scroll);

        Window dialogWindow = sheet.getWindow();

        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialogWindow.setWindowAnimations(R.style.ChatSheetAnimation);
        }

        sheet.setCanceledOnTouchOutside(true);
        sheet.show();

        if (dialogWindow != null) {
                    dialogWindow.setLayout(
                    MATCH_PARENT,
                    Math.min(
                                Math.max((int) (getHeight() * .56f), dp(340)),
                            dp(510)));
                }

        return panel;
    }

    private void newChat() {
            LinearLayout body = bottomSheet("新建客户会话");
            body.addView(label("输入客户的 WhatsApp 号码，即刻跨语言沟通。", 13, GRAY, false));
        LinearLayout number = row();
        number.setGravity(Gravity.CENTER_VERTICAL);
        number.setPadding(0, dp(24), 0, dp(20));
        body.addView(number);
            final String[] countries = {"+86", "+1", "+7", "+34", "+44"};
        final int[] selectedCountry = {0};
        TextView countryAction = action("+86 ▾", INK, () -> {});
        countryAction.setTextSize(20);
        countryAction.setBackground(round(0xffeaf0f8, 14));
        number.addView(countryAction, new LinearLayout.LayoutParams(dp(84), dp(58)));
        EditText phone = editor("手机号码", 24);
        phone.setSingleLine(true);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24)});
        LinearLayout.LayoutParams phoneLayout =
            new LinearLayout.LayoutParams(0, dp(58), 1);

        phoneLayout.leftMargin = dp(12);
        number.addView(phone, phoneLayout);
            countryAction.setOnClickListener(
                view -> popup(
            countryAction,
            new String[] {"中国 +86", "美国 / 加拿大 +1", "俄罗斯 +7", "西班牙 +34", "英国 +44"},
            index -> {
                      selectedCountry[0] = index;
                      countryAction.setText(countries[index] + " ▾");
                    }));
        body.addView(label("不含国家区号；也可粘贴以 + 开头的完整号码。", 12, GRAY, false));
        TextView create = action("立即发起翻译会话", 0xffffffff, () -> {
            String entered = phone.getText().toString().trim().replaceAll("[ ()-]", "");
            String full = entered.startsWith("+") ? entered : countries[selectedCountry[0]] + entered;
                    if (entered.isEmpty()
                            || (!entered.startsWith("+") && entered.startsWith("0"))
                            || !full.matches("\\+[1-9][0-9]{6,14}")) {
                        phone.setError("请核对区号和号码，不要填写国内拨号前导 0");
                        return;
                    }
                    sheet.dismiss();
                    open(full.substring(1) + "@s.whatsapp.net", full);
            input.requestFocus();
                    input.postDelayed(() -> ((InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT), 180);
                });
        create.setTypeface(null, Typeface.BOLD);
        create.setBackground(gradient(0xff2484f6, 0xff1256d3, 18));
        LinearLayout.LayoutParams createLayout =
            new LinearLayout.LayoutParams(MATCH_PARENT, dp(54));
        createLayout.topMargin = dp(28);
        body.addView(create, createLayout);
        body.addView(label("只打开会话，不会自动拨号或发送消息。", 12, GRAY, false));
    }

    /**
     * Shows the auto-preview switch, explanations and a button that clears this account's local
     * history. Toggling persists the setting and cancels all jobs. It keeps a sendable translation
     * by marking it edited, otherwise restarts the preview, then calls refresh to update the
     * privacy line.
     */
    private void preferences() {
            LinearLayout body = bottomSheet("实时预览与隐私");
            body.addView(
                    label(
                            "输入内容及当前会话可见的对方文字会自动"
                            + "经你的后台发给 DeepSeek，按实际调用计费。"
                            + "输入停顿 450ms 后请求，过期请求取消；已提交的"
                            + "请求仍可能收费。",
                            14,
                            INK,
                            false));
        Switch autoSwitch = new Switch(activity);
        autoSwitch.setText("自动云端译文预览");
        autoSwitch.setTextColor(INK);
        autoSwitch.setMinHeight(dp(56));
        autoSwitch.setChecked(autoCloud);
        body.addView(autoSwitch);
            autoSwitch.setOnCheckedChangeListener(
                    (button, enabled) -> {
                autoCloud = enabled;
            activity.getSharedPreferences("chat-ui", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("autoCloud", enabled)
                .apply();
            jobs.cancelDraft();
            jobs.cancelIncoming();
            incomingKey = "";
            cancelDebounce();
            if (state.canSend()) {
              state.edit(state.translation);
            } else {
              sourceChanged();
            }
            paintPreview();
            refresh(CallService.current);
            if (enabled) {
              scheduleIncoming();
            }
                    });
            body.addView(label("译文可直接编辑；点「发送译文」立即发送，无二次确认。单勾表示服务端接受，双勾仅来自真实送达/已读回执，亮色双勾为已读。", 13, GRAY, false));
            body.addView(label("关联期间收到的消息和语音译文保存在此手机应用私有数据库，可加载更早记录；不导入关联前的 WhatsApp 历史，不上传历史数据库。卸载应用会删除本机记录。语音仅在点击并确认后上传识别。", 12, GRAY, false));
        body.addView(action("清空此账号本机聊天历史", 0xffc03945,
            () -> new AlertDialog.Builder(activity)
                            .setTitle("清空本机历史？")
                            .setMessage("不可恢复；不会删除官方 WhatsApp 中的消息。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("清空", (dialog, which) -> {
                CallService service = CallService.current;
                if (service != null) {
                  // After a successful clear, local caches are dropped and revision is reset so
                  // refresh reloads the snapshot.
                  service.clearChatHistory((ignored, error) -> {
                                    if (closed) {
                      return;
                                    }
                                    if (error.isEmpty()) {
                      historyRows.clear();
                      translated.clear();
                      revision = -2;
                      refresh(service);
                                    } else {
                      toast(error);
                                    }
                                });
                }
            })
            .show()));
    }

    /**
     * After confirmation, sends an audio message's chat, id and transcript to the service for
     * recognition and translation. Only one runs at a time; translatingVoice marks it so its row
     * shows a busy label. On completion a forced refresh, plus a reload of the newest history page
     * if that chat is open, brings in the saved result.
     */
    private void translateVoice(final JSONObject item) {
            if (!translatingVoice.isEmpty()) {
                toast("请等待当前语音处理完成");
                return;
    }
        final String account = historyAccount;
            new AlertDialog.Builder(activity)
                .setTitle("语音翻译成中文")
                .setMessage(
                        "此条语音将经你的服务器送往火山识别，文字由 DeepSeek 翻译，可能按量计费。限2分钟、4MB内 Ogg/Opus；结果保存到本机，失败不会自动重试。请确认有权处理此语音。")
                    .setNegativeButton("取消", null)
        .setPositiveButton(
            "识别并翻译",
            (dialog, which) -> {
                        CallService service =
                        CallService.current;
                                if (service == null) {
                    toast("请先连接账号");
                    return;
                                }
                                if (!account.equals(historyAccount)) {
                    toast("账号已切换，请重新打开语音");
                    return;
                                }
                                translatingVoice = messageKey(item);
                                adapter.notifyDataSetChanged();
                                service.translateChatVoice(
                                        item.optString("chat"),
                                        item.optString("id"),
                                        item.optString("transcript"),
                                                (json, error) -> {
                            if (closed) {
                                                        return;
                                                    }
                            // The busy marker is cleared before the account check, so a switched
                            // account does not leave it set.
                            translatingVoice = "";
                            if (!account.equals(historyAccount)) {
                                                        return;
                                                    }
                            revision = -2;
                            refresh(service);
                            if (item.optString("chat").equals(selected)) {
                                loadHistory(true);
                            }
                            if (!error.isEmpty()) {
                                toast(error);
                                                    }
                            adapter.notifyDataSetChanged();
                                                });
            })
            .show();
    }

    /**
     * Offers two microphone actions: index 0 opens the voice message screen for the open chat, and
     * index 1 starts speech-to-text input.
     */
    private void chooseVoiceAction() {
            popup(
                microphone,
                new String[] {"说中文，发送英文语音", "语音转文字输入"},
                which -> {
                    if (which == 1) {
                        voiceInput();
                        return;
                    }
                    if (selected.isEmpty()) {
                        toast("请先打开一个聊天");
                        return;
                    }
                    activity.startActivity(
                            new Intent(activity, VoiceMessageActivity.class)
                                    .putExtra("recipient", selected));
                });
    }

    /**
     * Launches system speech recognition in the current source language. It is refused when the
     * service reports an in-call phase, to avoid taking the microphone from the call. The chat and
     * draft are recorded so voiceResult can confirm nothing changed.
     */
    private void voiceInput() {
            CallService service = CallService.current;
            if (service != null) {
                try {
                    if (Labels.inCall(new JSONObject(service.state).optString("phase"))) {
                        toast("通话中请使用文字输入，避免抢占麦克风");
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
            voiceChat = selected;
            voiceDraft = input.getText().toString();
            Intent intent =
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, FROM[language])
                            .putExtra(RecognizerIntent.EXTRA_PROMPT, "语音输入为文字；系统服务可能联网");
            try {
                activity.startActivityForResult(intent, VOICE_REQUEST);
            } catch (ActivityNotFoundException ignored) {
                toast("此手机没有系统语音输入服务，可使用键盘麦克风或直接打字");
            }
    }

    /**
     * Appends the top recognition result to the recorded draft. Cancelled results, missing data, a
     * different chat or an edited input are ignored, so a late result cannot overwrite newer text.
     */
    void voiceResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK
                    || data == null
                    || !selected.equals(voiceChat)
                    || !input.getText().toString().equals(voiceDraft)) {
                return;
    }
        ArrayList<String> results =
                data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                input.setText(voiceDraft + results.get(0));
    }
    }

    /**
     * Records whether the host is in the foreground and reapplies the interactive rules.
     */
    void setForeground(boolean value) {
            foreground = value;
                syncVisibility();
    }

    /**
     * Pauses all work when the panel stops being interactive and resumes it when it becomes
     * interactive again. A translation that was in progress is restarted from the current input,
     * because its request was just cancelled. The null checks cover calls that arrive before the
     * constructor has assigned these fields.
     */
    private void syncVisibility() {
            if (jobs == null || closed || input == null) {
                return;
    }
        if (!interactive()) {
            cancelDebounce();
                        jobs.cancelDraft();
                        jobs.cancelIncoming();
                        incomingKey = "";
                        handler.removeCallbacks(visibleTranslations);
                        pulse.cancel();
                        if (state.phase == ChatPreviewState.Phase.TRANSLATING) {
                state.change(input.getText().toString(), selected, language);
                    }
        } else {
            schedulePreview();
                        scheduleIncoming();
                        paintPreview();
                    }
    }

    /**
     * Deferred with post so isShown reflects the new visibility when syncVisibility runs. handler
     * can be null if this is called while the superclass constructor runs, before the field
     * initialisers.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
        if (handler != null) {
            handler.post(this::syncVisibility);
                    }
    }

    /**
     * Back navigation: leaves a chat for the list and returns true, or returns false in list mode
     * so the caller handles it.
     */
    boolean back() {
            if (selected.isEmpty()) {
                return false;
    }

        open("", "");
                return true;
    }

    /**
     * Marks the panel closed first, so callbacks arriving later return early. It then removes
     * posted work, closes translation jobs, stops the animations, dismisses the sheet and clears
     * the glass panels.
     */
    @Override
    public void close() {
        closed = true;
            handler.removeCallbacksAndMessages(null);
                        jobs.close();
                        pulse.cancel();
        if (previewAnimation != null) {
                previewAnimation.cancel();
        }
        if (sheet != null) {
                sheet.dismiss();
            }
            header.clear();
            bar.clear();
            previewGlass.clear();
    }

    private void hideKeyboard() {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getWindowToken(), 0);
            input.clearFocus();
                preview.clearFocus();
    }

    private void toast(String value) {
            Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adapter over rows with three view types: 0 for the single placeholder row when rows is
     * empty, 1 for conversation rows and 2 for message rows, so a recycled view matches the
     * current mode.
     */
    private final class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Never zero: an empty list still reports one row so the placeholder text can be
            // shown.
            return Math.max(1, rows.size());
        }

        @Override
        public Object getItem(int position) {
            return rows.isEmpty() ? null : rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
    }

        @Override
        public int getItemViewType(int position) {
            return rows.isEmpty() ? 0 : selected.isEmpty() ? 1 : 2;
    }

        @Override
        public boolean isEnabled(int position) {
            return !rows.isEmpty();
    }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            if (rows.isEmpty()) {
                TextView empty =
                        recycled instanceof TextView
                                ? (TextView) recycled
                                : label("", 14, GRAY, false);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(dp(24), dp(64), dp(24), dp(40));
                empty.setText(
                        selected.isEmpty()
                                ? search.getText().length() > 0
                                        ? "没有找到匹配的会话"
                                        : "客户沟通，从这里开始\n\n先在「我的」关联 WhatsApp\n点击右上角新建客户会话\n这里只显示本机已接收的消息，不导入旧聊天"
                                : "向 " + selectedName + " 打个招呼\n输入后自动生成译文，点发送即可");
                return empty;
            }
            JSONObject row = rows.get(position);
            if (selected.isEmpty()) {
                ConversationRow conversation =
                        recycled instanceof ConversationRow
                                ? (ConversationRow) recycled
                                : new ConversationRow();
                conversation.bind(row);
                return conversation;
            }
            MessageRow message =
                    recycled instanceof MessageRow ? (MessageRow) recycled : new MessageRow();
            message.bind(row);
            return message;
        }
    }

    /**
     * Conversation list row showing an initial avatar, the name with a star when pinned, a
     * stage-prefixed snippet and the date.
     */
    private final class ConversationRow extends LinearLayout {
        final TextView avatar;
        final TextView name;
        final TextView snippet;
        final TextView time;
        final Paint separator = new Paint();

        ConversationRow() {
            super(activity);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(4), dp(13), dp(4), dp(13));
            setMinimumHeight(dp(82));

            avatar = label("", 19, BLUE, true);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(gradient(0xffdbeafe, 0xffe5ecf7, 26));
            addView(avatar, new LinearLayout.LayoutParams(dp(50), dp(50)));

            LinearLayout text = column();
            text.setPadding(dp(12), 0, dp(8), 0);
            addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            name = label("", 16, INK, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(name);

            snippet = label("", 13, GRAY, false);
            snippet.setSingleLine(true);
            snippet.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(snippet);

            time = label("", 11, GRAY, false);
            addView(time);
        }

        void bind(JSONObject item) {
            String displayName = item.optString("displayName");
            name.setText((isPinned(item.optString("chat")) ? "★ " : "") + displayName);
            // Takes the first code point rather than the first char, so a name starting with a
            // surrogate pair keeps a whole character.
            avatar.setText(displayName.isEmpty() ? "?" : displayName.substring(0, displayName.offsetByCodePoints(0, 1)));
            String stage = customerStage(item.optString("chat"));
            snippet.setText((stage.isEmpty() ? "" : stage + " · ")
                    + (item.optBoolean("mine") ? "你：" : "")
                    + item.optString("text"));
            time.setText(clock(item.optLong("time"), true));
            setContentDescription(displayName + "，" + snippet.getText());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            separator.setColor(0xffe4eaf1);
            // The separator starts at 66 dp (4 dp padding, 50 dp avatar and 12 dp text padding),
            // which lines it up under the text.
            canvas.drawRect(dp(66), getHeight() - dp(1), getWidth(), getHeight(), separator);
        }
    }

    /**
     * Message bubble. Primary text is the translation for incoming messages and the sent text for
     * own ones, with the original below a dashed divider, an optional voice action, and time plus
     * receipt marks.
     */
    private final class MessageRow extends FrameLayout {
        final LinearLayout bubble;
        final TextView primary;
        final View divider;
        final TextView original;
        final TextView voiceAction;
        final TextView meta;

        MessageRow() {
            super(activity);
            setPadding(dp(3), dp(6), dp(3), dp(6));
            bubble = column();
            bubble.setPadding(dp(13), dp(10), dp(13), dp(8));
            addView(bubble);

            primary = label("", 15, INK, true);
            primary.setTextIsSelectable(true);
            bubble.addView(primary);

            divider =
                    new View(activity) {
                        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

                        {
                            line.setColor(0xffe0e5ec);
                            line.setStrokeWidth(dp(1));
                            line.setPathEffect(new DashPathEffect(
                                    new float[] {dp(3), dp(3)}, 0));
                        }

                        @Override
                        protected void onDraw(Canvas canvas) {
                            canvas.drawLine(
                                    0,
                                    getHeight() / 2f,
                                    getWidth(),
                                    getHeight() / 2f,
                                    line);
                        }
                    };
            LinearLayout.LayoutParams dividerLayout =
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(9));

            dividerLayout.topMargin = dp(3);

            bubble.addView(divider, dividerLayout);
        original = label("", 12, GRAY, false);
        original.setTextIsSelectable(true);
        bubble.addView(original);

            voiceAction = action("识别语音并译成中文", BLUE, () -> {});
            voiceAction.setTextSize(12);
            bubble.addView(voiceAction);
            meta = label("", 10, GRAY, false);
            meta.setGravity(Gravity.RIGHT | Gravity.END);
            meta.setPadding(0, dp(5), 0, 0);
            bubble.addView(meta);
        }

        void bind(JSONObject item) {
            boolean mine = item.optBoolean("mine");
            boolean revoked = "revoked".equals(item.optString("status"));
            String status = item.optString("status");
            String key = messageKey(item);
            // Width uses the panel if laid out, else the display. For a 360 dp screen, 82% is 295
            // dp, which is under the 330 dp cap and over the 150 dp floor; minus 26 dp of bubble
            // padding leaves 269 dp for text.
            int screen =
                    ChatPanel.this.getWidth() > 0
                            ? ChatPanel.this.getWidth()
                            : getResources().getDisplayMetrics().widthPixels;
            int maxWidth = Math.min(dp(330), (int) (screen * .82f));
            int width = Math.max(dp(150), maxWidth) - dp(26);

            primary.setMaxWidth(width);
            original.setMaxWidth(width);
            meta.setMaxWidth(width);

            FrameLayout.LayoutParams position =
                    new FrameLayout.LayoutParams(
                            WRAP_CONTENT,
                            WRAP_CONTENT,
                            mine ? (Gravity.RIGHT | Gravity.END) : (Gravity.LEFT | Gravity.START));
            bubble.setLayoutParams(position);
            bubble.setBackground(mine ? gradient(0xff287de9, 0xff1456bd, 18) : round(0xffffffff, 18));
            bubble.setElevation(dp(mine ? 0 : 1));
            primary.setTextColor(mine ? 0xffffffff : INK);
            primary.setTypeface(null, mine ? Typeface.NORMAL : Typeface.BOLD);
            original.setTextColor(mine ? 0xbfffffff : GRAY);

            if (mine) {
                primary.setText(item.optString("text"));
                original.setText(revoked ? "" : item.optString("original"));
                divider.setVisibility(GONE);

            } else {
                // Incoming primary text falls back through revoked, cached translation, failed,
                // translating and disabled states, in that order.
                primary.setText(
                        revoked
                                ? "消息已撤回"
                                : translated.containsKey(key)
                                        ? translated.get(key)
                                        : incomingFailed.contains(key)
                                                ? "译文暂不可用"
                                                : autoCloud
                                                        ? "正在翻译…"
                                                        : "自动翻译已关闭");
                original.setText(revoked ? "" : item.optString("text"));
                divider.setVisibility(revoked ? GONE : VISIBLE);
}
            boolean showVoice =
                    "audio".equals(item.optString("kind")) && !revoked;
            voiceAction.setVisibility(showVoice ? VISIBLE : GONE);
            voiceAction.setTextColor(mine ? 0xffffffff : BLUE);
            // The listener is cleared on every bind because rows are recycled and could otherwise
            // keep a previous message's voice action.
            voiceAction.setOnClickListener(null);
            // Audio rows replace the text with the saved translation or a duration label and show
            // the transcript as the original; the action is clickable only until a translation
            // exists.
            if (showVoice) {
                primary.setText(
                        item.optString("translation").isEmpty()
                                ? "🎙 语音 · " + item.optInt("seconds") + " 秒"
                                : item.optString("translation"));
                original.setText(item.optString("transcript"));
                boolean busy = key.equals(translatingVoice);
                voiceAction.setEnabled(!busy);
                voiceAction.setText(
                        busy
                                ? "正在识别 / 翻译…"
                                : item.optString("translation").isEmpty()
                                        ? "识别语音并译成中文"
                                        : mine ? "英文语音消息" : "已保存中文译文");
                if (item.optString("translation").isEmpty()) {
                    voiceAction.setOnClickListener(view -> translateVoice(item));
                }
            }
            // The original line is hidden whenever it ends up empty.
            original.setVisibility(original.getText().length() == 0 ? GONE : VISIBLE);
            String receipt = "";
            // Receipt marks for own messages: one check when accepted, two when delivered or read,
            // a clock while queued, and a warning when unknown. Read also gets a lighter color.
            if (mine) {
                receipt =
                        switch (status) {
                            case "received", "server_accepted" -> "✓";
                            case "delivered", "read" -> "✓✓";
                            case "queued", "sending" -> "◷";
                            case "unknown" -> "! 未确认";
                            default -> "";
                        };
            }
            meta.setText(clock(item.optLong("time"), false) + (receipt.isEmpty() ? "" : "  " + receipt));
            meta.setTextColor(
                    mine ? (status.equals("read") ? 0xffa4f3ff : 0xbfffffff) : GRAY);
            meta.setContentDescription(
                    status.equals("read")
                            ? "对方已读"
                            : status.equals("delivered")
                                    ? "已送达，尚未确认已读"
                                    : status.equals("unknown")
                                            ? "发送结果未确认，请勿重复发送"
                                            : "消息状态：" + status);
            // Tapping the time of an unconfirmed message warns against sending it again.
            meta.setOnClickListener(
                    view -> {
                        if (status.equals("unknown")) {
                            toast("结果未确认，请先在官方 WhatsApp 核对，勿重复发送");
                        }
                    });
        }
    }

    /**
     * Formats a chat id. A WhatsApp user id with a non-empty part before @ becomes + and that
     * part; anything else becomes a contact label with its first 8 characters.
     */
    private static String address(String chatId) {
            int separator = chatId.indexOf('@');
        return chatId.endsWith("@s.whatsapp.net") && separator > 0
                ? "+" + chatId.substring(0, separator)
                : "联系人 " + chatId.substring(0, Math.min(8, chatId.length()));
        }

    /**
     * Formats epoch seconds, multiplied by 1000 for Date, as month/day for the list or hour:minute
     * for bubbles; zero or negative gives an empty string.
     */
    private String clock(long seconds, boolean forList) {
            return seconds <= 0
                ? ""
        : DateFormat.format(forList ? "MM/dd" : "HH:mm", new Date(seconds * 1000))
            .toString();
    }

    /**
     * Saved composer content for one chat: the source text, the sendable translation or an empty
     * string, and the direction index.
     */
    private static final class Draft {

        String source, translation;

        int language;

        Draft(String source, String translation, int language) {
            this.source = source;
            this.translation = translation;
            this.language = language;

        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, 5 dp is 13.75,
     * which rounds to 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
            LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(VERTICAL);
            return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(HORIZONTAL);
        return layout;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private GradientDrawable gradient(int from, int to, int radius) {
            GradientDrawable shape =
                    new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {from, to});
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private TextView label(String value, int size, int color, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        text.setLineSpacing(dp(3), 1);
        text.setPadding(0, dp(3), 0, dp(3));
        if (bold) {
            text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
        return text;
    }

    /**
     * Clickable, centered text with a 40 dp minimum height.
     */
    private TextView action(String value, int color, Runnable click) {
        TextView item = label(value, 15, color, false);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(dp(40));
        item.setFocusable(true);
            item.setOnClickListener(view -> click.run());
        return item;
    }

    /**
     * Borderless editor with a hint and with autofill disabled.
     */
    private EditText editor(String hint, int size) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setTextSize(size);
        edit.setTextColor(INK);
        edit.setHintTextColor(GRAY);
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setPadding(0, 0, 0, 0);
        // 草稿由面板自行保存，不使用系统的视图状态恢复。
        edit.setSaveEnabled(false);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return edit;
    }

    private ChatIcon icon(ChatIcon.Kind kind, String description, Runnable click) {
            ChatIcon icon = new ChatIcon(activity, kind, BLUE);
        icon.setContentDescription(description);
            icon.setFocusable(true);
                icon.setOnClickListener(view -> click.run());
        return icon;
    }

    /**
     * Adapts a Runnable to a TextWatcher that fires on onTextChanged; the other two callbacks do
     * nothing.
     */
    private TextWatcher watch(Runnable change) {
            return new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // No operation
            }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        change.run();
            }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // No operation
            }
    };
    }
}
