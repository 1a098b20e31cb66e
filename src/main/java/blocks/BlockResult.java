/*
 * Result of decoding one block of a data field: the decoded information when the block ended the
 * field (finished), or nothing when decoding goes on in another encodation (kind 6).
 */
package blocks;

public final class BlockResult {
    public final Object decoded;
    public final boolean finished;
    public final int kind;

    public BlockResult(int kind) {
        this.kind = kind;
        this.decoded = null;
        this.finished = false;
    }

    public BlockResult(Object decoded, boolean finished) {
        this.kind = 0;
        this.decoded = decoded;
        this.finished = finished;
    }
}
