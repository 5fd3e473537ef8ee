/*
 * Opens a web address through the platform and then exits at once. The address can be replaced by
 * the URL application property, and on multi-SIM devices a SIM slot call can cancel the request.
 */
import com.nokia.mid.s40.sim.MultiSIMUtils;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class YouTube extends MIDlet {
	private String url = "http://m.youtube.com/?client=mv-nokia-mmicon";
	
	public YouTube() {
		String tempUrl = this.getAppProperty("URL");
		// A missing, empty or one-character property keeps the default address.
		if (tempUrl != null && tempUrl.length() > 1) {this.url = tempUrl;}
	}

	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		boolean proceed = true;
		// On multi-SIM devices, a SIM slot result of 0 skips opening the URL
		if(System.getProperty("com.nokia.multisim.slots") != null) {
			if(MultiSIMUtils.setActiveSIMSlot(99, 4, false) == 0) { proceed = false; }
	    }
		try {
			if (proceed) {platformRequest(this.url);}
		} catch (ConnectionNotFoundException e) {}
		// Runs whether the request was made, skipped or failed, so the MIDlet never stays open
		// after starting.
		this.notifyDestroyed();
	}
}
