/*
 * Treats a translated chat draft as current only when the translation is non-blank, a chat is set,
 * and the trimmed source, the chat and the direction all equal those the preview was made for.
 */
package com.valnovel.mobile.caller;

/** Freshness rule for a translated chat draft. */
final class ChatDraftPolicy {
    static boolean current(String translated, String previewSource, String previewChat, int previewDirection, String source, String chat, int direction) {
        return translated != null && !translated.trim().isEmpty() && !chat.isEmpty()
                && previewSource.equals(source.trim()) && previewChat.equals(chat) && previewDirection == direction;
    }
    private ChatDraftPolicy() {}
}
