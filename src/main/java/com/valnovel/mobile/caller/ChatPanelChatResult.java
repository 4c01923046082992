/*
 * Holds the panel, chat, account, service and page kind captured when a history page was
 * requested. On completion it passes them, together with the page and error, to a static ChatPanel
 * method.
 */
package com.valnovel.mobile.caller;

/** Forwards a chat history page to the panel. */
public final class ChatPanelChatResult implements CallService.ChatResult {
    public final ChatPanel panel; public final String chat, account; public final CallService service;
    public final boolean latest;
    public ChatPanelChatResult(ChatPanel panel, String chat, String account, CallService service, boolean latest) {
        this.panel = panel; this.chat = chat; this.account = account; this.service = service; this.latest = latest;
    }
    @Override public void done(String json, String error) { ChatPanel.historyLoaded(panel, chat, account, service, latest, json, error); }
}
