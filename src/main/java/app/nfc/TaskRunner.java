/*
 * Runnable whose type selects one of many small deferred jobs, with target and argument cast to
 * whatever that case needs. The jobs are NFC timeouts, firmware upload, terms acceptance, QR
 * screen and zoom changes, back-callback removal, BLE server shutdown, write-completion checks,
 * session closure, empty-card confirmation, token delivery and MTU requests. Each job reads the
 * poster's state when it runs, so most first re-check that the session, request, buffer or screen
 * is still current.
 */
package app.nfc;

import android.bluetooth.BluetoothGatt;
import android.widget.CheckBox;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import io.lanlenix.mirror.DeviceFirmwareActivity;
import io.lanlenix.mirror.MainActivity;
import io.lanlenix.mirror.PolicyCompareActivity;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class TaskRunner implements Runnable {
	public final int type;
	public final Object target;
	public final Object argument;

	public TaskRunner(Object target, Object argument, int type) {
		this.type = type;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public void run() {
		switch (type) {
			case 0:
				((NfcTransceiver) target).finish((NfcSession) argument, null, "NFC_TIMEOUT", false);
				break;
			case 1:
				// Upload the firmware and report the outcome as a stable error code
				var fileController = (FirmwareLoader) target;
				// The executor passed in argument is shut down in finally, whether or not the
				// upload succeeds.
				ExecutorService recoveryExecutor = (ScheduledExecutorService) argument;
				var check = new CancellationCheck(fileController, 4);
				var success = true;
				String errorCode;
				try {
					// This check runs before the channel opens, so a cancel that arrived earlier
					// skips the upload.
					check.check();
					var update = new RemovableFolderChannel(fileController.context, fileController.uri, fileController.cancelSignal, check);
					new FirmwareUploader(update, check, new TagTransceiver(fileController, 2)).upload(fileController.data);
					errorCode = null;
				} catch (Exception ex) {
					success = false;
					// Timeout and cancel flags take priority over the exception, then
					// SecurityException maps to BIT_PERMISSION. A message is kept only if it
					// matches the BIT_ or LOCAL_FIRMWARE_ pattern; anything else, e.g. a null
					// message, becomes BIT_IO.
					errorCode = ex.getMessage();
					if (fileController.timedOut) errorCode = "BIT_TIMEOUT";
					else if (fileController.cancelled.get()) errorCode = "CANCELLED";
					else if (ex instanceof SecurityException) errorCode = "BIT_PERMISSION";
					else if (errorCode == null || !errorCode.matches("(?:BIT|LOCAL_FIRMWARE)_[A-Z_]{1,35}")) errorCode = "BIT_IO";
				} finally {
					recoveryExecutor.shutdownNow();
					// The firmware buffer is zeroed, the reported flag reset and the worker
					// cleared in every outcome, so a new job can start.
					Arrays.fill(fileController.data, (byte) 0);
					FirmwareLoader.RUNNING.set(false);
					fileController.worker = null;
				}
				// Progress is reported only after cleanup, with zero counts and a null code on
				// success.
				fileController.callback.updateProgress(success ? "success" : "error", 0, 0, errorCode);
				break;
			case 2:
				var firmwareActivity = (DeviceFirmwareActivity) target;
				var firmware = (FirmwareBuffer) argument;
				// The reset happens only if the same buffer is still loaded, no job is running and
				// the screen is guide or error; any newer state is left alone.
				if (firmwareActivity.firmwareFile == firmware && !firmwareActivity.hasActiveJob() && (firmwareActivity.screen.equals("guide") || firmwareActivity.screen.equals("error"))) {
					firmwareActivity.resetToSource();
					firmwareActivity.statusKey = "deviceExpired";
					firmwareActivity.render();
				}
				break;
			case 3:
				var termsActivity = (MainActivity) target;
				var checkBox = (CheckBox) argument;
				// An unticked box does nothing. A ticked box stores the acceptance in settings and
				// turns off onboarding before rendering.
				if (checkBox.isChecked()) {
					termsActivity.settings.edit().putBoolean("accepted-terms-v1", true).apply();
					termsActivity.onboarding = false;
					termsActivity.render();
				}
				break;
			case 4:
				var mainScanner = ((MainActivity) target).qrScanner;
				if (mainScanner != null) {
					var zoomState = (boolean[]) argument;
					zoomState[0] = !zoomState[0];
					var zoom = zoomState[0] ? 2f : 1f;
					mainScanner.handler.post(new ZoomTask(mainScanner, zoom, 1));
				}
				break;
			case 5:
				var qrActivity = (MainActivity) target;
				// The scan purpose is saved as requestPurpose before switching to the QR
				// reader with a cleared error.
				qrActivity.requestPurpose = (String) argument;
				qrActivity.screen = "qr-read";
				qrActivity.screenBodyId = "qrAim";
				qrActivity.errorCode = null;
				qrActivity.render();
				break;
			case 6:
				var dispatcher = (OnBackInvokedDispatcher) target;
				dispatcher.unregisterOnBackInvokedCallback((OnBackInvokedCallback) argument);
				break;
			case 7:
				var server = (BleMirrorServer) target;
				var latch = (CountDownLatch) argument;
				// Runs on the BLE thread. It marks the server failed, resets it, ends its looper
				// after queued messages and then releases the latch that closeSession waits on for
				// up to two seconds.
				server.failed = true;
				server.reset();
				server.bleThread.quitSafely();
				latch.countDown();
				break;
			case 8:
				var tagWriter = (NfcTagWriter) target;
				var txn = (String) argument;
				// Completion fires only when the attempt id, txn and the transceiver's last status
				// all agree and the pending count equals the session count, so stale or partial
				// writes never complete.
				if (tagWriter.session != null && tagWriter.session.name.equals(txn)) {
					var transceiver = tagWriter.transceiver;
					if (transceiver != null && txn != null && txn.equals(transceiver.lastStatus) && transceiver.pendingCount == transceiver.sessionCount) transceiver.readerMode.resumeReader();
				}
				break;
			case 9:
				var session = (MirrorSession) target;
				session.closeSession();
				// The session is closed and the home screen shown before the runnable in argument
				// is passed to the UI thread.
				session.host.state("home", "homeBody", null);
				session.activity.runOnUiThread((Runnable) argument);
				break;
			case 10:
				var emptyCardRequest = (SigningRequest) target;
				var confirmation = (CompletableFuture<Boolean>) argument;
				// A request that is no longer current answers false at once, so the waiter is not
				// left pending.
				if (emptyCardRequest.isCurrent()) ((MirrorSession) emptyCardRequest.connection).host.confirmEmptyCard(confirmation);
				else confirmation.complete(false);
				break;
			case 11:
				var token = (byte[]) argument;
				var request = (SigningRequest) target;
				try {
					if (request.isCurrent()) ((MirrorSession) request.connection).sendNfcResult(true, null, token, null);
				} finally {
					// The token is zeroed in finally, whether it was sent, the request was stale
					// or sending threw.
					Arrays.fill(token, (byte) 0);
				}
				break;
			case 12:
				var controller = ((FirmwareGattCallback) target).owner;
				// The MTU request goes out only while the GATT in argument is still the
				// controller's current one.
				if (FirmwareController.isCurrentGatt(controller, (BluetoothGatt) argument)) FirmwareController.requestMtu(controller);
				break;
			default:
				var policyScanner = ((PolicyCompareActivity) target).scanner;
				if (policyScanner != null) {
					var policyZoomState = (boolean[]) argument;
					policyZoomState[0] = !policyZoomState[0];
					var policyZoom = policyZoomState[0] ? 2f : 1f;
					policyScanner.handler.post(new ZoomTask(policyScanner, policyZoom, 0));
				}
		}
	}
}
