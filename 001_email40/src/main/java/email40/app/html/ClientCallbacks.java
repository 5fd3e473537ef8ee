/*
 * Bridges the mail client to phone services. It turns numeric status and alert codes into
 * EmailClientUtils indicator and tone calls, vibrates, and reports display state through the
 * controller held in BaseController.activeController. setTarget registers this object as the
 * display's state listener, after which displayActive and displayInactive drive that controller.
 * Most Account getters return fixed values (null, empty arrays, 1 or false). The yes/no labels
 * come from LocalizedStrings, and getApplicationAccount reads the IMSI from MailStore's listener.
 */
package email40.app.html;

import com.nokia.mid.s40.EmailClientUtils;
import com.nokia.mid.ui.lcdui.DisplayStateListener;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import javax.microedition.lcdui.Display;

import email40.app.account3.MailStore;
import email40.app.lang.LocalizedStrings;
import email40.app.util.Account;

public final class ClientCallbacks implements DisplayStateListener, Account {

	public final String getTitle() {
		return null;
	}

	public final boolean isReady() {
		return true;
	}

	/**
	 * Maps a status code to an indicator id and passes isActive through unchanged. Statuses 0, 5
	 * and any unlisted value give 121, 1 gives 120 and 2 gives 105. For example, activate(1, true)
	 * calls setStatusIndicator(120, true). activateIndex forwards its arguments here.
	 */
	public final void activate(int status, boolean isActive) {
		int indicatorCode;
		switch (status) {
		case 0:
		case 5:
			indicatorCode = 121;
			break;
		case 1:
			indicatorCode = 120;
			break;
		case 2:
			indicatorCode = 105;
			break;
		default:
			indicatorCode = 121;
			break;
		}

		EmailClientUtils.setStatusIndicator(indicatorCode, isActive);
	}

	/**
	 * Uses the same mapping as activate: 0, 5 and any unknown type give tone 401.
	 */
	public final void prepare(int alertType) {
		int alertCode;
		switch (alertType) {
		case 0:
		case 5:
			alertCode = 401;
			break;
		case 1:
			alertCode = 304;
			break;
		case 2:
			alertCode = 301;
			break;
		default:
			alertCode = 401;
			break;
		}

		// setIndex forwards its index here, so both entry points play the same tone for the same
		// code.
		EmailClientUtils.playAlertTone(alertCode);
	}

	/**
	 * Hands null as the new current displayable for the active controller's display, then asks the
	 * VM to collect garbage. The result is true whatever happened.
	 */
	public final boolean isConnected() {
		LCDUIUtils.setCurrent(BaseController.activeController.display, null, null);
		System.gc();
		return true;
	}

	/**
	 * An unrunnable controller reports false at once. Otherwise the display's own active state is
	 * the answer, unless the heap is small.
	 */
	public final boolean isForeground() {
		if (!BaseController.activeController.isRunnable()) {
			return false;
		}

		boolean active = LCDUIUtils
				.isDisplayActive(BaseController.activeController.display);

		// Total heap is compared in whole kilobytes after truncating division. For example, 409600
		// bytes is 400 KB and forces false, while 410624 bytes is 401 KB and keeps the display
		// state.
		if ((Runtime.getRuntime().totalMemory() / 1024) <= 400) {
			active = false;
		}

		return active;
	}

	/**
	 * getOptions, getSlotNames and getValues each build a new zero-length array per call instead
	 * of returning null.
	 */
	public final String[][] getOptions() {
		return new String[0][];
	}

	public final String getMessage() {
		return null;
	}

	public final String getSubtitle() {
		return null;
	}

	public final String getHint() {
		return null;
	}

	public final String getFooter() {
		return null;
	}

	public final String getIcon() {
		return null;
	}

	public final String getImageName() {
		return null;
	}

	public final String getTooltip() {
		return null;
	}

	public final String getPrompt() {
		return null;
	}

	public final String getFooterText() {
		return null;
	}

	public final int getDefaultMode() {
		return 1;
	}

