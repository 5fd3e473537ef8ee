package email40.app.notify;

import javax.microedition.midlet.MIDlet;

/** A MIDlet that only stands for the client's own, so its app properties and display exist. */
public class TestMidlet extends MIDlet {
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
