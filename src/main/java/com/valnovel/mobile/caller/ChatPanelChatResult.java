/*
 * Holds the panel, source text, chat, service and flag captured when a translation was requested.
 * On completion it passes them, together with the result and error, to a static ChatPanel method.
 */
package com.valnovel.mobile.caller;

/** Forwards a chat translation result to the panel. */
public final class ChatPanelChatResult implements CallService.ChatResult {
    public final ChatPanel panel; public final String source, chat; public final CallService service;
    public final boolean flag;
    public ChatPanelChatResult(ChatPanel owner, String text, String chatName, CallService target, boolean result) {
        panel = owner; source = text; chat = chatName; service = target; flag = result;
    }
    @Override public void done(String translated, String error) { ChatPanel.$r8$lambda$bNchT15wUsWPREzX5M51SZ6VpRg(panel, source, chat, service, flag, translated, error); }
}