	/**
	 * Only the yes and no labels are localized, from string ids 272 and 302; the other label
	 * getters return null.
	 */
	public final String getLabelYes() {
		return LocalizedStrings.getString((short) 272);
	}

	public final String getLabelNo() {
		return LocalizedStrings.getString((short) 302);
	}

	public final String[] getSlotNames() {
		return new String[0];
	}

	public final String[] getValues() {
		return new String[0];
	}

	public final String getHelpText() {
		return null;
	}

	public final String getLabelBack() {
		return null;
	}

	public final String getLabelOk() {
		return null;
	}

	public final String getLabelCancel() {
		return null;
	}

	public final String getLabelAlt() {
		return null;
	}

	public final String getLabelExtra() {
		return null;
	}

	public final String getLabelCustom() {
		return null;
	}

	/**
	 * Vibrates the active display for the given duration when a display exists. Any exception is
	 * swallowed and the method just returns, including one thrown because activeController is
	 * null.
	 */
	public final void setDelay(int duration) {
		try {
			if (BaseController.activeController.display != null) {
				BaseController.activeController.display.vibrate(duration);
			}
		} catch (Exception e) {
			return;
		}
	}

	public final boolean isEnabled() {
		return false;
	}

	/**
	 * The argument must be a Display, because the cast is not guarded. Once registered, the
	 * platform calls displayActive and displayInactive below.
	 */
	public final void setTarget(Object display) {
		LCDUIUtils.setDisplayStateListener((Display) display, this);
	}

	/**
	 * A display becoming active puts the controller into mode 0. Failures are dropped so the
	 * listener callback never throws.
	 */
	public final void displayActive(Display display) {
		try {
			BaseController.activeController.setMode(0);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * A display going inactive hides the controller's screen, with failures dropped in the same
	 * way.
	 */
	public final void displayInactive(Display display) {
		try {
			BaseController.activeController.hideScreen();
		} catch (Exception e) {
			return;
		}
	}

	public final int getMaxItems() {
		return 1;
	}

	public final int getPriority() {
		return 1;
	}

	public final void activateIndex(int index, boolean on) {
		activate(index, on);
	}

	public final void setIndex(int index) {
		prepare(index);
	}

	/** The key of per-SIM settings: the SIM's IMSI. */
	public final String getApplicationAccount() {
		// This reads the live IMSI from MailStore's listener, whereas getImsi below always returns
		// null.
		return MailStore.getInstance().getListener().getImsi();
	}

	public final String getModel() {
		return null;
	}

	public final String getFirmware() {
		return null;
	}

	public final String[] getFields() {
		return null;
	}

	public final String[] getClientIdFields() {
		return null;
	}

	/**
	 * SIM and network identity getters here return null, and the slot queries report a single slot
	 * numbered 1.
	 */
	public final String getImsi() {
		return null;
	}

	public final String getMcc() {
		return null;
	}

	public final String getMnc() {
		return null;
	}

	public final String getNetworkId() {
		return null;
	}

	public final String getHomeNetworkId() {
		return null;
	}

	public final String getUserName() {
		return null;
	}

	public final boolean hasMultipleSims() {
		return false;
	}

	public final int getSlotCount() {
		return 1;
	}

	public final int getSlotIndex() {
		return 1;
	}

	/**
	 * updateSimInfo, refreshSession and the three mode setters are empty, so calling them has no
	 * effect.
	 */
	public final void updateSimInfo() {
	}

	public final String getStorePath() {
		return null;
	}

	public final String getBaseDir() {
		return null;
	}

	public final String getServerUrl() {
		return null;
	}

	public final String getServerName() {
		return null;
	}

	public final String getPicturesFolder() {
		return null;
	}

	public final boolean isOffline() {
		return false;
	}

	public final boolean hasPendingSync() {
		return false;
	}

	public final boolean isActive() {
		return false;
	}

	/** On a multi-SIM phone the SIM identity is read for the active slot. */
	public final boolean isSet() {
		return true;
	}

	public final void refreshSession() {
	}

	public final void setMode(int mode) {
	}

	public final void setModeEnabled(int mode, boolean enabled) {
	}

	public final void clearMode(int mode) {
	}
}
