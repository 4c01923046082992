/*
 * Keeps a bounded, insertion-ordered set of caption entries and hands out immutable snapshots of
 * it for the caption lane. Each entry starts at LISTENING and moves through later stages until it
 * reaches a terminal one. begin opens an entry and evicts the oldest once the limit is passed;
 * update, partial, remove and stop change entries. Every real change bumps revision, which
 * renderers compare to skip redraws. All mutators synchronize on the instance, so writers on other
 * threads and a reader taking snapshots see consistent state.
 */
package com.valnovel.mobile.caller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/** Ordered, size-limited caption entries for the caption lane. */
final class CaptionTimeline {
    enum Stage {
        LISTENING("正在收音"), RECOGNIZING("等待识别结果"),
        TRANSLATING("正在翻译"), VOICING("正在生成译音"),
        QUEUED("译音已入队 · 不代表对方已听到"),
        CANCELLED("已取消 · 未发送部分不再继续"),
        FAILED("处理失败"), INTERRUPTED("通话结束 · 处理已停止");
        final String label;
        Stage(String label) { this.label = label; }
    }

    static final class Entry {
        final long id;
        final String original, translated;
        final Stage stage;
        Entry(long id, String original, String translated, Stage stage) {
            this.id = id; this.original = original; this.translated = translated; this.stage = stage;
        }
    }

    static final class Snapshot {
        final long revision; final List<Entry> entries;
        Snapshot(long revision, List<Entry> entries) {
            this.revision = revision; this.entries = Collections.unmodifiableList(entries);
        }
    }

    /**
     * Putting an existing id again keeps its position, so the order reflects when each entry
     * began, not when it last changed.
     */
    private final int limit; private final LinkedHashMap<Long, Entry> entries = new LinkedHashMap<>();
    private long next, revision;
    CaptionTimeline(int limit) { if (limit < 1) throw new IllegalArgumentException("limit"); this.limit = limit; }

    synchronized long begin() {
        long id = ++next;
        entries.put(id, new Entry(id, "", "", Stage.LISTENING));
        while (entries.size() > limit) entries.remove(entries.keySet().iterator().next());
        ++revision; return id;
    }

    synchronized void update(long id, String original, String translated, Stage stage) {
        // Unknown or evicted ids, and entries already in a terminal stage, ignore updates, so a
        // late result cannot revive a cancelled or failed caption.
        Entry old = entries.get(id); if (old == null || terminal(old.stage)) return;
        // A null argument keeps the old text and a non-null one is trimmed, so passing only
        // translated changes just that side.
        String source = original == null ? old.original : original.trim();
        String target = translated == null ? old.translated : translated.trim();
        // An update that changes nothing leaves revision as it is, which keeps the lane's skip
        // check effective.
        if (stage == old.stage && source.equals(old.original) && target.equals(old.translated)) return;
        entries.put(id, new Entry(id, source, target, stage)); ++revision;
    }

    synchronized void partial(long id, String original) {
        // Interim recognition text is accepted only while the entry is listening or recognizing,
        // and its stage stays as it is.
        Entry old = entries.get(id); if (old == null || (old.stage != Stage.LISTENING && old.stage != Stage.RECOGNIZING)) return;
        update(id, original, null, old.stage);
    }
    synchronized void remove(long id) { if (entries.remove(id) != null) ++revision; }

    /**
     * Moves every unfinished entry to the given stage. Iterating over a copy avoids changing the
     * map while looping over it.
     */
    synchronized void stop(Stage stage) {
        for (Entry entry : new ArrayList<>(entries.values())) if (!terminal(entry.stage)) update(entry.id, null, null, stage);
    }

    /**
     * The list is copied and then wrapped as unmodifiable, so later mutations do not alter a
     * snapshot already handed out.
     */
    synchronized Snapshot snapshot() { return new Snapshot(revision, new ArrayList<>(entries.values())); }
    static boolean terminal(Stage stage) { return stage == Stage.QUEUED || stage == Stage.CANCELLED || stage == Stage.FAILED || stage == Stage.INTERRUPTED; }

    /**
     * Plain-text export with one block per entry (original, translation, stage label), blocks
     * separated by a blank line.
     */
    synchronized String text() {
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries.values()) {
            if (out.length() > 0) out.append("\n\n");
            out.append("原文：").append(entry.original).append("\n译文：").append(entry.translated)
                    .append("\n").append(entry.stage.label);
        }
        return out.toString();
    }
}
