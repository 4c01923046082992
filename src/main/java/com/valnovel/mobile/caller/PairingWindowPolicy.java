/*
 * Allows pairing only while unlinked, with no active call, in the pairing state, with an unexpired
 * non-empty code.
 */
package com.valnovel.mobile.caller;

final class PairingWindowPolicy {
    private PairingWindowPolicy() {}

    static boolean allowed(boolean linked, String state, String code, long expiresAtMillis,
                           long nowMillis, boolean callActive) {
        return !linked && !callActive && "pairing".equals(state)
                && code != null && !code.isEmpty() && expiresAtMillis > nowMillis;
    }
}
