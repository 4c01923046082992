/*
 * Pure decision helpers for the connection screen: which action a start request maps to, and which
 * text to show for the pairing code.
 */
package com.valnovel.mobile.caller;

final class ConnectionPolicy {
    static String action(String requested, boolean running) {
        // "restore" (or no request) falls back to the remembered connection wish.
        if (requested != null && !"restore".equals(requested)) return requested;
        return running ? "connect" : "disconnect";
    }

    static String codeLabel(boolean linked, String status, String code,
            long expires, long now) {
        // Checks run in priority order: a linked account overrides any status, and offline or
        // error statuses hide even an unexpired code.
        if (linked) return "账号已关联";
        boolean unavailable = "offline".equals(status) || "closed".equals(status);
        if (unavailable) return "连接已断开，旧关联码不可用";
        if ("pair_error".equals(status)
                || "logged_out".equals(status)
                || "service_rejected".equals(status)) return "关联未完成，请重新连接";
        if (!code.isEmpty() && expires > now) {
            // The difference is shown as seconds; for example, expires 1060 and now 1000 gives 60
            // remaining. An empty or expired code falls through to the status checks.
            return code + "\n关联窗口预计剩余 " + (expires - now) + " 秒";
        }
        if ("pairing".equals(status)) return "关联窗口已结束，请重新连接获取新码";
        if ("connecting".equals(status)) return "正在恢复连接，请稍候…";
        return "连接就绪后点击获取关联码";
    }
}
