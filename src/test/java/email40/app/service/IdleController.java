/*
 * Gives the client a controller that needs no display. Each method overridden here either does
 * nothing or returns a fixed 0 or false, so whatever reports to the active controller has no
 * visible effect. Phone's background controller extends it, and MailFixture installs it directly
 * as BaseController.activeController. Everything not overridden here comes from
 * AbstractInvocationHandler.
 */
package email40.app.service;

import com.oz.mobile.device.email40.j2me.application.AbstractInvocationHandler;

/** The application controller with no screens: what the client's parts report to it changes nothing. */
public class IdleController extends AbstractInvocationHandler {
	public int getScreenId() { return 0; }
	public void showScreen() { }
	public int getItemCount() { return 0; }
	public int getSelectedIndex() { return 0; }
	public void refresh() { }
	/**
	 * Every URL is answered false, whatever its content.
	 */
	public boolean checkUrl(String url) { return false; }
	public void hideScreen() { }
	public void setMode(int mode) { }
	public void setSize(int width, int height) { }
	public void setVisible(boolean visible) { }
	public void showMessage(String message) { }
	public void setStatus(String status, boolean flag) { }
	public void setData(Object data) { }
	public void addField(String label, String value, short first, short second) { }
	public void selectItem(short index) { }
	public void setText(String key, String text) { }
	public void setLabel(int index, String label) { }
	public void saveState() { }
	public void onActivate() { }
}
