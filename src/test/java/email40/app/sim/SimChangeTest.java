package email40.app.sim;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.s40.sim.MultiSIMUtils;

import email40.app.html.ClientCallbacks;

import org.junit.Test;

/** E32 (the part outside the screens): the client sees which SIM is active by its IMSI. */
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
}
