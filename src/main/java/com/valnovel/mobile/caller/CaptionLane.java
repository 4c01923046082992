/*
 * Shows one side of a call as a scrolling list of caption rows, tinted green for the user's own
 * speech and blue for the other party. render takes a CaptionTimeline snapshot, drops rows whose
 * ids have gone, then creates or updates one two-line row per entry, keyed by id, and dims all
 * rows but the last. While following is true the lane scrolls itself to the bottom after each
 * change. Touch drags, wheel or key scrolling toward older text clear following and reveal a
 * floating button that turns it back on.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class CaptionLane extends LinearLayout {
    /**
     * Maps each entry id to its row view. Insertion order matches the order rows were added to
     * sentences, so rows for new ids always appear at the bottom.
     */
    private final LinkedHashMap<Long, LinearLayout> rows = new LinkedHashMap<>();
    private final LinearLayout sentences;
    private final ScrollView scroll;
    private final TextView empty;
    private final TextView latest;
    /**
     * Last rendered snapshot, used to skip repeated renders. reset clears it so the next render
     * always runs.
     */
    private CaptionTimeline.Snapshot previous;
    /**
     * True while the lane keeps itself pinned to the newest caption. pause clears it, and only the
     * latest button or reset sets it again.
     */
    private boolean following = true;
    /**
     * Y position of the last ACTION_DOWN, compared with later moves to detect a downward drag.
     */
    private float touchY;

    /**
     * mine selects the colors, heading and placeholder text. The lane is a 3dp colored stripe
     * beside a body that holds a heading row and a stage, where the latest button floats over the
     * scroll view's bottom-right corner.
     */
    CaptionLane(Context context, boolean mine) {
        super(context);
        setOrientation(HORIZONTAL);
        setPadding(0, dp(10), 0, dp(10));
        View stripe = new View(context);
        GradientDrawable tone = new GradientDrawable();
        tone.setColor(mine ? 0xff56e5a5 : 0xff59a9ff);
        tone.setCornerRadius(dp(3));
        stripe.setBackground(tone);
        addView(stripe, new LayoutParams(dp(3), MATCH_PARENT));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(12), 0, 0, 0);
        addView(body, new LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout heading = new LinearLayout(context);
        body.addView(heading);
        heading.addView(label(mine ? "我在说：" : "对方说：", 13, mine ? 0xff56e5a5 : 0xff79bcff, true), new LayoutParams(0, WRAP_CONTENT, 1));
        if (!mine) heading.addView(label("译音模式", 11, 0xffb9c8d1, false));
        FrameLayout stage = new FrameLayout(context);
        body.addView(stage, new LayoutParams(MATCH_PARENT, 0, 1));
        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        stage.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        sentences = new LinearLayout(context);
        sentences.setOrientation(VERTICAL);
        // The 44dp bottom padding keeps the last caption from sitting under the floating latest
        // button.
        sentences.setPadding(0, 0, dp(8), dp(44));
        scroll.addView(sentences, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        empty = label(mine ? "等待你说中文…" : "等待对方说话…", 15, 0xff8c9fab, false);
        sentences.addView(empty);
        latest = label("↓ 回到最新", 12, 0xffe7f1f8, true);
        latest.setPadding(dp(12), dp(8), dp(12), dp(8));
        latest.setBackgroundColor(0xff30434f);
        latest.setVisibility(GONE);
        latest.setContentDescription("回到最新字幕并恢复自动滚动");
        stage.addView(latest, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        latest.setOnClickListener(view -> {
            following = true;
            latest.setVisibility(GONE);
            follow();
        });
        // All three listeners return false, so the scroll view still handles every event. They
        // only watch the input to stop following.
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchY = event.getY();
                // Asks ancestors not to intercept this gesture, so an enclosing parent does not
                // take over the vertical drag.
                scroll.requestDisallowInterceptTouchEvent(true);
            }
            // A finger moving down by more than 4dp scrolls toward older captions, so following
            // stops. Upward drags leave following on.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() - touchY > dp(4)) pause();
            if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
            return false;
        });
        scroll.setOnGenericMotionListener((view, event) -> {
            // A positive vertical axis value, from a mouse wheel or similar device, scrolls up
            // toward older text.
            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0) pause();
            return false;
        });
        scroll.setOnKeyListener((view, key, event) -> {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_PAGE_UP) pause();
            return false;
        });
    }

    public CaptionLane(Context context) {
        this(context, false);
    }

    /**
     * The early return means only the first scroll-away event acts. Smooth-scrolling to the
     * current position replaces any running auto-scroll toward the bottom with a zero-distance
     * one.
     */
    private void pause() {
        if (!following) return;
        following = false;
        latest.setVisibility(VISIBLE);
        scroll.smoothScrollTo(0, scroll.getScrollY());
    }

    /**
     * Posted so it runs after pending layout, when sentences.getHeight includes rows just added.
     * following is checked again at that point because the user may have paused in between. The
     * target is content height minus viewport height, clamped at 0: content of 1200px in a 500px
     * viewport scrolls to 700.
     */
    private void follow() {
        scroll.post(() -> {
            if (following) {
                scroll.smoothScrollTo(0, Math.max(0, sentences.getHeight() - scroll.getHeight()));
            }
        });
    }

    /**
     * empty is added back because removeAllViews detached it along with the rows.
     */
    void reset() { previous = null; rows.clear(); sentences.removeAllViews(); sentences.addView(empty); following = true; latest.setVisibility(GONE); }

    void render(CaptionTimeline.Snapshot snapshot, String language) {
        // Skips the work when revision and entry list are both unchanged. Entry has no equals
        // override, so the lists are compared by entry identity. A null snapshot, or a first
        // render, always goes ahead.
        if (previous != null && snapshot != null && previous.revision == snapshot.revision && previous.entries.equals(snapshot.entries)) return;
        previous = snapshot;
        Set<Long> live = new HashSet<>();
        if (snapshot != null) for (CaptionTimeline.Entry e : snapshot.entries) live.add(e.id);
        // Removes rows whose ids are no longer in the snapshot, such as entries evicted past the
        // timeline's limit, before the remaining rows are updated.
        Iterator<Map.Entry<Long, LinearLayout>> old = rows.entrySet().iterator();
        while (old.hasNext()) {
            Map.Entry<Long, LinearLayout> entry = old.next();
            if (live.contains(entry.getKey())) continue;
            sentences.removeView(entry.getValue());
            old.remove();
        }
        // The placeholder stays as a child of sentences and is shown only when there are no
        // entries.
        empty.setVisibility(live.isEmpty() ? VISIBLE : GONE);
        // A null snapshot has removed every row, so only the placeholder remains.
        if (snapshot == null) { if (following) follow(); return; }
        for (int i = 0; i < snapshot.entries.size(); i++) {
            CaptionTimeline.Entry e = snapshot.entries.get(i);
            // Only the final entry counts as current: it gets full opacity and larger text, while
            // earlier rows drop to 45% alpha.
            boolean newest = i == snapshot.entries.size() - 1;
            LinearLayout row = rows.get(e.id);
            // A new row gets two labels. Child 0 holds the translation or status text and child 1
            // the original text, and later updates read them back by index.
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(VERTICAL);
                row.setPadding(0, dp(8), 0, dp(10));
                row.addView(label("", 17, 0xfff5f8fa, true));
                row.addView(label("", 13, 0xffa6b6c2, false));
                rows.put(e.id, row);
                sentences.addView(row);
            }
            row.setAlpha(newest ? 1f : .45f);
            TextView translatedText = (TextView) row.getChildAt(0);
            TextView originalText = (TextView) row.getChildAt(1);
            // An empty translation shows a status line instead: the failure wording only when the
            // stage is FAILED, otherwise a pending message.
            String value = e.translated.isEmpty()
                    ? (e.stage == CaptionTimeline.Stage.FAILED ? "翻译失败，请检查服务状态" : "正在识别与翻译…")
                    : e.translated;
            // A cursor mark is added only to the newest entry, and only while its stage is not yet
            // terminal.
            if (newest && !CaptionTimeline.terminal(e.stage)) value += " ▏";
            // Text is set only when it has changed, because every row is revisited on each render.
            if (!translatedText.getText().toString().equals(value)) translatedText.setText(value);
            translatedText.setTextSize(newest ? 17 : 15);
            if (!originalText.getText().toString().equals(e.original)) originalText.setText(e.original);
            originalText.setTextSize(newest ? 13 : 12);
        }
        if (following) follow();
    }

    /**
     * setTextSize(float) takes scaled pixels, so size is in sp.
     */
    private TextView label(String value, int size, int color, boolean bold) { TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(3), 0, dp(3)); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * Rounds to whole pixels: at density 2.75, dp(3) gives 8.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
