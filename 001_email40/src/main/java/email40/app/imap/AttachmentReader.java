/*
 * Streams one attachment from an IMAP literal into a file in the mail store and returns the rest
 * of the response. The target FileInfo comes from the request's attributes under key "5", and the
 * size comes from the {n} in the first buffer read. Later blocks are decoded with the part's
 * transfer encoding and written until n bytes are consumed. The first buffer and all bytes after
 * the data are collected and returned. Progress envelopes go out as data arrives and once at the
 * end, and a slow block or a cancellation sets downloadSuccess to false and ends in an
 * IOException.
 */
package email40.app.imap;

import email40.app.account3.FileInfo;
import email40.app.account3.MailStore;
import email40.app.account3.StoreHandle;
import email40.app.encoding.TransferEncoding;
import email40.app.log2.Log;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AttachmentReader extends StreamReader {

    /**
     * Returns only the non-content bytes, because the attachment itself goes to the store. A
     * missing FileInfo or an unusable file name gives an empty array without reading the socket.
     */
    public final byte[] readResponse(InputStream socketInput, ClientRequest clientRequest, short timeOut) throws IOException {
        return downloadAttachment(socketInput, clientRequest, timeOut);
    }

    private static String baseName(String fileName) {
        // Cuts at whichever separator comes last, so "a/b\\c.pdf" gives "c.pdf", and a name ending
        // in a separator gives an empty string.
        int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(cut + 1);
        // A bare "." or ".." also becomes empty, which makes downloadAttachment return before
        // opening any file.
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    private byte[] downloadAttachment(InputStream socketInput, ClientRequest clientRequest, short timeOut) throws IOException {
        FileInfo cacheItem = null;

        EmailClientRequest emailRequest = ((EmailClientRequest) clientRequest);
        OutputStream output = null;

        StoreHandle tmpStore = null;

        // The following for saving the fetched body
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // set once the block holding the end of the attachment data has been
        // read; later data is kept as response data instead of file content
        int fetchedDataStartIndex = 0;

        try {

            // Key "5" is where createEntry stores the FileInfo; without attributes cacheItem stays
            // null and nothing is read.
            if (emailRequest.attributes != null) {
                // get the key for attributes
                cacheItem = (FileInfo) (emailRequest.attributes.get("5"));
            }

            // check if the cache is available
            if (cacheItem == null || !StringUtils.hasText(cacheItem.fileName)) {
                // data could not be added without a cache object or filename
                return baos.toByteArray();
            }

            // only the last path segment of the announced name is used
            String fileName = baseName(cacheItem.fileName);
            if (!StringUtils.hasText(fileName)) {
                return baos.toByteArray();
            }
            // The stripped name is written back, so later users of this FileInfo see the same name
            // that the file is stored under.
            cacheItem.fileName = fileName;

            String location;

            // A location already set on the FileInfo is used. Otherwise the store's temp directory
            // is used and written back, so the FileInfo records where the file went.
            if (StringUtils.hasText(cacheItem.location)) {
                location = cacheItem.location;

            } else {
                location = MailStore.getInstance().getTempDir();
                cacheItem.location = location;
            }

            byte[] filePath = (cacheItem.location + cacheItem.fileName).getBytes();
            // The path is a plain concatenation with no separator added; createEntry makes sure a
            // caller-given location ends in "/".
            final String strLocation = location + cacheItem.fileName;

            // tmpStore and output are closed in the finally block, whatever the outcome.
            tmpStore = MailStore.getInstance().openStream(strLocation);
            output = tmpStore.openOutput();

            if (Log.getInstance().hasHandler()) {
                Log.getInstance().log(null, "Receiving attachment: " + strLocation);
            }

            long currentTime = System.currentTimeMillis();

            long lBytesReadFinal = 0;
            long lBytesWritten = 0;
            int lFinalSize = -1;

            // Each block is decoded on its own with the FileInfo's codec before it is written.
            TransferEncoding encoder2 = new TransferEncoding(cacheItem.codecName);

            ReadResult readResult;
            // The first read must be non-empty and contain '}', or the download fails before any
            // content is written.
            byte[] b = buffer.readResponse(socketInput, emailRequest.replyTo, timeOut).getData();
            if (b == null || b.length == 0) {
                throw new IOException("READ_ATTACHMENT_DATA_INCORRECT");
            }

            // check to see if none RFC returns
            byte[] closingCurlyBrace = StringUtils.toBytes("}", "ISO-8859-1");
            boolean hasCurlyBrace = StringUtils.indexOfByte(b, closingCurlyBrace[0]) >= 0;
            if (!hasCurlyBrace) {
                throw new IOException("READ_ATTACHMENT_DATA_INCORRECT");
            }
            // The attachment size is given as the {n} literal in the first buffer
            String strTemp = StringUtils.toText(b, "ISO-8859-1");

            // The first braces give the size, e.g. "BODY[2] {1234}" gives 1234. Text that is not a
            // number gives -1.
            int curlyBraceStart = strTemp.indexOf("{");
            int curlyBraceEnd = strTemp.indexOf("}");

            // If '{' is missing, the text before the first '}' is parsed. If '}' comes before '{',
            // substring throws and the generic catch rethrows it as an IOException.
            int dataSizeToRead = StringUtils.parseInt(strTemp.substring(curlyBraceStart + 1, curlyBraceEnd), -1);
            if (dataSizeToRead >= 0 && dataSizeToRead != -1) {
                lFinalSize = dataSizeToRead;
            }

            // A negative or unparsable size fails here, before the loop starts.
            if (lFinalSize < 0) {
                throw new IOException("GET_ATTACHMENT_SIZE_FAIL");
            }

            // The first buffer is kept as response data
            baos.write(b, 0, b.length);

            do {
                long startTimeStamp = System.currentTimeMillis();

                readResult = buffer.readResponseWithLimit(socketInput, 20, emailRequest.replyTo, timeOut);
                if (readResult.getData() == null || readResult.getData().length == 0) {
                    throw new IOException("No data read from the input stream!");
                }
                b = readResult.getData();

                int bytesFetched = readResult.getData().length;

                // attachment bytes still expected
                int remaining = lFinalSize - (int) lBytesReadFinal;

                // The last block holds the rest of the data followed by the
                // closing parenthesis of the response
                boolean isLastBlock = false;
                // A block ends the data only if it holds all remaining bytes and its last ')' sits
                // at or after that point. For example, with a size of 1000, 900 already read and a
                // 103-byte block with ')' at index 100, remaining is 100, so bytes 0 to 99 go to
                // the file and bytes 100 to 102 go to the returned data.
                if (remaining <= b.length) {
                    byte[] closingParanthses = StringUtils.toBytes(")", "ISO-8859-1");
                    int lastIndexOfClosingParanthses = StringUtils.lastIndexOf(closingParanthses, b.length - 1, b);
                    isLastBlock = (lastIndexOfClosingParanthses >= 0)
                            && (remaining <= lastIndexOfClosingParanthses);
                }

                if (isLastBlock) {
                    // Once this is set, every later block goes to the returned data untouched.
                    fetchedDataStartIndex = 1;
                    int decodedCount = encoder2.decodeInPlace(b, 0, remaining);
                    output.write(b, 0, decodedCount);
                    lBytesWritten += decodedCount;

                    // Counting only the content bytes makes lBytesReadFinal equal lFinalSize
                    // exactly after this block.
                    bytesFetched = remaining;

                    // the bytes after the attachment data are response data
                    baos.write(b, remaining, b.length - remaining);
                } else if (fetchedDataStartIndex == 0) {
                    int decodedCount = encoder2.decodeInPlace(b, 0, bytesFetched);
                    output.write(b, 0, decodedCount);
                    lBytesWritten += decodedCount;
                } else {
                    baos.write(b);
                }

                lBytesReadFinal += bytesFetched;
                // Progress is posted while the count stays within the size. After the last block
                // the count equals the size and one more event goes out; trailing blocks then push
                // the count past the size and no further events are posted.
                if (lFinalSize >= 0 && lBytesReadFinal <= lFinalSize) {
                    // timestamps carries [bytes read, total size] as the progress of the event 104
                    // payload.
                    clientRequest.timestamps = new long[] { lBytesReadFinal, lFinalSize };
                    Envelope newEnvelope = Envelope.ofValue(104, clientRequest.replyCode,
                            clientRequest);
                    c.getInstance().postEvent(newEnvelope);

                    try {
                        Thread.sleep(20);
                    } catch (Exception ex) {
                    }
                }
                // Measures only this iteration, in seconds, so the loop stops when a single block
                // took 30 s or more rather than the whole download.
                currentTime = (System.currentTimeMillis() - startTimeStamp) / 1000;

            } while (readResult.isFinished() == false && currentTime < 30
                    && emailRequest.cancelled == false);

            // tmpStore is set to null after it is closed here, so the catch blocks do not sync it
            // and the finally block does not close it again.
            if (currentTime >= 30 || emailRequest.cancelled == true) {
                cacheItem.downloadSuccess = false;
                output.close();

                tmpStore.close();
                tmpStore.sync();
                tmpStore = null;

                if (emailRequest.cancelled) {
                    throw new IOException("CANCEL_DOWNLOAD_ATTACHMENT");
                } else {
                    throw new IOException("DOWNLOAD_ATTACHMENT_TIMEOUT");
                }
            }

            output.flush();
            long storedSize = lBytesWritten;

            // The closing event reports the decoded byte count as both values, which can differ
            // from the literal size because decoding can change the length.
            clientRequest.timestamps = new long[] { storedSize, storedSize };

            Envelope newEnvelope = Envelope.ofValue(104, clientRequest.replyCode, clientRequest);
            c.getInstance().postEvent(newEnvelope);
            if (storedSize > -1) {
                // estimatedSize holds the decoded size, cast to int.
                cacheItem.downloadSuccess = true;
                cacheItem.estimatedSize = (int) storedSize;
            }

            return baos.toByteArray();

        } catch (OutOfMemoryError pmpe) {
            // Each catch syncs the store if it is still open before rethrowing. OutOfMemoryError
            // and other exceptions come out as IOException, and the latter keep only their
            // message.
            if (tmpStore != null) {
                tmpStore.sync();
            }
            throw new IOException("Out of Memory Exception");
        } catch (IOException e) {
            if (tmpStore != null) {
                tmpStore.sync();
            }
            throw e;
        } catch (Exception e) {
            if (tmpStore != null) {
                tmpStore.sync();
            }
            IOException ioe = new IOException(e.getMessage());
            throw ioe;
        } finally {
            // Close errors are swallowed so they do not replace the result or the exception
            // already on its way out.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ex) {
                }
            }
            if (tmpStore != null) {
                try {
                    tmpStore.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
