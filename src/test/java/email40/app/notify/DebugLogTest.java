/*
 * Checks that an invocation of type application/x-nms-debug makes the background client write its
 * log to the file URL given as the first argument. A marker line is logged first; the written
 * file, read from the emulator's file system, must then contain it, and the last recorded event
 * must have type 461.
 */
package email40.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import email40.app.log2.Log;
import email40.app.log2.LogLevel;
import email40.app.logging.LogHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

import testsupport.Midp;

/** Another app asks for the debug log and it is written to the file it names. */
public class DebugLogTest {

	@Test
	public void logIsDumpedOnRequest() throws Exception {
		Phone.start();
		Phone.controller.listen();
		new LogHandler(false);
		Log.getInstance().log(LogLevel.TCPCIR, "debug marker 29");

		// The request has no URL and asks for a response; the target file reaches the client only
		// through setArgs.
		Invocation request = new Invocation(null, "application/x-nms-debug", TestMidlet.class.getName(), true, null);
		request.setArgs(new String[] { "file:///root1/notify/debug.log" });
		Registry caller = Registry.getRegistry("caller");
		caller.invoke(request);

		assertEquals(Invocation.OK, caller.getResponse(false).getStatus());
		String log = new String(Files.readAllBytes(new File(Midp.fileSystem(), "root1/notify/debug.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("debug marker 29"));
		// The event list is filled on the posting thread, so it is read under the same lock
		// Phone's recorder takes when adding.
		synchronized (Phone.events) {
			assertEquals(461, Phone.events.get(Phone.events.size() - 1).type);
		}
	}
}
