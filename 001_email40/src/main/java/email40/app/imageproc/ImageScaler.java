/*
 * Scales image files through the image-processing local-message service, one request at a time.
 * addAccount queues a request, or answers at once from the result cache. A single worker thread in
 * run takes the newest queued request, records it in pendingById under its transaction id, and
 * sends a Scale event. onMessage matches replies by transaction id and passes final states to
 * completeRequest, which caches successes, notifies the listener with 1 or 0, clears busy and
 * wakes the worker. The static lock guards the queue, busy and both caches; startWorker
 * disconnects any earlier instance, so only the newest instance stays registered.
 */
package email40.app.imageproc;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account4.Account;
import email40.app.account4.Callback;
import email40.app.account4.Handler;
import email40.app.event.MessageClient;
import email40.app.file.Jsr75File;
import email40.app.io.FileInfo;
import email40.app.registry.ServiceRegistry;
import email40.app.sim.SimInfo;
import email40.app.util.StringUtils;

import java.util.Vector;

public final class ImageScaler extends MessageClient implements Handler, Runnable {
    /**
     * Null when no worker thread runs; run's finally clears it so startWorker can start another
     * thread.
     */
    private volatile Thread worker;
    /**
     * In-flight requests keyed by Integer transaction id; created with capacity 10.
     */
    private LruTableCache pendingById;
    /**
     * Finished requests keyed by the request object; a hit lets addAccount answer without scaling.
     * Created with capacity 20.
     */
    private LruTableCache cache;
    private Vector queue;
    private Callback listener;
    private String scaledDir;
    private boolean dirReady;
    /**
     * True from sending a Scale event until completeRequest; run waits while it is set, so at most
     * one request is in flight.
     */
    private boolean busy;
    private volatile boolean stopped;
    private static ImageScaler instance;
    private static final Object lock = new Object();
    /**
     * Comma-separated file extensions that are never sent for scaling.
     */
    private String outputFormat;
    private static Class processorClass;
    private static Class sapiClass;

    public ImageScaler() {
        this.queue = new Vector();
        this.pendingById = new LruTableCache(10);
        this.cache = new LruTableCache(20);
        this.worker = null;
        this.scaledDir = null;
        this.dirReady = false;
        this.outputFormat = "bmp";
    }

    /**
     * Request fields carry scale parameters: incomingPort is the mode (1 scales by resolution, 2
     * by size), host is the file path, authType and serverType are the maximum width and height,
     * encryption is the maximum kilobytes, timeout is the aspect code, and username receives the
     * result path.
     */
    public final void addAccount(Account request) {
        if (request == null) {
            throw new IllegalArgumentException();
        } else {
            // Old scaled files are swept once per object, before its first request.
            if (!this.dirReady) {
                this.purgeOldFiles();
                this.dirReady = true;
            }

            this.startWorker();
            if (!this.stopped) {
                synchronized(lock) {
                    request.outgoingPort = nextTransactionId();
                    if (!this.cache.containsKey(request)) {
                        // Inserted at index 0, so the newest request is served first.
                        this.queue.insertElementAt(request, 0);
                        if (!this.busy) {
                            lock.notify();
                        }
                    } else {
                        Account cached;
                        // A cached entry with a path copies it and reports 1; a cached entry
                        // without one reports 0. No message is sent in either case.
                        if ((cached = (Account)this.cache.get(request)).username != null) {
                            request.username = cached.username;
                            this.listener.onValueChanged(1, request);
                        } else {
                            this.listener.onValueChanged(0, request);
                        }
                    }

                }
            }
        }
    }

