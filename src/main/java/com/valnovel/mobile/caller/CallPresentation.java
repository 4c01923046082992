/*
 * Decides how a call state from the session snapshot is presented.
 */
package com.valnovel.mobile.caller;

final class CallPresentation {
    private CallPresentation() {}

    /** A ringing incoming call that this phone has not yet answered. */
    static boolean incoming(String phase, boolean incoming, boolean approved) {
        return "ringing".equals(phase) && incoming && !approved;
    }
}
