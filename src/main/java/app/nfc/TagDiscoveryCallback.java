/*
 * NFC reader callback whose type picks the handler: type 0 passes the first tag of the current
 * transfer to the transceiver's executor, and any other type starts a connection for card
 * preparation. The work moves off the reader callback onto an executor. If the executor refuses
 * it, type 0 drops the tag, while the preparation path releases the card and closes its resources.
 */
package app.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import io.lanlenix.mirror.CardPreparationActivity;

import java.util.concurrent.RejectedExecutionException;

public final class TagDiscoveryCallback implements NfcAdapter.ReaderCallback {
	public final int type;
	public final Object target;
	public final Object argument;

	public TagDiscoveryCallback(Object target, Object argument, int type) {
		this.type = type;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public void onTagDiscovered(Tag tag) {
		switch (type) {
			case 0:
				var transceiver = (NfcTransceiver) target;
				var request = (NfcSession) argument;
				var lock = transceiver.activeTransfers;
				var token = request.token;
				// Accept only the first tag for the current transfer
				synchronized (lock) {
					// A tag for a superseded token, or any tag after the first one was accepted,
					// is ignored.
					if (lock.value != token || token.valid) return;
					token.valid = true;
				}
				try {
					transceiver.executor.execute(new NfcTask(transceiver, request, tag, 0));
				} catch (RejectedExecutionException ignored) {
				}
				break;
			default:
				var preparation = (CardPreparationActivity) target;
				var card = (NfcTagHolder) argument;
				// compareAndSet lets only one discovery start connecting for each card.
				if (preparation.isActiveSession(card) && card.connecting.compareAndSet(false, true))
					try {
						preparation.backgroundExecutor.execute(new NfcTask(preparation, card, tag, 4));
					} catch (RejectedExecutionException ignored) {
						// The card is marked released before its consent and tag technology are
						// closed; close failures are ignored.
						card.released = true;
						var resources = card.consent;
						if (resources != null) resources.close();
						TagTechnology technology = card.tag;
						if (technology != null) try {
							technology.close();
						} catch (Exception closeFailure) {
						}
					}
				break;
		}
	}
}
