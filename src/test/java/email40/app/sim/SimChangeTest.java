package email40.app.sim;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.s40.sim.MultiSIMUtils;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.account2.RunningClient;
import email40.app.account3.MailStore;
import email40.app.config.ClientConfig;
import email40.app.html.ClientCallbacks;
import email40.app.html.ProviderLookup;
import email40.app.registry.ServiceRegistry;

import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The client sees which SIM is active by its IMSI, and tells the user when it changed. */
public class SimChangeTest {

	@Test
	public void activeSimIsNoticed() {
		System.setProperty("com.nokia.multisim.slots", "2");
		System.setProperty("com.nokia.multisim.imsi.sim1", "244051111111111");
		System.setProperty("com.nokia.multisim.imsi.sim2", "244052222222222");
		try {
			SimInfo sim = new SimInfo(new ClientCallbacks());
			MultiSIMUtils.setActiveSIMSlot(1, 4, false);
			assertEquals("244051111111111", sim.getUserName());
			MultiSIMUtils.setActiveSIMSlot(2, 4, false);
			assertEquals("244052222222222", sim.getUserName());
			assertEquals(2, sim.getSlotIndex());
		} finally {
			MultiSIMUtils.setActiveSIMSlot(1, 4, false);
			System.clearProperty("com.nokia.multisim.slots");
			System.clearProperty("com.nokia.multisim.imsi.sim1");
			System.clearProperty("com.nokia.multisim.imsi.sim2");
		}
	}

	@Test
	public void changedSimIsToldOnReturnToTheFront() throws Exception {
		System.setProperty("com.nokia.multisim.slots", "2");
		System.setProperty("com.nokia.multisim.imsi.sim1", "244051111111111");
		System.setProperty("com.nokia.multisim.imsi.sim2", "244052222222222");
		MultiSIMUtils.setActiveSIMSlot(2, 4, false);
		Display display = Display.getDisplay(RunningClient.start(new Properties()));
		RunningClient.await(email40.app.account2.TermsScreen.class);
		assertEquals("244052222222222", MailStore.getInstance().folderId);
		// the terms accepted with SIM 2, the phone then used with SIM 1 and SIM 2 again
		((ClientConfig) MailStore.getInstance().getOwner()).setFlag(true);
		swap(display, 1, "244051111111111");
		assertEquals("244051111111111", MailStore.getInstance().folderId);
		// the provider list fetched for SIM 1 keeps its IMSI
		((ProviderLookup) ServiceRegistry.getService(ProviderLookup.class)).updateImsiFromSim();
		swap(display, 2, "244052222222222");
		assertEquals("244052222222222", MailStore.getInstance().folderId);
		assertEquals(2007, awaitAlert(2007));
		// SIM 1, whose terms were not accepted, asks for them again
		swap(display, 1, "244051111111111");
		assertEquals(2005, awaitAlert(2005));
	}

	private static Object awaitAlert(int id) throws Exception {
		Object alert = null;
		for (int i = 0; i < 300 && !Integer.valueOf(id).equals(alert); i++) {
			Thread.sleep(100);
			alert = RunningClient.screen() == null ? null : RunningClient.field(RunningClient.screen(), "alertId");
		}
		return alert;
	}

	/** To the background and back to the front with the SIM in the slot: waits until the client has seen its IMSI and its display events are done. */
	private static void swap(Display display, int slot, String imsi) throws Exception {
		RunningClient.toBackground();
		MultiSIMUtils.setActiveSIMSlot(slot, 4, false);
		LCDUIUtils.setCurrentNoWaitForForeground(display, new Form(""));
		for (int i = 0; i < 300 && !imsi.equals(MailStore.getInstance().folderId); i++) {
			Thread.sleep(100);
		}
		final boolean[] done = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		for (int i = 0; i < 300 && !done[0]; i++) {
			Thread.sleep(100);
		}
	}
}
