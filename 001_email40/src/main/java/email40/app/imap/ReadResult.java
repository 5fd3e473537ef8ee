/*
 * Carries the outcome of one ResponseReader2 read: the bytes read, whether the response ended at
 * its tagged line or at end of stream, and whether that tagged line was OK.
 */
package email40.app.imap;

final class ReadResult {

    private byte[] data;
    private boolean finished;
    private boolean okTagged;

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isOkTagged() {
        return this.okTagged;
    }

    public final void setOkTagged(boolean okTagged) {
        this.okTagged = okTagged;
    }
}
