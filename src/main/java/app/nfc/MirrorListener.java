/*
 * Callback interface the session uses to report screen state, ask for confirmation of an empty
 * card through a future, request QR scans, hand over firmware buffers, report download progress
 * and announce operations.
 */
package app.nfc;

import java.util.concurrent.CompletableFuture;

public interface MirrorListener {
	void state(String screen, String bodyId, String errorCode);

	void confirmEmptyCard(CompletableFuture<Boolean> future);

	void scanQr(String purpose);

	void firmwareReady(FirmwareBuffer firmware);

	void firmwareProgress(String phase, int downloaded, int total);

	void operation(String purpose, String card);
}
