/*
 * One block spec of a CardLevel step group: how many blocks there are and the size of each. The
 * third constructor value is always 1 in the table and is not kept.
 */
package app.blocks;

public final class BlockSpec {
    public final int count;
    public final int size;

    public BlockSpec(int count, int size, int unused) {
        this.count = count;
        this.size = size;
    }
}
