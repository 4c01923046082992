/*
 * Stand-in for the native entry point of the bound Go core (a WhatsApp client library that cannot
 * be had here). A Robolectric shadow: newSession hands out a Session whose ShadowSession keeps one
 * simulated account in the store at the given path.
 */
package org.valnovel.phonecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Phonecore.class)
public class ShadowPhonecore {
    private static int refnums;

    @Implementation
    protected static Session newSession(String storePath) throws Exception {
        Session session;
        synchronized (ShadowSession.class) { session = new Session(++refnums); }
        ((ShadowSession) Shadow.extract(session)).open(storePath);
        return session;
    }
}
