/*
 * Sends the current client request either over an HTTP connection or over a socket kept per
 * session, and passes each response body to sendBytes. The HTTP path opens a new connection on
 * each call. It takes the method and headers from the Store looked up by the request's parentId,
 * writes the attachment and the request, records the response code and headers on the request,
 * then closes everything. The socket path keeps up to nine sessions in three parallel arrays
 * indexed by session id. It reuses a session's socket and streams while its descriptor reports
 * status 2, and moves the session to TLS when sendBytes returns 3. closeSession empties those
 * arrays under a shared lock after the superclass has closed the session.
 */
package email40.app.comm;

import email40.app.account3.MailStore;
import email40.app.comm2.CommunicationManager;
import email40.app.icons.IconCache;
import email40.app.io.BufferedInput;
import email40.app.log2.Log;
import email40.app.mail.MailUtil;
import email40.app.mail.RequestContext;
import email40.app.mail.Store;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;
import email40.app.tls.ProtocolConstants;
import email40.app.tls.TlsStreamPair;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.pki.CertificateException;

public class MidpCommunicationManager extends CommunicationManager {

   /**
    * socket connection objects.
    */
   private SocketConnection socketConnections[] = new SocketConnection[0x9];

   /**
    * Input streams per session id, parallel to socketConnections. In sendOverSocket the plain or
    * TLS stream is wrapped in BufferedInput, and after startTls an entry holds the TLS input
    * stream.
    */
   private InputStream inputStreams[] = new InputStream[0x9];

   /**
    * Output streams per session id, parallel to inputStreams. startTls replaces an entry with the
    * TLS output stream, so later writes on that session go over TLS.
    */
   private OutputStream outputStreams[] = new OutputStream[0x9];

   /**
    * Held by closeSession while it closes and nulls the three per-session arrays; the send methods
    * read and write the arrays without taking it.
    */
   private Object lock = new Object();

   /**
    * Resolved on the first OutOfMemoryError in sendServerMsgHTTP, then reused as the key passed to
    * ServiceRegistry.getService.
    */
   private static Class errorReporterClass;

   /**
    * Protected, so instances come only from subclasses or code in this package.
    */
   protected MidpCommunicationManager() {
      super();
   }

