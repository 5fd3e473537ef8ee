package email40.app.html;

import email40.app.message.c;
import email40.app.message.Envelope;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;
import email40.app.request.RequestCodeResolver;

/**
 * Dispatches a request for a given account index and posts an event when it is
 * resolved.
 */
public final class TaskRunner implements RequestCodeResolver {
  
  private final short accountIndex;
  
  
  /**
   * Creates this object.
   * 
   * @param idx the account index to use.
   */
  public TaskRunner(short idx) {
    this.accountIndex = idx;
  }
  
  /**
   * Dispatches a request carrying the account index.
   */
  public final void run() {
    HttpRequest req = new HttpRequest(null, this, 
        (short) 1);
    req.replyCode = (short) 1;
    req.priority = (short) 1;
    req.sessionState = -1;
    req.parentId = accountIndex;
    req.verbose = true;
    req.dispatch();
  }

  /**
   * Resolves a request by posting event 784.
   * 
   * @see email40.app.request.RequestCodeResolver#resolveCode(email40.app.request.ClientRequest)
   */
  public final short resolveCode(ClientRequest msreq) {
      c.getInstance().postEvent(
              Envelope.ofValueWithMode(-1, -1,
                      784, null));
    return 0;
  }
}
