/*
 * Maps a numeric screen id to a new BaseScreen subclass, passing both IntMap arguments unchanged
 * to its constructor. After building the screen, createScreen asks the NavigationController to
 * defer transitions, even when no screen was made.
 */
package com.oz.mobile.device.email40.j2me.application;

import email40.app.account2.AboutScreen;
import email40.app.account2.AccountListScreen;
import email40.app.account2.AccountSelectScreen;
import email40.app.account2.AccountSettingsScreen;
import email40.app.account2.AddressbookMenuScreen;
import email40.app.account2.AddressbookScreen;
import email40.app.account2.AccountSetupScreen;
import email40.app.account2.BaseScreen;
import email40.app.account2.CameraScreen;
import email40.app.account2.ComposeScreen;
import email40.app.account2.ContactDetailScreen;
import email40.app.account2.ContactEditScreen;
import email40.app.account2.ExitScreen;
import email40.app.account2.FolderScreen;
import email40.app.account2.HelpScreen;
import email40.app.account2.MessageViewerScreen;
import email40.app.account2.NotificationIntervalScreen;
import email40.app.account2.ProviderScreen;
import email40.app.account2.QuickTextScreen;
import email40.app.account2.RoamingScreen;
import email40.app.account2.SettingsScreen;
import email40.app.account2.SettingsScreen2;
import email40.app.account2.SigninCreateAccountScreen;
import email40.app.account2.SsoAccountScreen;
import email40.app.account2.TermsScreen;
import email40.app.account2.UpdateInboxScreen;
import email40.app.account2.UpdateIntervalScreen;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.message.Screen;
import email40.app.message.d;

public final class MessageFactory extends d
{
	/**
	 * Returns null for any id without a case, so callers need to handle a null screen.
	 */
	public final Screen createScreen(final int n, final IntMap intMap, final IntMap intMap2) {
		BaseScreen screen = null;
		// Ids run 1 to 28 with no case for 8, 17 or 23. For example, n = 5 yields a
		// MessageViewerScreen and n = 8 yields null.
		switch (n) {
			case 1:
				screen = new ProviderScreen(intMap, intMap2);
				break;
			case 2:
				screen = new AccountListScreen(intMap, intMap2);
				break;
			case 3:
				screen = new AccountSetupScreen(intMap, intMap2);
				break;
			case 4:
				screen = new FolderScreen(intMap, intMap2);
				break;
			case 5:
				screen = new MessageViewerScreen(intMap, intMap2);
				break;
			case 6:
				screen = new SettingsScreen2(intMap, intMap2);
				break;
			case 7:
				screen = new ComposeScreen(intMap, intMap2);
				break;
			case 9:
				screen = new AboutScreen(intMap, intMap2);
				break;
			case 10:
				screen = new HelpScreen(intMap, intMap2);
				break;
			case 11:
				screen = new AddressbookScreen(intMap, intMap2);
				break;
			case 12:
				screen = new AddressbookMenuScreen(intMap, intMap2);
				break;
			case 13:
				screen = new ContactDetailScreen(intMap, intMap2);
				break;
			case 14:
				screen = new ContactEditScreen(intMap, intMap2);
				break;
			case 15:
				screen = new AccountSettingsScreen(intMap, intMap2);
				break;
			case 16:
				screen = new NotificationIntervalScreen(intMap, intMap2);
				break;
			case 18:
				screen = new UpdateInboxScreen(intMap, intMap2);
				break;
			case 19:
				screen = new RoamingScreen(intMap, intMap2);
				break;
			case 20:
		    	screen = new TermsScreen(intMap, intMap2);
				break;
			case 21:
				screen = new QuickTextScreen(intMap, intMap2);
				break;
			case 22:
				screen = new CameraScreen(intMap, intMap2);
				break;
			case 24:
				screen = new SigninCreateAccountScreen(intMap, intMap2);
				break;
			case 25:
				screen = new SsoAccountScreen(intMap, intMap2);
				break;
			case 26:
				screen = new SettingsScreen(intMap, intMap2);
				break;
			case 27:
				screen = new AccountSelectScreen(intMap, intMap2);
				break;
			case 28:
				screen = new UpdateIntervalScreen(intMap, intMap2);
				break;
			// 100 is the only id outside the 1 to 28 range.
			case 100:
				screen = new ExitScreen(intMap, intMap2);
				break;
		}
		NavigationController.getInstance().deferTransitions();
		return screen;
	}
}
