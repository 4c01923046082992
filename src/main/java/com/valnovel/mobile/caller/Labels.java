/*
 * Maps connection and call state strings to Chinese status text for display, with a neutral
 * fallback for unknown states, and decides whether a call state counts as ongoing.
 */
package com.valnovel.mobile.caller;

final class Labels {
    private Labels() {}

    static String connection(String state) {
        // A null state throws NullPointerException here.
        switch (state) {
            case "pair_ready": return "连接就绪，请获取关联码";
            case "pairing": return "等待在 WhatsApp 中确认关联";
            case "connecting": return "正在连接…";
            case "connected": return "已连接 WhatsApp";
            case "logged_out": return "关联已失效，请断开后重新关联";
            case "pair_error": return "关联失败，请断开后重试";
            case "service_rejected": return "服务拒绝连接，请在 WhatsApp 检查账号状态";
            default: return "未连接";
        }
    }

    static String call(String state, boolean incoming) {
        switch (state) {
            case "dialing":
            case "calling": return "正在呼叫…";
            // The incoming flag only changes the ringing text. Dialing and calling share one
            // label.
            case "ringing": return incoming ? "对方来电 · 等待接听" : "对方响铃中…";
            case "connecting": return "正在建立语音通道…";
            case "active": return "通话已接通";
            case "ended": return "通话已结束";
            case "waiting": return "等待通话连接";
            default: return "尚未开始通话";
        }
    }

    static boolean inCall(String state) {
        // Any state other than empty, idle or ended counts as in a call, including unrecognized
        // ones.
        return !state.isEmpty() && !state.equals("idle") && !state.equals("ended");
    }
}
