/*
 * On its own thread when started, passes the queue and the account's outgoingPort to
 * FileRequestQueue.freeSlot, so the caller does not make that call itself.
 */
package com.oz.mobile.device.email40.j2me.application;

import email40.app.account4.Account;

/**
 * Frees the image-service slot of a finished request.
 */
final class SlotResetThread extends Thread {
	private final FileRequestQueue queue;
	private final Account account;

	SlotResetThread(FileRequestQueue queue, Account account) {
		this.queue = queue;
		this.account = account;
	}

	public final void run() {
		FileRequestQueue.freeSlot(queue, account.outgoingPort);
	}
}
