/*
 * Tracks one preview translation through its phases, using a generation token to invalidate older
 * requests. change starts a new generation. start, accept and fail act only when their token is
 * current and the phase fits, so results from superseded requests are dropped.
 */
package com.valnovel.mobile.caller;

/** Conversation-scoped preview generation. Only the latest active translation may affect the UI. */
final class ChatPreviewState {
    enum Phase { EMPTY, WAITING, TRANSLATING, READY, EDITED, ERROR }
    long generation;
    int language;
    Phase phase = Phase.EMPTY;
    String source = "", chat = "", translation = "", error = "";

    long change(String text, String conversation, int selectedLanguage) {
        source = text.trim(); chat = conversation; language = selectedLanguage; translation = ""; error = "";
        // Blank input goes straight to EMPTY, so start refuses it and no translation begins.
        generation += 1L; phase = source.isEmpty() ? Phase.EMPTY : Phase.WAITING; return generation;
    }
    boolean start(long token) {
        if (token != generation || phase != Phase.WAITING) return false;
        phase = Phase.TRANSLATING; return true;
    }
    boolean accept(long token, String value) {
        if (token != generation || phase != Phase.TRANSLATING) return false;
        // A blank result counts as an error, leaving nothing to send.
        translation = value.trim(); error = ""; phase = translation.isEmpty() ? Phase.ERROR : Phase.READY;
        return true;
    }
    boolean fail(long token, String message) {
        if (token != generation || phase != Phase.TRANSLATING) return false;
        error = message; phase = Phase.ERROR; return true;
    }
    void edit(String value) {
        // Edits made while the source is empty are ignored, so an EMPTY state can never become
        // sendable by typing.
        if (source.isEmpty()) return;
        translation = value.trim(); error = ""; phase = Phase.EDITED;
    }
    boolean canSend() { return !source.isEmpty() && !chat.isEmpty() && !translation.isEmpty() && (phase == Phase.READY || phase == Phase.EDITED); }
}
