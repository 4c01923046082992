/*
 * Records in private shared preferences whether the connection service last started or stopped,
 * with a message and a timestamp, and turns those facts into a status line. started and stopped
 * overwrite the same keys, so only the latest transition is kept.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.content.SharedPreferences;

final class ConnectionJournal {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("connection-health", Context.MODE_PRIVATE);
    }

    static void started(Context context) {
        prefs(context).edit()
                .putBoolean("running", true)
                .putString("last", "服务已启动")
                .putLong("time", System.currentTimeMillis())
                .apply();
    }

    static void stopped(Context context) {
        prefs(context).edit()
                .putBoolean("running", false)
                .putString("last", "服务已结束（不代表用户主动断开）")
                .putLong("time", System.currentTimeMillis())
                .apply();
    }

    // A "running" flag left set without a service means the last run never recorded a clean stop.
    static String describe(Context context, boolean servicePresent) {
        SharedPreferences facts = prefs(context);
        if (servicePresent) return "本机连接服务仍在运行；网络状态请看顶部。";
        if (facts.getBoolean("running", false)) return "上次服务未记录正常退出，可能是进程被结束或崩溃；不能仅凭此判定省电策略。旧关联码不能恢复，请重新连接。";
        // After a clean stop this returns the stopped message; with no record at all, the default
        // text applies.
        return facts.getString("last", "还没有启动连接服务。");
    }
}