    private void sendScaleRequest(String filePath, boolean byResolution, int maxWidth, int maxHeight, int maxKb, String aspect, int transactionId) {
        try {
            String[] extensions;
            // For example, "photo.BMP" contains ".bmp" once lowercased, so it completes with
            // status 5 and nothing is sent.
            if (!StringUtils.isEmpty(this.outputFormat) && (extensions = StringUtils.split(this.outputFormat, ",")) != null && extensions.length > 0) {
                for(int index = 0; index < extensions.length; ++index) {
                    if (filePath.toLowerCase().indexOf("." + extensions[index].toLowerCase()) >= 0) {
                        this.completeRequest((String)null, 5, transactionId);
                        return;
                    }
                }
            }

            // busy is set under the lock before connecting, so the worker takes no other request
            // meanwhile.
            synchronized(lock) {
                this.busy = true;
                this.connect();
            }

            String path = filePath;
            if (path != null) {
                if (path.startsWith("file:///")) {
                    path = path.substring("file:///".length(), path.length());
                } else if (path.startsWith("/")) {
                    path = path.substring("/".length());
                }
            }

            DataEncoder encoder;
            (encoder = new DataEncoder("Conv-BEB")).putStart(14, "event");
            encoder.put(13, "name", "Scale");
            encoder.put(2, "trans_id", transactionId);
            encoder.put(11, "filename", path);
            encoder.putStart(15, "limits");
            // Resolution mode sends max_vres and max_hres, size mode sends max_kb, and quality is
            // always 70.
            if (byResolution) {
                encoder.put(5, "max_vres", maxHeight);
                encoder.put(5, "max_hres", maxWidth);
            } else {
                encoder.put(5, "max_kb", maxKb);
            }

            encoder.putEnd(15, "limits");
            encoder.put(10, "aspect", aspect);
            encoder.put(2, "quality", 70L);
            encoder.putEnd(14, "event");
            byte[] data = encoder.getData();
            if (this.connection != null) {
                this.connection.send(data, 0, data.length);
            }

        } catch (Exception e) {
            // Any failure completes the request with status 3, which also clears busy.
            this.completeRequest((String)null, 3, transactionId);
        }
    }

    protected final void onMessage(LocalMessageProtocolMessage message) {
        String resultPath = null;
        // Status codes: 0 Complete, 1 Processing or Queued, 3 failure, 4 unknown event, and Common
        // events take parseMessage's result.
        int status = 3;
        int transactionId = -1;

        try {
            DataDecoder decoder;
            (decoder = new DataDecoder("Conv-BEB", message.getData(), 0, message.getLength())).getStart(14);
            String name = decoder.getString(13);
            if (name.equals("Scale")) {
                transactionId = (int)decoder.getInteger(2);
                String state = decoder.getString(10);
                if (state.equals("Complete")) {
                    resultPath = decoder.getString(11);
                    status = 0;
                } else if (!state.equals("Processing") && !state.equals("Queued")) {
                    status = 3;
                } else {
                    status = 1;
                }
            } else if (name.equals("Common")) {
                status = super.parseMessage(message);
            } else {
                status = 4;
            }
        } catch (Exception e) {
            // The request is completed with whatever transaction id was read, or -1 if none;
            // completeRequest clears busy even for an unknown id, so the queue keeps moving.
            synchronized(lock) {
                this.completeRequest(resultPath, 3, transactionId);
            }

            super.disconnect();
            return;
        } catch (Throwable t) {
            // Completes and disconnects exactly as the normal path does, then rethrows.
            if (status != 2 && (status == 0 || status == 3 || status == 4)) {
                synchronized(lock) {
                    this.completeRequest(resultPath, status, transactionId);
                }

                super.disconnect();
            }

            throw t;
        }

        // Final states release the request; "Processing"/"Queued" keep waiting.
        if (status != 2 && (status == 0 || status == 3 || status == 4)) {
            synchronized(lock) {
                this.completeRequest(resultPath, status, transactionId);
            }

            super.disconnect();
        }

    }

    protected final String getConnectionUrl() {
        return "localmsg://nokia.image-processing";
    }

    public final void attachListener(Callback listener) {
        this.listener = listener;
    }

