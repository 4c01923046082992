/*
 * Runs text translations in two independent lanes, drafts and incoming, each on its own
 * single-thread executor, so cancelling one lane never touches the other. Starting a request in a
 * lane first cancels that lane's previous Job and purges its queue, then submits a task. The task
 * loads CloudSettings, opens a CloudClient and registers it with its Job, so that a later cancel
 * can close the client mid-request. Results go to the UI thread and are delivered only if neither
 * the Job nor this object has been cancelled or closed by then.
 */
package com.valnovel.mobile.caller;

import android.app.Activity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Independent single translation lanes; one generation cannot cancel the other. */
final class ChatTranslationJobs implements AutoCloseable {
    /**
     * Only one side carries content: success gives the translation with an empty error, and
     * failure gives an empty translation with a message.
     */
    interface Result { void done(String translation, String error); }

    /**
     * Cancel handle for one submission; cancelling closes the attached client to abort its call
     * and interrupts the future.
     */
    final class Job {
        CloudClient client;
        Future<?> future;
        volatile boolean cancelled;

        /**
         * Synchronized with cancel, so every client is closed either by cancel or here; false
         * tells the task to stop before translating.
         */
        synchronized boolean attach(CloudClient value) {
            if (cancelled) {
                value.close();
                return false;
            }
            client = value;
            return true;
        }

        synchronized void cancel() {
            cancelled = true;
            if (client != null) client.close();
            if (future != null) future.cancel(true);
        }
    }

    private final Activity activity;
    private final ThreadPoolExecutor drafts = lane();
    private final ThreadPoolExecutor incoming = lane();
    private Job draftJob;
    private Job incomingJob;
    private volatile boolean closed;

    ChatTranslationJobs(Activity activity) { this.activity = activity; }

    /**
     * One thread plus a queue of two slots: a further pending submission is rejected and handled
     * in submit.
     */
    private static ThreadPoolExecutor lane() {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(2));
    }

    void cancelDraft() {
        if (draftJob != null) draftJob.cancel();
        // Drops cancelled tasks still waiting in the queue so they stop occupying its two slots.
        drafts.purge();
    }

    void cancelIncoming() {
        if (incomingJob != null) incomingJob.cancel();
        incoming.purge();
    }

    void draft(String text, String source, String target, Result result) {
        cancelDraft();
        draftJob = submit(drafts, text, source, target, result);
    }

    void incoming(String text, String source, String target, Result result) {
        cancelIncoming();
        incomingJob = submit(incoming, text, source, target, result);
    }

    private Job submit(ThreadPoolExecutor lane, String text, String source, String target,
                       Result result) {
        Job job = new Job();
        // After close, returns an already-cancelled Job without submitting, so no callback ever
        // fires.
        if (closed) {
            job.cancel();
            return job;
        }
        try {
            job.future = lane.submit(() -> {
                String translation = "";
                String error = "";
                CloudClient client = null;
                try {
                    // Checked again because a queued task may start after a cancel or close.
                    if (job.cancelled || closed) return;
                    CloudSettings settings = CloudSettings.load(activity);
                    // Requires the gateway flag and a token of exactly 64 lowercase hex
                    // characters; otherwise the user is told to activate first.
                    if (!settings.gateway || !settings.deviceToken.matches("[a-f0-9]{64}")) {
                        throw new Exception("请先在「我的」激活翻译服务");
                    }
                    client = new CloudClient(settings);
                    if (!job.attach(client)) return;
                    translation = client.translate(text, source, target);
                } catch (Exception e) {
                    error = e.getMessage() == null ? "网络或服务暂不可用" : e.getMessage();
                } finally {
                    // Closes the client on success, failure and early return alike.
                    if (client != null) client.close();
                }
                String value = translation;
                String problem = error;
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread, since a cancel can land after the work ends
                    // but before this runnable runs.
                    if (!closed && !job.cancelled) result.done(value, problem);
                });
            });
        } catch (RejectedExecutionException ignored) {
            activity.runOnUiThread(() -> {
                if (!closed && !job.cancelled) {
                    result.done("", "请求队列忙，请稍后修改输入重试");
                }
            });
        }
        return job;
    }

    @Override
    public void close() {
        // Set first so running tasks and already-posted UI callbacks drop their results.
        closed = true;
        cancelDraft();
        cancelIncoming();
        drafts.shutdownNow();
        incoming.shutdownNow();
    }
}
