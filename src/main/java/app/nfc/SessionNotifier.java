/*
 * Runnable that forwards an NFC outcome to the mirror session that owns a signing request, and
 * does nothing once that request is no longer current. Type 0 sends a success whose value goes out
 * as the sha256 field, type 1 sends a failure with value as the error code, and any other type
 * pushes an nfc state to the host.
 */
package app.nfc;

public final class SessionNotifier implements Runnable {
	public final int type;
	public final SigningRequest request;
	public final String value;

	public SessionNotifier(SigningRequest request, String value, int type) {
		this.type = type;
		this.request = request;
		this.value = value;
	}

	@Override
	public void run() {
		switch (type) {
			case 0:
				if (request.isCurrent()) ((MirrorSession) request.connection).sendNfcResult(true, null, null, value);
				break;
			case 1:
				if (request.isCurrent()) ((MirrorSession) request.connection).sendNfcResult(false, value, null, null);
				break;
			default:
				if (request.isCurrent()) ((MirrorSession) request.connection).host.state("nfc", value, null);
				break;
		}
	}
}
