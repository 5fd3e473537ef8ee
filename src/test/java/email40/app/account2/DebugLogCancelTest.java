package email40.app.account2;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import email40.app.html.BaseController;

/** In the started MIDlet: a debug log asked for from behind another app, to a folder that does not exist. */
public class DebugLogCancelTest {

	@Test
	public void logToAMissingFolderIsCancelledAndTheClientEnds() throws Exception {
		MIDlet midlet = RunningClient.start(new Properties());
		RunningClient.toBackground();
		Invocation log = new Invocation(null, "application/x-nms-debug", midlet.getClass().getName(), true, null);
		log.setArgs(new String[] { "file:///root1/nosuch/debug.log" });
		Registry caller = Registry.getRegistry("caller");
		caller.invoke(log);
		assertEquals(Invocation.CANCELLED, caller.getResponse(false).getStatus());
		// the client has shut down
		assertEquals(5, BaseController.activeController.getState());
	}
}
