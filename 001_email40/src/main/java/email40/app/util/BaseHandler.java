/*
 * Abstract base for a handler that also listens for events. It gives defaults: every state query
 * returns false, value and description are null, and the start, stop, index-change and dispatch
 * hooks do nothing. Subclasses must supply setEnabled.
 */
package email40.app.util;

import email40.app.registry.ServiceRegistry;
import email40.app.message.Envelope;
import email40.app.message.EventListener;

public abstract class BaseHandler implements Handler, EventListener {
	protected static BaseHandler instance=null;
	protected int index=-1;

	public static BaseHandler getInstance() {
		return instance;
	}

	public final void setIndex(int index) {
		this.index=index;
	}

	public void onIndexChanged(int index) {
	}

	public final void dispatch(Envelope env) {
	}

	public boolean isReady() {
		return false;
	}

	public boolean isClosed() {
		return false;
	}

	public boolean isEditable() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}

	public String getTitle() {
		// The title is the third entry of the field array held by the Account service from
		// ServiceRegistry. It is null when that array is missing or has fewer than three entries.
		String fields[]=((Account)ServiceRegistry.getService(Account.class)).getFields();

		if(fields!=null&&fields.length>2) {
			return fields[2];
		}

		return null;
	}

	public Object getValue() {
		return null;
	}

	public abstract void setEnabled(boolean enabled);

	public String getDescription() {
		return null;
	}

	public void onStart() {
	}

	public void onStop() {
	}
}
