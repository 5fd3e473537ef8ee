/*
 * Carries one server reply from SyncWorker.readResponse to its run loop: every byte read, whether
 * a tagged line or end of stream ended the read, and whether that line said OK. The constructor
 * ignores its session argument.
 */
package email40.app.html;

final class ResponseData
{
    private byte[] data;
    private boolean done;
    private boolean ok;

    ResponseData(final MailPoller session) {
    }
    
    public final byte[] getData() {
        return this.data;
    }
    
    public final void setData(final byte[] data) {
        this.data = data;
    }
    
    public final boolean isDone() {
        return this.done;
    }
    
    public final void setDone(final boolean done) {
        this.done = done;
    }
    
    public final boolean isOk() {
        return this.ok;
    }
    
    public final void setOk(final boolean ok) {
        this.ok = ok;
    }
}