    public final void run() {
        try {
            while(!this.stopped) {
                synchronized(lock) {
                    // wait releases the lock; addAccount, completeRequest, start2 and disconnect
                    // call notify.
                    while(!this.stopped && (this.busy || this.queue.isEmpty())) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    if (!this.busy && !this.queue.isEmpty()) {
                        Account request = (Account)this.queue.elementAt(0);
                        this.queue.removeElementAt(0);
                        int transactionId = request.outgoingPort;
                        int mode = request.incomingPort;
                        String filePath = request.host;
                        int maxWidth = request.authType;
                        int maxHeight = request.serverType;
                        int maxKb = request.encryption;
                        String aspect;
                        // Aspect codes 1 to 5 choose the mode string; any other value falls back
                        // to Unlocked.
                        switch(request.timeout) {
                        case 1:
                            aspect = "Unlocked";
                            break;
                        case 2:
                            aspect = "LockToX";
                            break;
                        case 3:
                            aspect = "LockToY";
                            break;
                        case 4:
                            aspect = "FullImage";
                            break;
                        case 5:
                            aspect = "LockToPartialView";
                            break;
                        default:
                            aspect = "Unlocked";
                        }

                        // Registered before sending so a reply or a send failure can find the
                        // request; a mode other than 1 or 2 sends nothing and leaves busy false.
                        this.pendingById.put(new Integer(transactionId), request);
                        if (mode == 1) {
                            this.sendScaleRequest(filePath, true, maxWidth, maxHeight, 0, aspect, transactionId);
                        } else if (mode == 2) {
                            this.sendScaleRequest(filePath, false, 0, 0, maxKb, aspect, transactionId);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // On OutOfMemoryError it looks up the AttachmentCache service; any other Throwable
            // ends the thread without further action.
            if (t instanceof OutOfMemoryError) {
                ServiceRegistry.getService(processorClass == null ? (processorClass = loadClass("email40.app.account3.AttachmentCache")) : processorClass);
            }
        } finally {
            this.worker = null;
        }

    }

    /**
     * Empties the queue and wakes the worker; the worker keeps running and any in-flight request
     * is unaffected.
     */
    public final void start2() {
        synchronized(lock) {
            this.queue.removeAllElements();
            lock.notify();
        }
    }

    public final void disconnect() {
        // Runs once; stopped never resets, and the notify lets run leave its wait and exit the
        // loop.
        if (!this.stopped) {
            synchronized(lock) {
                this.stopped = true;
                this.queue.removeAllElements();
                instance = null;
                this.purgeOldFiles();
                lock.notify();
                super.disconnect();
            }
        }
    }

    private void completeRequest(String resultPath, int status, int transactionId) {
        synchronized(lock) {
            Account request;
            // An unknown id notifies no one, but busy is still cleared below.
            if ((request = (Account)this.pendingById.remove(new Integer(transactionId))) != null) {
                if (status == 0) {
                    String path = resultPath;
                    if (path != null) {
                        path = path.replace('\\', '/');
                        if (!path.startsWith("file:///")) {
                            path = "file:///" + path;
                        }
                    }

                    request.username = path;
                    String sourcePath = request.host;
                    Object service = ServiceRegistry.getService(sapiClass == null ? (sapiClass = loadClass("email40.app.io.FileInfo")) : sapiClass);
                    // The result is cached only if the FileInfo service finds the source file
                    // readable and a path exists; otherwise the entry is dropped so a later
                    // addAccount scales again.
                    if ((service instanceof FileInfo ? ((FileInfo)service).resolveChild(sourcePath).canRead() : false) && request.username != null) {
                        this.cache.put(request, request);
                    } else {
                        this.cache.remove(request);
                    }

                    // status is 0 in this branch, so the listener receives 1.
                    boolean completed = status == 0;
                    if (this.listener != null) {
                        this.listener.onValueChanged(completed ? 1 : 0, request);
                    }
                } else {
                    // Statuses 3, 4 and 5 drop any cached entry and report 0.
                    this.cache.remove(request);
                    if (this.listener != null) {
                        this.listener.onValueChanged(0, request);
                    }
                }
            }

            this.busy = false;
            lock.notify();
        }
    }

    /**
     * Synchronized on this rather than on lock.
     */
    private synchronized void startWorker() {
        if (this.worker == null) {
            if (instance != null) {
                instance.disconnect();
            }

            instance = this;
            this.worker = new Thread(this, "NokiaS40SapiImageProcessor");
            this.worker.start();
        }
    }

    private void purgeOldFiles() {
        long now = System.currentTimeMillis();

        try {
            String dirPath = this.getScaledDir();
            FileInfo dir = new Jsr75File(dirPath);
            long modified = dir.getLastModified();
            // 86400000 ms is 24 hours, so a file created 30 hours ago is selected.
            long maxAge = 86400000L;
            boolean purgeAll = false;
            // A directory last-modified time between 1 and 49999 ms selects every file.
            if (modified > 0L && modified < 50000L) {
                purgeAll = true;
            }

            FileInfo[] files = dir.listFiles();

            for(int index = 0; files != null && index < files.length; ++index) {
                long created = files[index].getCreationTime();
                if (purgeAll || created > 0L && now - created > maxAge) {
                    // canWrite() is called on each selected file; errors are ignored.
                    files[index].canWrite();
                }
            }
        } catch (Exception e) {
        }

    }

    private String getScaledDir() {
        if (this.scaledDir != null) {
            return this.scaledDir;
        } else {
            email40.app.util.Account account = MailStore.getInstance().getListener();
            String baseDir = account.getBaseDir();
            // For example, a SimInfo base of "E:/mail" gives "E:/mail/scaled/"; other account
            // types use the base as given.
            if (account instanceof SimInfo && baseDir != null && !baseDir.endsWith("/")) {
                baseDir = baseDir + "/";
            }

            this.scaledDir = baseDir + "scaled/";
            return this.scaledDir;
        }
    }

    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError; callers keep the result in
     * static fields.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
