package email40.app.notify;

import javax.microedition.midlet.MIDlet;

import email40.app.contacts.AppPropertyProvider;
import email40.app.registry.ServiceRegistry;

/**
 * A MIDlet that only stands for the client's own, so its app properties and display exist; made, it
 * gives its app properties to the client, as the client's MIDlet does.
 */
public class TestMidlet extends MIDlet implements AppPropertyProvider {
	public TestMidlet() {
		ServiceRegistry.register(AppPropertyProvider.class, this);
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
