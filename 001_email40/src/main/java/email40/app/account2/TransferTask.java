package email40.app.account2;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import email40.app.account3.FileInfo;
import email40.app.account3.StoreHandle;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;

/**
 * Copies a cached attachment to the user's folder in the background. The viewer is told through
 * event 427, whose payload is the saved file's path, or event 428 when the copy failed.
 */
final class TransferTask implements Runnable {
	private final StoreHandle source;
	private final StoreHandle target;
	private final String fileName;
	private final String folderPath;

	TransferTask(MessageViewerScreen owner, StoreHandle source, StoreHandle target, FileInfo item,
			String fileName, String folderPath) {
		this.source = source;
		this.target = target;
		this.fileName = fileName;
		this.folderPath = folderPath;
	}

	public final void run() {
		DataInputStream in = null;
		DataOutputStream out = null;
		Envelope result;
		try {
			in = source.openInput();
			out = target.openOutput();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.flush();
			result = Envelope.ofValue(427, 0, folderPath + fileName);
		} catch (Exception e) {
			result = Envelope.ofValue(428, 0, null);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			source.close();
			target.close();
		}
		NavigationController.getInstance().postEvent(result);
	}
}