   /**
    * Sends the current request over HTTP and reads the server response.
    * 
    * @param url
    *           server address
    * @return 0 on success, otherwise an error code
    */
   protected final int sendServerMsgHTTP(String url) {
      // Codes used here: 1 for no protocol handler or a general failure, 3 when a verbose request
      // failed before being fully sent, 7 for out of memory, and 10 for a refused certificate.
      int errorCode = 0;

      HttpConnection httpcon = null;
      InputStream in = null;
      OutputStream out = null;

      HttpRequest httpRequest = (HttpRequest) getCurrentRequest();

      byte response[] = null;
      // Set once the request body has been written and closed; the catch-all handler uses it to
      // choose between code 3 and code 1.
      boolean sent = false;
      long contentLength;

      // Having no current request counts as success.
      if (httpRequest == null)
         return 0;

      Store transport = MailUtil.lookup(httpRequest.parentId);

      // A request whose payload is a pending key is completed without network traffic. The same
      // check is repeated after sending and after reading the headers, each time completing the
      // request instead of delivering a response.
      if (isPendingKey(httpRequest.payload)) {
         completeIfCurrent(httpRequest);
         return 0;
      }

      if (transport == null) {
         if (Log.getInstance().hasHandler()) {
            Log
                  .getInstance()
                  .debug(
                        "MIDPCommunicationManager.sendServerMsgHTTP: no protocol handler \n");
         }
         return 1;
      }

      // sizeOf selects the HTTP method: 1 gives GET, 4 gives HEAD, and 0 or any other value gives
      // POST.
      final int getOrPost = transport.sizeOf(httpRequest);
      Hashtable headers = transport.getHeaders(httpRequest);

      // Entries are added to this table below, so a missing table is replaced by an empty one.
      if (headers == null) {
         headers = new Hashtable();
      }

      try {
         if (Log.getInstance().hasHandler()) {
            Log.getInstance().debug(
                  "MIDPCommunicationManager.sendServerMsgHTTP: URL= " + url
                        + "\n");
         }

         // The third argument true asks the connection to raise timeout exceptions.
         httpcon = (HttpConnection) Connector.open(url,
               Connector.READ_WRITE, true);

         String getOrPostText = null;

         switch (getOrPost) {
            case 1:
               getOrPostText = HttpConnection.GET;
               break;
            case 0:
               getOrPostText = HttpConnection.POST;
               break;
            case 4:
               getOrPostText = HttpConnection.HEAD;
               break;
            default:
               getOrPostText = HttpConnection.POST;
               break;
         }

         if (Log.getInstance().hasHandler()) {
            Log.getInstance().log(null, "HTTP Method: " + getOrPostText);
         }

         httpcon.setRequestMethod(getOrPostText);

         // Comparing with == holds because every branch of the switch assigns one of the
         // HttpConnection constants. Chunked transfer is requested for POST unless nextId() is 8.
         if ((getOrPostText == HttpConnection.POST)
               && (transport.nextId() != 8)) {
            headers.put("Transfer-Encoding", "chunked");
            headers.put("Chunk-Transfer-Mode", "true");
         }

         // Gzip is offered only when MailStore is initialized, the caller set no Accept-Encoding,
         // and nextId() is neither 8 nor 0.
         if (MailStore.initialized) {
            if ((!headers.containsKey("Accept-Encoding"))
                  && (transport.nextId() != 8)
                  && (transport.nextId() != 0)) {
               headers.put("Accept-Encoding", "gzip");
            }
         }

         if (headers.size() > 0) {
            if (Log.getInstance().hasHandler()) {
               Log.getInstance().log(null, "HTTP Request Headers:");
            }

            for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
               String key = (String) keys.nextElement();
               String val = (String) headers.get(key);

               if (Log.getInstance().hasHandler()) {
                  // Headers for which transport.exists is true are logged with a masked value; the
                  // real value is still sent on the next line.
                  if (!transport.exists(key)) {
                     Log.getInstance().log(null, key + ": " + val);
                  } else {
                     Log.getInstance().log(null, key + ": ********");
                  }
               }

               httpcon.setRequestProperty(key, val);
            }

            if (Log.getInstance().hasHandler()) {
               Log.getInstance().log(null, "End of HTTP Request Headers");
            }
         }

         out = httpcon.openDataOutputStream();

         // The body is written in this order: attachment data first, then the session is touched,
         // then writeRequest adds the request itself.
         transport.writeAttachment(out, httpRequest);

         touchSession(httpRequest.parentId);

         writeRequest(out);

         // Closing the output stream ends the request body before the response is read. out is
         // nulled so the finally block does not close it again.
         if (out != null) {
            try {
               out.close();
            } catch (IOException ioe0) {
            }
            out = null;
         }

         sent = true;
         in = httpcon.openDataInputStream();

         if (isPendingKey(httpRequest.payload)) {
            completeIfCurrent(httpRequest);
            errorCode = 0;
         } else {
            int respCode = httpcon.getResponseCode();

            // The response code is kept in retryCount
            httpRequest.retryCount = respCode;

            if (Log.getInstance().hasHandler()) {
               Log
                     .getInstance()
                     .log(null, "HTTP Response Code: " + respCode);
            }
            // Clear the caches when the body is over 50000 bytes
            if (((ContentConnection) httpcon).getLength() > 50000) {
               IconCache.clearAllCaches();
            }
            int i;
            String key;

            // getLength is -1 when the server sends no length. readResponse then receives -1, and
            // the cache clearing above is not triggered.
            contentLength = ((ContentConnection) httpcon).getLength();

            i = 0;

            if (Log.getInstance().hasHandler()) {
               Log.getInstance().log(null, "Server response !!!!!!");
               Log.getInstance().log(null, "HTTP Response Headers:");
            }

            byte[] body;

            // Header index i starts at 0, and the loop stops at the first missing or empty key.
            // Keys are stored lowercased, so names differing only in case share one entry, and a
            // null value is stored as an empty string.
            httpRequest.parameters = new Hashtable();
            do {
               key = httpcon.getHeaderFieldKey(i);
               if (StringUtils.isNotEmpty(key)) {
                  String val = httpcon.getHeaderField(key);
                  if (val == null) {
                     val = "";
                  }
                  httpRequest.parameters.put(key.toLowerCase(), val);

                  if (Log.getInstance().hasHandler()) {
                     Log.getInstance().log(null, key + ": " + val);
                  }
               }

               i++;
            } while (StringUtils.isNotEmpty(key));

            if (Log.getInstance().hasHandler()) {
               Log.getInstance().log(null, "End of HTTP Response Headers");
            }

            response = null;
            body = readResponse(in, contentLength);
            if (Log.getInstance().hasHandler()) {
               Log
                     .getInstance()
                     .log(
                           null,
                           "MIDPCommunicationManager.sendServerMsgHTTP(): response received: ");
               Log.getInstance().log(null, body);
            }
            if (isPendingKey(httpRequest.payload)) {
               completeIfCurrent(httpRequest);
               errorCode = 0;
            } else {
               // The body is handed to sendBytes for processing; its return value is not examined
               // here, unlike in sendOverSocket.
               sendBytes(body);
            }
         }

      } catch (CertificateException ce) {
         // A refused certificate maps to 10 and never to the retry code.
         errorCode = 10;
      } catch (IndexOutOfBoundsException ind) {
         errorCode = 1;
         if (Log.getInstance().hasHandler()) {
            Log
                  .getInstance()
                  .log(
                        null,
                        "MIDPCommunicationManager.sendServerMsgHTTP()",
                        ind);
            Log
                  .getInstance()
                  .log(
                        null,
                        "MIDPCommunicationManager.sendServerMsgHTTP()",
                        ind);
         }
      } catch (OutOfMemoryError ooe) {
         // The class reference is resolved only once; if the class is missing, loadClass raises
         // NoClassDefFoundError.
         if (errorReporterClass == null) {
            errorReporterClass = loadClass("email40.app.account3.AttachmentCache");
         }

         // The result of the lookup is not kept; only the call itself is made here.
         ServiceRegistry.getService(errorReporterClass);

         errorCode = 7;

         if (Log.getInstance().hasHandler()) {
            Log
                  .getInstance()
                  .log(
                        null,
                        "MIDPCommunicationManager.sendServerMsgHTTP()",
                        ooe);
            Log
                  .getInstance()
                  .log(
                        null,
                        "MIDPCommunicationManager.sendServerMsgHTTP()",
                        ooe);
            httpRequest.message = "COMM: OutOfMemory";
         }

      } catch (Throwable ex) {
         String message = null;
         if (Log.getInstance().hasHandler()) {
            message = this.getClass()
                  + " sendOverPlainHttp: any Throwable Caught or IOException"; //$NON-NLS-0$
            Log.getInstance().log(null, message, ex);
            httpRequest.message = "COMM: " + message + ex; //$NON-NLS-0$
         }

         if (isPendingKey(httpRequest.payload)) {
            completeIfCurrent(httpRequest);
         }

         // A verbose request that failed before the body was fully written returns 3, asking for a
         // retry. Any other failure, including one after sending, returns 1.
         if ((httpRequest.verbose) && (!sent)) {
            errorCode = 3;
            if (Log.getInstance().hasHandler()) {
               Log
                     .getInstance()
                     .log(
                           null,
                           "MIDPCommunicationManager.sendServerMsgHTTP : retry requested");
            }
         } else {
            errorCode = 1;
            if (Log.getInstance().hasHandler()) {
               Log
                     .getInstance()
                     .log(
                           null,
                           "MIDPCommunicationManager.sendServerMsgHTTP : no retried requested->Show Communication error");
            }
         }
      } finally {
         // Each resource is closed on every exit path; failures to close are ignored.
         if (in != null) {
            try {
               in.close();
            } catch (IOException ioe2) {
            }
         }

         if (out != null) {
            try {
               out.close();
            } catch (IOException ioe4) {
            }
         }

         // A NullPointerException from close is logged without checking for a log handler first.
         if (httpcon != null) {
            try {
               httpcon.close();
            } catch (IOException ioe2) {
            } catch (NullPointerException e) {
               Log
                     .getInstance()
                     .log(
                           null,
                           "MIDPCommunicationManager.sendServerMsgHTTP : null pointer exception. ");
            }
         }
      }
      if (Log.getInstance().hasHandler()) {
         Log
               .getInstance()
               .log(
                     null,
                     "MIDPCommunicationManager.sendServerMsgHTTP  returns errorCode = "
                           + errorCode);
      }
      return errorCode;
   }

   /**
    * Start or continue TLS
    * 
    * @param sessionId
    *           session id to send over the socket
    * @return 0 on success, 9 on failure
    */
   private int startTls(final int sessionId) {
      // Uses the session's current streams, so the session must already be open through
      // sendOverSocket. The STARTTLS reply is read and discarded before the handshake. Any
      // exception, including a failed handshake, yields 9, and sendOverSocket then closes the
      // session.
      try {
         // Send STARTTLS to server
         outputStreams[sessionId].write("STARTTLS\r\n".getBytes());

         // Read response from server
         readResponse(inputStreams[sessionId], -1);

         // Switch the session streams to TLS
         final TlsStreamPair transportToUse = new TlsStreamPair(
               inputStreams[sessionId], outputStreams[sessionId]);

         transportToUse.start(new ProtocolConstants());

         // Replacing the array entries is what makes later calls that take the reuse branch of
         // sendOverSocket talk TLS.
         inputStreams[sessionId] = transportToUse.getInputStream();
         outputStreams[sessionId] = transportToUse.getOutputStream();
         return 0;
      } catch (Exception e) {
         return 9;
      }
   }

   /**
    * Sends the current request to the server through a socket connection.
    * The socket of an open session is reused; otherwise a new one is opened
    * and stored for the session. When an ssl:// connection fails for another
    * reason than its certificate, a plain socket with the application's TLS
    * layer is tried instead.
    * 
    * @param url
    *           server address
    * @param sessionId
    *           session id to send over the socket
    * @return 0 on success, otherwise an error code
    */
   protected final int sendOverSocket(String url, int sessionId) {
      SocketConnection socketConnection = null;
      InputStream in = null;
      OutputStream out = null;
      int errorCode = 0;

      RequestContext desc = null;

      byte[] body;
      // The Store is looked up by parentId and used below to write the attachment.
      ClientRequest request = getCurrentRequest();

      Store transport = MailUtil.lookup(request.parentId);

      // Only ids 0 to 8 fit the arrays, and any other id leaves desc null. A call without a
      // descriptor closes its streams and socket before returning.
      if (sessionId >= 0 && sessionId < 0x9) {
         desc = sessions[sessionId];
      }

      // A cancelled request returns 0 before any connection work; the check is repeated after
      // connecting.
      if (request.cancelled) {
         return 0;
      }

      // status 1: session not connected
      if (desc == null || desc.status == 1) {

         // Anything left from an earlier connection for this id is closed before a new one is
         // opened.
         closeSession(sessionId);

         try {
            String socketAddress = url;

            boolean trialAsTls = false;

            try {
               socketConnection = (SocketConnection) Connector.open(
                     socketAddress, Connector.READ_WRITE, true);
            } catch (ConnectionNotFoundException e) {
               // A missing connection and a refused certificate are passed on unchanged to the
               // outer handlers, which map them to 9 and 10.
               throw e;
            } catch (CertificateException ce) {
               // A certificate the phone refuses is never passed over
               throw ce;
            } catch (Exception e) {
               if (socketAddress.startsWith("ssl://")) {
                  socketConnection = (SocketConnection) Connector.open(
                        "socket" + socketAddress.substring(3),
                        Connector.READ_WRITE, true);

                  trialAsTls = true;
               } else {
                  throw e;
               }
            }

            // LINGER of 5 lets close wait up to five seconds for unsent data.
            socketConnection.setSocketOption(SocketConnection.LINGER, 5);

            if (trialAsTls) {
               final TlsStreamPair transportToUse = new TlsStreamPair(
                     socketConnection.openInputStream(), socketConnection
                           .openOutputStream());

               transportToUse.start(new ProtocolConstants());

               out = transportToUse.getOutputStream();
               in = new BufferedInput(transportToUse.getInputStream());
            } else {
               out = socketConnection.openOutputStream();
               in = new BufferedInput(socketConnection.openInputStream());
            }

            // Storing the socket and streams and setting status 2 lets the next call for this id
            // take the reuse branch.
            if (sessionId >= 0) {
               socketConnections[sessionId] = socketConnection;
               inputStreams[sessionId] = in;
               outputStreams[sessionId] = out;
               // status 2: session connected
               desc.status = 2;
            }
         } catch (javax.microedition.io.ConnectionNotFoundException cnfe) {
            errorCode = 9;
         } catch (javax.microedition.pki.CertificateException ce) {
            errorCode = 10;
         } catch (Exception ex) {
            errorCode = 1;
         }
      } else {
         // Reuse the connection of the open session
         socketConnection = socketConnections[sessionId];
         in = inputStreams[sessionId];
         out = outputStreams[sessionId];
      }

      // When connecting fails, the descriptor's request is cleared with the reply code, the
      // request gets status 201, and the session is closed. The socket is closed separately
      // because the failure may have come before it was stored in the array.
      if (errorCode != 0) {
         (sessions[sessionId]).setRequest(null, request.replyCode);
         request.status = 201;
         closeSession(sessionId);
         if (socketConnection != null) {
            try {
               socketConnection.close();
            } catch (IOException ioe1) {
            }
         }
         return errorCode;
      }

      if (request.cancelled) {
         return 0;
      }

      // Same pieces as the HTTP path, but the session is touched after writeRequest. Flushing
      // instead of closing keeps the socket open for the response and later requests.
      try {
         transport.writeAttachment(out, request);

         writeRequest(out);

         touchSession(request.parentId);

         if (out != null) {
            out.flush();
         }
      } catch (IOException ioe) {
         // An IOException on a verbose, non-cancelled request closes the session and returns 3 to
         // ask for a retry; the request status and descriptor are left unchanged.
         if ((request.verbose) && (!request.cancelled)) {
            closeSession(sessionId);
            return 3;
         }
         errorCode = 1;
      } catch (Exception e) {
         errorCode = 1;
      }

      if (errorCode != 0) {
         (sessions[sessionId]).setRequest(null, request.replyCode);
         request.status = 201;
         closeSession(sessionId);
         if (socketConnection != null) {
            try {
               socketConnection.close();
            } catch (IOException ioe2) {
            }
         }
         return errorCode;
      }
      if (Log.getInstance().hasHandler())
         Log.getInstance().log(null, "Sent message to server");

      body = null;
      try {
         // A length of -1 is passed because no content length is known on a raw socket.
         body = readResponse(in, -1);
      } catch (Exception e) {
         errorCode = 1;
      }
      if (errorCode != 0) {
         (sessions[sessionId]).setRequest(null, request.replyCode);
         request.status = 201;
         closeSession(sessionId);
         return errorCode;
      }
      try {

         // 3: the server asks to switch to TLS
         if (sendBytes(body) == 3) {
            // startTls returns 0 or 9, and that value becomes this call's result.
            errorCode = startTls(sessionId);
         }

      } catch (IndexOutOfBoundsException ind) {
         errorCode = 1;
      } catch (OutOfMemoryError ooe) {
         // Unlike the HTTP path, out of memory here only maps to 7, without the cache service
         // lookup.
         errorCode = 7;

      } catch (Throwable ex) {
         errorCode = 1;
      }

      // Without a descriptor the connection is not kept, so the streams and socket are closed now.
      // A failure to close turns an otherwise successful call into 1.
      if (desc == null) {
         if (in != null) {
            try {
               in.close();
            } catch (IOException ioe2) {
               errorCode = 1;
            }
         }
         if (out != null) {
            try {
               out.close();
            } catch (IOException ioe3) {
               errorCode = 1;
            }
         }
         if (socketConnection != null) {
            try {
               socketConnection.close();
            } catch (IOException ioe4) {
               errorCode = 1;
            }
         }
      }

      // Both paths return errorCode; a nonzero code also closes the session, which drops a session
      // whose TLS upgrade failed.
      if (errorCode != 0) {
         closeSession(sessionId);
         return errorCode;
      }

      return errorCode;
   }

   /**
    * Close a session with given session id.
    */
   public final void closeSession(int sessionId) {
      // Logged even for ids outside 0 to 8, which are otherwise ignored.
      if (Log.getInstance().hasHandler()) {
         Log.getInstance().log(null, "MIDPCommunicationManager: Closing protocol session " + sessionId);         
      }

      if (sessionId >= 0 && sessionId < 0x9) {
         // The superclass close and the clearing of the arrays happen together under lock, so the
         // entries are not seen half cleared.
         synchronized (lock) {
            // Close the session.
            super.closeSession(sessionId);

            // Close the streams and the socket.
            try {
               // Each close is tried on its own, so one failure does not leave the others open.
               if (inputStreams[sessionId] != null) {
                  inputStreams[sessionId].close();
               }
            } catch (IOException ioe) {
            }
            try {
               if (outputStreams[sessionId] != null) {
                  outputStreams[sessionId].close();
               }
            } catch (IOException ioe) {
            }
            try {
               if (socketConnections[sessionId] != null) {
                  socketConnections[sessionId].close();
               }
            } catch (IOException ioe) {
            }

            // Entries are nulled after closing so no closed stream or socket remains stored for
            // this id.
            inputStreams[sessionId] = null;
            outputStreams[sessionId] = null;
            socketConnections[sessionId] = null;
         }
      }
   }

   /**
    * Turns a ClassNotFoundException into a NoClassDefFoundError with the same message, so callers
    * need no checked-exception handling.
    */
   private static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }  
   }   
}
