package email40.app.notify;

import javax.microedition.midlet.MIDlet;

import email40.app.contacts.AppPropertyProvider;

/** A MIDlet that only stands for the client's own, so its app properties and display exist. */
public class TestMidlet extends MIDlet implements AppPropertyProvider {
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
