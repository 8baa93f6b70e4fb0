/*
 * Callback interface the session uses to report screen state, ask for confirmation of an empty
 * card through a future, request QR scans, hand over firmware buffers, report download progress
 * and announce operations.
 */
package app.nfc;

import java.util.concurrent.CompletableFuture;

public interface MirrorListener {
	void state(String result, String screen, String errorCode);

	void confirmEmptyCard(CompletableFuture<Boolean> completableFuture);

	void scanQr(String nfcResult);

	void firmwareReady(FirmwareBuffer value);

	void firmwareProgress(String phase, int downloaded, int total);

	void operation(String requestId, String summary);
}
