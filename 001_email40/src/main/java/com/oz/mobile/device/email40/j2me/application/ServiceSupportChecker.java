/*
 * Reports true when the CommunicationManager has an open session of any of the types 10, 13 or 14,
 * and false when none of them is open.
 */
package com.oz.mobile.device.email40.j2me.application;

import email40.app.comm2.CommunicationManager;

public final class ServiceSupportChecker
{
    public static boolean isSupported()
    {
		if (!CommunicationManager.getInstance().isSessionOpen((short)10) &&
			!CommunicationManager.getInstance().isSessionOpen((short)13) &&
			!CommunicationManager.getInstance().isSessionOpen((short)14)) {
			return false;
		}
		return true;
    }
}
