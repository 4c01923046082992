/*
 * Per-call settings that do not come from the stored cloud configuration.
 */
package com.valnovel.mobile.caller;

final class CallMode {
    private CallMode() {}

    /**
     * The raw voice channel test: translation is off, so both sides hear each other unchanged, no
     * cloud service is called and no upload consent is needed. The caller has already required
     * the test's own consent.
     */
    static CloudSettings rawTest(boolean consent) {
        CloudSettings settings = new CloudSettings();
        settings.enabled = false;
        return settings;
    }
}
