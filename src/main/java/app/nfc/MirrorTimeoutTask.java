package app.nfc;

/**
 * Runs a delayed timeout check for a BleMirrorServer. Kind 0 fails the session if no device has
 * connected. Any other kind fails it if an acknowledgement is still awaited. A generation mismatch
 * or a stopped owner makes an outdated task do nothing.
 */
public final class MirrorTimeoutTask implements Runnable {
    public final int kind;
    public final BleMirrorServer owner;
    public final int generation;
    public MirrorTimeoutTask(BleMirrorServer owner, int generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
    }
    @Override
    public final void run() {
        switch(kind) {
            case 0:
                if (owner.running && generation == owner.generation && owner.device == null)
                    owner.fail("MIRROR_VISIBLE_TIMEOUT");
                break;
            default:
                if (owner.running && owner.generation == generation && owner.awaitingAck)
                    owner.fail("MIRROR_INDICATION_TIMEOUT");
                break;
        }
    }
}
