/*
 * Runs one of many small deferred actions chosen by kind, casting target, value and extra to the
 * types that action needs. Kind 10 starts an NFC read: it checks the adapter, claims the single
 * active transfer slot, arms a 45-second timeout and enables reader mode. Kind 0 reads the
 * discovered tag and posts kind 1 or an error back to the main handler, and kind 11 handles the
 * timeout. Kind 4 prepares or reviews a card over IsoDep or NfcA and posts its outcome to the
 * activity. The remaining kinds update screen state, theme, a pending confirmation, a bounded send
 * queue, Bluetooth bond progress and a step label.
 */
package app.nfc;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.activity.NfcErrorCallback;
import io.lanlenix.mirror.CardPreparationActivity;
import io.lanlenix.mirror.MainActivity;
import io.lanlenix.mirror.PolicyCompareActivity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public final class NfcTask implements Runnable {
    /**
     * Selects the branch in run; the other three fields must be of exactly the types that branch
     * casts them to, or run throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object extra;

    public NfcTask(Object target, Object value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    public void run() {
        switch (kind) {
            case 0:
                NfcTransceiver transceiver = (NfcTransceiver) target;
                NfcSession attempt = (NfcSession) value;
                Tag tag = (Tag) extra;
                // Records the session count current when this tag arrived; kind 10 increments
                // sessionCount each time it starts a session.
                transceiver.pendingCount = transceiver.sessionCount;
                transceiver.lastStatus = (String) attempt.token.value;
                try {
                    // Keeps at most 8 technology names, after mapping each to its simple name and
                    // filtering them.
                    attempt.ids = (String[]) Arrays.stream(tag.getTechList()).map(new SimpleNameFunction()).filter(new NfcTechFilter()).limit(8).toArray(new StringArrayFactory());
                    transceiver.postEvent(attempt, "detected");
                    Ndef ndef = Ndef.get(tag);
                    byte[] data = ScanSupport.readTag(new NdefTagReader(transceiver, ndef, attempt, tag));
                    // The parsed message is discarded; building it only checks that the bytes are
                    // valid NDEF, so malformed data throws FormatException and ends as NFC_FORMAT
                    // instead of reaching kind 1.
                    new NdefMessage(data);
                    // Success is handed to the main handler as kind 1, which calls finish with the
                    // data and no error.
                    transceiver.mainHandler.post(new NfcTask(transceiver, attempt, data, 1));
                    return;
                } catch (TagLostException e) {
                    // These catches go from specific to general, so a removed tag, a
                    // MirrorIoException with its own code and bad NDEF each report their own code
                    // before the final catch turns anything else into NFC_READ_FAILED.
                    transceiver.postError(attempt, "NFC_TAG_LOST");
                    return;
                } catch (MirrorIoException e) {
                    transceiver.postError(attempt, e.code);
                    return;
                } catch (FormatException e2) {
                    transceiver.postError(attempt, "NFC_FORMAT");
                    return;
                } catch (Exception e3) {
                    transceiver.postError(attempt, "NFC_READ_FAILED");
                    return;
                } finally {
                    // Runs on success and on every error, after the result or error has been
                    // posted, so the tag is always released.
                    NfcTransceiver.closeTag(attempt);
                }
            case 1:
                NfcTransceiver nfc = (NfcTransceiver) target;
                nfc.finish((NfcSession) value, (byte[]) extra, null, false);
                return;
            case 2:
                NfcTransceiver nfc2 = (NfcTransceiver) target;
                // History is added only while this session's token is still the current transfer,
                // so a late event from a replaced session is dropped.
                if (nfc2.activeTransfers.isCurrent(((NfcSession) value).token)) {
                    nfc2.addHistory((CancellationCheck) extra);
                    return;
                }
                return;
            case 3:
                NfcTransceiver nfc3 = (NfcTransceiver) target;
                nfc3.finish((NfcSession) value, null, (String) extra, false);
                return;
            case 4:
                CardPreparationActivity prepareActivity = (CardPreparationActivity) target;
                NfcTagHolder readResult = (NfcTagHolder) value;
                Tag tag1 = (Tag) extra;
                ConsentSession handle = null;
                CardLayout cardResult = null;
                // Stays NFC_TAG_LOST unless a catch overwrites it, and becomes null only when the
                // whole try has finished.
                String errorCode = "NFC_TAG_LOST";
                boolean verified = false;
                CardSession cardRead = null;
                try {
                    // A session that is no longer active raises CANCELLED, which the
                    // SecurityException catch passes through unchanged.
                    if (!prepareActivity.isActiveSession(readResult)) {
                        throw new SecurityException("CANCELLED");
                    }
                    // IsoDep is preferred and NfcA is the fallback; a tag with neither fails with
                    // NFC_PROFILE.
                    boolean profile = IsoDep.get(tag1) != null;
                    TagTechnology technology = profile ? IsoDep.get(tag1) : NfcA.get(tag1);
                    if (technology == null) {
                        throw new SecurityException("NFC_PROFILE");
                    }
                    // Stored before connect so the finally block can close the technology even
                    // when connect throws.
                    readResult.tag = technology;
                    technology.connect();
                    if (!profile) {
                        ((NfcA) technology).setTimeout(3000);
                    } else {
                        ((IsoDep) technology).setTimeout(5000);
                    }
                    PrepareCallback token = new PrepareCallback(prepareActivity, readResult, technology, profile, 1);
                    prepareActivity.mainHandler.post(new NfcResultTask(prepareActivity, readResult, 1));
                    NdefTag cardSession = new NdefTag(token, profile);
                    cardSession.readCapabilities();
                    ConsentSession consent = readResult.consent;
                    // A prepared consent is written to the card; otherwise the card is read and reviewed.
                    if (consent != null) {
                        // The card read comes from the consent opened with this tag's id and the
                        // current elapsed time; verified becomes true only on this write path.
                        cardRead = consent.redeem(tag1.getId(), SystemClock.elapsedRealtime());
                        cardSession.writeNdef(cardRead);
                        token.complete();
                        verified = true;
                        DebugLog.log("card-prepare-complete verified=1");
                    } else {
                        cardRead = !profile ? cardSession.readUnchecked() : cardSession.readType4();
                        cardResult = CardLayout.parseByType(cardRead.type, cardRead.raw);
                        DebugLog.log("card-review state=" + CardStateFormatter.stateName(cardResult.kind) + " ndef=" + cardResult.dataLength + " records=" + cardResult.recordCount + " tail=" + cardResult.trailingNonZeroCount);
                        DebugLog.log("card-review reason=" + CardStateFormatter.reasonName(cardResult.flags) + " cipher=" + cardResult.cValueLength + " info=" + cardResult.iValueLength + " multi=" + cardResult.mValueLength);
                        // Only a parsed state of 2 creates a ConsentSession, and cardRead is then
                        // cleared so the finally block does not wipe it.
                        if (cardResult.kind == 2) {
                            handle = new ConsentSession(cardRead, tag1.getId(), SystemClock.elapsedRealtime());
                            cardRead = null;
                        }
                    }
                    errorCode = null;
                } catch (TagLostException e) {
                    // errorCode stays NFC_TAG_LOST
                } catch (SecurityException e) {
                    String errorName = e.getMessage();
                    // Messages that look like NFC_ followed by 1 to 40 uppercase letters, digits
                    // or underscores, or that equal CANCELLED, pass through: NFC_PROFILE stays
                    // NFC_PROFILE, while a null message or "denied" becomes NFC_WRITE_FAILED.
                    errorCode = (errorName == null || !errorName.matches("(?:NFC_[A-Z0-9_]{1,40}|CANCELLED)")) ? "NFC_WRITE_FAILED" : errorName;
                } catch (Exception e) {
                    // Other failures are reported as a read failure when no consent was prepared
                    // and as a write failure when one was.
                    errorCode = readResult.consent == null ? "NFC_READ_FAILED" : "NFC_WRITE_FAILED";
                } finally {
                    // Wipes the card read on every path except a review that handed it to a new
                    // ConsentSession.
                    if (cardRead != null) {
                        cardRead.wipe();
                    }
                    // Any prepared consent is closed after one attempt, whether it succeeded or
                    // not.
                    ConsentSession consent2 = readResult.consent;
                    if (consent2 != null) {
                        consent2.close();
                    }
                    TagTechnology technology2 = readResult.tag;
                    // The field is cleared before close, and close errors are swallowed, so the
                    // post below always runs.
                    readResult.tag = null;
                    if (technology2 != null) {
                        try {
                            technology2.close();
                        } catch (Exception e3) {
                        }
                    }
                }
                // handle is non-null only after a review in state 2, and errorCode is null only on
                // success.
                prepareActivity.mainHandler.post(new NfcReadTask(prepareActivity, readResult, handle, errorCode, verified, cardResult));
                return;
            case 5:
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.requestPurpose = (String) value;
                mainActivity.cardProfile = (String) extra;
                mainActivity.screen = "operation";
                mainActivity.screenBodyId = "cardTitle";
                // Clearing the error before render makes the operation screen draw without a
                // leftover error.
                mainActivity.errorCode = null;
                mainActivity.render();
                return;
            case 6:
                MainActivity mainActivity2 = (MainActivity) target;
                if (((CheckBox) value).isChecked()) {
                    CompletableFuture future = (CompletableFuture) extra;
                    // The future completes only if the box is checked and it is still the pending
                    // one; the field is cleared first so a repeated event finds nothing pending.
                    if (future != null && future == mainActivity2.pendingFuture) {
                        mainActivity2.pendingFuture = null;
                        future.complete(Boolean.TRUE);
                        return;
                    }
                    return;
                }
                return;
            case 7:
                MainActivity mainActivity3 = (MainActivity) target;
                // apply stores the theme asynchronously; the dialog is then dismissed and the
                // screen redrawn.
                mainActivity3.settings.edit().putString("theme", (String) value).apply();
                ((AlertDialog) extra).dismiss();
                mainActivity3.render();
                return;
            case 8:
                BleMirrorServer chunkQueue = (BleMirrorServer) target;
                boolean running = chunkQueue.running;
                byte[] chunk = (byte[]) value;
                // A chunk that arrives after the queue has stopped is zeroed and dropped.
                if (!running) {
                    Arrays.fill(chunk, (byte) 0);
                    return;
                } else if (chunkQueue.queuedBytes + chunk.length > 262152) {
                    // Queued data would exceed the buffer limit: wipe and fail.
                    Arrays.fill(chunk, (byte) 0);
                    chunkQueue.fail("MIRROR_FRAME");
                    return;
                } else {
                    ArrayDeque arrayDeque = chunkQueue.sendQueue;
                    QueuedFrame item = new QueuedFrame();
                    item.data = chunk;
                    item.callback = (TaskCallback) extra;
                    arrayDeque.add(item);
                    // queuedBytes counts the bytes queued so far: with 262000 queued, a 200-byte
                    // chunk gives 262200, which is over 262152 and fails instead of being added.
                    chunkQueue.queuedBytes += chunk.length;
                    // Sending is triggered after every enqueue.
                    chunkQueue.sendNextChunk();
                    return;
                }
            case 9:
                NfcWriteSession request = (NfcWriteSession) value;
                Tag tag2 = (Tag) extra;
                NfcTagWriter writer = (NfcTagWriter) target;
                writer.handleTag(request, tag2);
                return;
            case 10:
                NfcTagWriter writer2 = (NfcTagWriter) target;
                SigningRequest signing = (SigningRequest) value;
                String label = (String) extra;
                // A cancelled writer reports CANCELLED and starts nothing.
                if (writer2.disposed) {
                    signing.postFailure("CANCELLED");
                    return;
                }
                writer2.reset();
                byte[] bytes = new byte[0];
                // Each read gets a fresh request with an empty payload, which becomes the writer's
                // current request.
                NfcWriteSession request2 = new NfcWriteSession(label, "read", bytes, signing);
                writer2.session = request2;
                MainActivity main = writer2.activity;
                TagExchange callback = new TagExchange(writer2, request2, signing, 2);
                ViewHelper eventLog = new ViewHelper();
                ViewHelper stageLog = new ViewHelper();
                ReaderModeController controller = writer2.readerMode;
                // A new transceiver is built for every request and kept on the writer.
                NfcTransceiver nfc4 = new NfcTransceiver(main, callback, eventLog, stageLog, controller);
                writer2.transceiver = nfc4;
                NfcErrorCallback fail = new NfcErrorCallback(writer2, request2, signing);
                // These checks run before any transfer slot is claimed, so failing here leaves no
                // session to clean up.
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(nfc4.activity);
                if (adapter == null) {
                    fail.fail("NFC_UNAVAILABLE");
                    return;
                } else if (!adapter.isEnabled()) {
                    fail.fail("NFC_DISABLED");
                    return;
                } else if (nfc4.activity.isFinishing() || nfc4.activity.isDestroyed()) {
                    fail.fail("NFC_NOT_FOREGROUND");
                    return;
                } else {
                    NfcSession nfcSession;
                    try {
                        // Only one transfer may be active at a time.
                        CancellationCheck transfers = nfc4.activeTransfers;
                        ParsedHeader sessionToken;
                        // The check and the claim are made under one lock, so two starts racing
                        // each other cannot both take the slot.
                        synchronized (transfers) {
                            if (transfers.value != null) {
                                throw new IllegalStateException("NFC_BUSY");
                            }
                            sessionToken = new ParsedHeader(label);
                            transfers.value = sessionToken;
                        }
                        nfcSession = new NfcSession(sessionToken, fail);
                    } catch (IllegalStateException e) {
                        // A busy slot is reported through the failure callback, not through
                        // finish, because no session exists yet.
                        fail.fail("NFC_BUSY");
                        return;
                    }
                    nfc4.sessionCount++;
                    nfc4.activeSession = nfcSession;
                    TaskRunner timeoutTask = new TaskRunner(nfc4, nfcSession, 0);
                    nfcSession.timeoutTask = timeoutTask;
                    // If no tag is read within 45000 ms, the timeout task kept on the session
                    // runs.
                    nfc4.mainHandler.postDelayed(timeoutTask, 45000L);
                    nfc4.addHistory(new CancellationCheck(nfcSession, "waiting"));
                    try {
                        // SecurityException and IllegalStateException are both RuntimeExceptions,
                        // so they must be caught before the last catch, which maps any other
                        // failure to NFC_READ_FAILED.
                        nfc4.readerMode.enableReader(new TagDiscoveryCallback(nfc4, nfcSession, 0), true);
                        return;
                    } catch (SecurityException e4) {
                        nfc4.finish(nfcSession, null, "NFC_PERMISSION", false);
                        return;
                    } catch (IllegalStateException e5) {
                        nfc4.finish(nfcSession, null, "NFC_NOT_FOREGROUND", false);
                        return;
                    } catch (RuntimeException e6) {
                        nfc4.finish(nfcSession, null, "NFC_READ_FAILED", false);
                        return;
                    }
                }
            case 11:
                NfcTagWriter writer3 = (NfcTagWriter) target;
                NfcWriteSession request3 = (NfcWriteSession) value;
                // The timeout acts only if this request is still current; it cancels the request,
                // stops the reader and reports NFC_TIMEOUT.
                if (writer3.isCurrent(request3)) {
                    request3.cancel();
                    writer3.stopReader();
                    ((SigningRequest) extra).postFailure("NFC_TIMEOUT");
                    return;
                }
                return;
            case 12:
                Intent intent = (Intent) extra;
                FirmwareController connection = ((BondStateReceiver) target).owner;
                // Bond broadcasts are ignored unless the run is live and the event's device
                // equals the connection's device.
                if (connection.active) {
                    BluetoothDevice device = connection.device;
                    if (device != null) {
                        BluetoothDevice bonded = (BluetoothDevice) value;
                        if (bonded != null && device.equals(bonded)) {
                            try {
                                // A pairing request only updates the status and logs; it returns
                                // before the bond state is read.
                                if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(intent.getAction())) {
                                    connection.updateStatus("pairing", null);
                                    connection.log("original-pin-requested");
                                    return;
                                }
                                // A missing extra gives -1, which matches no branch below.
                                int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                                connection.log("original-bond " + bondState);
                                if ((bondState == BluetoothDevice.BOND_BONDING || bondState == BluetoothDevice.BOND_BONDED) && !connection.pairing) {
                                    // The GATT connection is asked to connect while bonding as
                                    // well as once bonded.
                                    BluetoothGatt gatt = connection.gatt;
                                    if (gatt != null) {
                                        gatt.connect();
                                    }
                                }
                            } catch (SecurityException e) {
                                connection.fail("MIRROR_PERMISSION");
                            }
                        }
                    }
                }
                return;
            default:
                EditText input = (EditText) value;
                TextView output = (TextView) extra;
                PolicyCompareActivity activity = (PolicyCompareActivity) target;
                try {
                    // Text that is not a number throws here and shows the stepRange text instead.
                    int step = Integer.parseInt(input.getText().toString());
                    String label2 = PolicyCompareActivity.text(activity, SigningRequest.stepKey(step));
                    if (step >= 8) {
                        // Steps from 8 up get a participant number of (step - 8) / 4 + 1: steps 8
                        // to 11 give 1 and step 12 gives 2.
                        label2 = label2 + " · " + PolicyCompareActivity.text(activity, "participant") + " " + ((step - 8) / 4 + 1);
                    }
                    output.setText(label2);
                    return;
                } catch (Exception e3) {
                    output.setText(PolicyCompareActivity.text(activity, "stepRange"));
                    return;
                }
        }
    }
}
