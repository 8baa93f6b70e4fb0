/*
 * Ends one mirror NFC read with an error code, but only while its write session is still the
 * writer's current one.
 */
package app.activity;

import app.nfc.NfcTagWriter;
import app.nfc.NfcWriteSession;
import app.nfc.SigningRequest;

public final class NfcErrorCallback {
    public final NfcTagWriter registry;
    public final NfcWriteSession screen;
    public final SigningRequest controller;

    public NfcErrorCallback(NfcTagWriter registry, NfcWriteSession screen, SigningRequest controller) {
        this.registry = registry;
        this.screen = screen;
        this.controller = controller;
    }

    public void fail(String code) {
        if (registry.isCurrent(screen)) controller.postText(code);
    }
}
