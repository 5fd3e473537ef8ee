/*
 * Writes one MIME body part, headers and then body, to an output stream held in static fields.
 * writeAttachment sets that stream and a progress id, calls writePart and clears the stream in a
 * finally block. writeString and writeBytes silently do nothing while the stream is null and
 * swallow write errors, so no other caller should use them. Text parts with content in memory are
 * base64-encoded directly. Other parts are streamed from a file through Base64OutputStream,
 * posting a start event and then one progress event per block read.
 */
package email40.app.config;

import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.encoding.MimeHeaderParser;
import email40.app.io.Base64OutputStream;
import email40.app.io.BufferedInput;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.storage.DataFile;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class MailAttachment {

	private byte[] content;

	private String contentType;

	private String fileName;

	private String transferEncoding;
	
	private String charset;
	
	private MailAttachment parent;

	/**
	 * Shared by all instances; it is non-null only while writeAttachment runs.
	 */
	private static OutputStream output;

	/**
	 * Passed to touchSession after each write to keep the session alive.
	 */
	private static short progress;

	/**
	 * 构造函数
	 *
	 * @param content         附件原始内容
	 * @param contentType     附件的内容类型，如 text/plain, image/jpeg, 其他类型按 application/octet-stream 处理
	 * @param fileName        附件的文件名称
	 */
	public MailAttachment(byte[] content, String contentType, String fileName, String transferEncoding, String charset) {
		this.content = content;
		// A null type becomes "", so the check falls through. Example: "Text/HTML" is kept in its
		// original case, while "application/pdf" is stored as "application/octet-stream".
		String lowerCaseContentType = (contentType != null ? contentType.toLowerCase() : "");
		if (null != lowerCaseContentType && (lowerCaseContentType.startsWith("text/") || lowerCaseContentType.startsWith("image/"))) {
			this.contentType = contentType;
		} else {
			this.contentType = "application/octet-stream";
		}
		this.fileName = fileName;
		this.transferEncoding = transferEncoding;
		this.charset = charset;
	}

	private byte[] getContent() {
		// A null content yields an empty array, so callers never see null.
		byte[] data = (content != null ? content : new byte[0]);
		return data;
	}

	private String getContentType() {
		String data = (contentType != null ? contentType : "");
		return data;
	}

	private String getCharset() {
		return charset != null ? charset : "";
	}


	/**
	 * 设置父附件
	 */
	public final void setParent(MailAttachment parent) {
		this.parent = parent;
	}

	/**
	 * 获取父附件
	 */
	public final MailAttachment getParent() {
		return this.parent;
	}

	protected void writePart(final ClientRequest request) {
		StringBuffer buffer = new StringBuffer();

		String contentType = this.getContentType();
		String charset = this.getCharset();

		String fileName = (this.fileName != null ? this.fileName : "");

		buffer.append("Content-Type: ");

		// A text part without a charset gets an empty "charset=" value, since getCharset maps null
		// to "".
		if (this.isTextPart()) {
			buffer.append(contentType).append("; charset=");
			if (charset != null) {
				buffer.append(charset);
			}
			buffer.append(StringUtils.NEWLINE);
			buffer.append("Content-Transfer-Encoding: ").append("BASE64").append(StringUtils.NEWLINE);
		} else {
			String name = null;
			try {
				// If UTF-8 is reported unsupported, the raw file name is used unencoded.
				name = new String(MimeHeaderParser.encodeText(fileName, "UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				name = fileName;
			}
			buffer.append(contentType).append("; name=\"");
			buffer.append(name).append("\"").append(StringUtils.NEWLINE);

			buffer.append("Content-Disposition: attachment; filename=\"");
			buffer.append(name).append("\"").append(StringUtils.NEWLINE);

			// The header value is the charset field, which writeBody also checks for "base64"
			// before streaming a file.
			buffer.append("Content-Transfer-Encoding: ").append(charset).append(StringUtils.NEWLINE);
		}

		// The blank line ends the headers and must precede the body.
		buffer.append(StringUtils.NEWLINE);
		writeString(buffer.toString());
		this.writeBody(request);
	}

	private void writeBody(ClientRequest request) {
		String charset = this.getCharset();
		AccountInfo account = null;
		AccountDescriptor generic = null;
		String[] parts = null;
		boolean delay = false;
		boolean isPOP = false;

		// The account and descriptor must both exist, or the lookups below throw
		// NullPointerException. The first dot-separated segment of the descriptor's baseKey is
		// matched against SERVICE_IDS[16] to set isPOP.
		account = SyncManager.getInstance().getStore().findAccountByName(request.name);
		generic = (AccountDescriptor) MailStore.getInstance().findItemById(account.providerId);
		parts = StringUtils.split(generic.baseKey, ".");
		if (StringUtils.containsChars(parts[0].toLowerCase(), ClientConfig.SERVICE_IDS[16].toLowerCase().toCharArray())) {
			isPOP = true;
		}
		// delay holds only for an EmailClientRequest whose timeout is positive.
		delay = request instanceof EmailClientRequest && ((EmailClientRequest) request).timeout > 0;

		if (this.isTextPart()) {
			byte[] wire = this.getContent();
			String utf8Content;
			try {
				// An unknown charset falls back to the platform default decoding.
				utf8Content = new String(wire, charset);
			} catch (UnsupportedEncodingException e) {
				utf8Content = new String(wire);
			}
			MimeHeaderParser.writeBase64(utf8Content, output, 2);
			CommunicationManager.getInstance().touchSession(progress);
			// The trailing newline is skipped only when isPOP is set and delay is not.
			if (!isPOP || delay) {
				this.writeString(StringUtils.NEWLINE);
			}
		} else {
			// 非文本附件的内容从文件读取
			String encoding = (this.transferEncoding != null ? this.transferEncoding : "");
			// The file is streamed only when the charset field equals "base64", ignoring case;
			// otherwise the body holds at most the trailing newline.
			if (charset.equalsIgnoreCase("base64")) {
				DataFile dataFile = null;
				InputStream inStream = null;
				BufferedInput bufferedStream = null;
				Base64OutputStream os = null;

				try {
					dataFile = new DataFile(encoding, true);
					inStream = dataFile.openInput();
					bufferedStream = new BufferedInput(inStream);
					os = new Base64OutputStream(output);
					long length = dataFile.getSize();
					// Progress is reported as {bytes written, total}, starting at zero before the
					// start event is posted.
					request.timestamps = new long[]{0L, length};
					Envelope startEnvelope = Envelope.ofValueWithMode(
							request.sequenceNo,
							457, request.replyCode, request);

					c.getInstance().postEvent(startEnvelope);
					try {
						// Waits 20 ms after the start event; an interruption is ignored.
						Thread.sleep(20L);
					} catch (InterruptedException ie) {
					}

					int bytesCount = 0;
					int bytesRead = 0;
					int bufferSize = 512;
					byte[] buffer = new byte[bufferSize];
					// Reads 512-byte blocks. Example: a 1300-byte file posts progress at 512, 1024
					// and 1300 of 1300.
					while ((bytesRead = bufferedStream.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
						bytesCount = bytesCount + bytesRead;
						// 每写一块都发送一次进度事件
						request.timestamps = new long[]{bytesCount, length};
						Envelope envelope = Envelope.ofValueWithMode(
								request.sequenceNo,
								104, request.replyCode, request);
						c.getInstance().postEvent(envelope);
						CommunicationManager.getInstance().touchSession(progress);
					}
					// Flushing pushes out any base64 output still held by the encoder.
					os.flush();
				} catch (Exception e) {
					// Any failure becomes an IllegalStateException; the finally block still closes
					// every opened stream and file, ignoring close errors.
					throw new IllegalStateException("Attachment body could not be written: " + e);
				} finally {
					if (bufferedStream != null) {
						try {
							bufferedStream.close();
						} catch (IOException e) {
						}
					}
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
						}
					}
					if (dataFile != null) {
						dataFile.close();
					}
				}
			}
			if (!isPOP || delay) {
				this.writeString(StringUtils.NEWLINE);
			}
		}
	}

	/**
	 * Text means a text/ type with content in memory, even empty; a part streamed from a file has none.
	 */
	private boolean isTextPart() {
		boolean isTextPart = false;
		byte[] wire;
		String contentType;
		// A null content means the part is not text even with a text/ type, so it takes the file
		// path.
		if (null != (contentType = this.getContentType()) && contentType.startsWith("text/")
				&& null != (wire = this.content)) {
			isTextPart = true;
		}
		return isTextPart;
	}

	protected static void writeBytes(byte[] data) {
		try {
			// Null or empty data is skipped, and write errors are swallowed.
			if (output != null && data != null && data.length > 0) {
				output.write(data);
				CommunicationManager.getInstance().touchSession(progress);
			}
		} catch (Exception e) {
		}
	}

	protected static void writeString(String str) {
		try {
			if (output != null && str != null) {
				// Uses the platform default charset for the header bytes.
				output.write(str.getBytes());
				CommunicationManager.getInstance().touchSession(progress);
			}
		} catch (Exception e) {
		}
	}


	public static void writeAttachment(MailAttachment attachment, OutputStream outStream, final ClientRequest request, short socket) {
		// The progress id is not reset afterwards, but output is cleared even when writePart
		// throws.
		progress = socket;
		output = outStream;
		try {
			attachment.writePart(request);
		} finally {
			output = null;
		}
	}

}
