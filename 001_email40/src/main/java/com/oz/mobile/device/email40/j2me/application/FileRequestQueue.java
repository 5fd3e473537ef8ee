/*
 * Tracks asynchronous file requests sent to an ImageScaler and routes each result back to the
 * requesting Account's callback. addAccount creates and connects the scaler on first use, reserves
 * a free slot with a fresh discovery id, stores the slot number in account.outgoingPort and queues
 * the account. onFileReady, given that slot number, removes the matching account and reports 1 for
 * success or 0 otherwise. requestLock guards pendingRequests and slotLock guards handleSlots.
 * disconnect stops the scaler and clears both.
 */
package com.oz.mobile.device.email40.j2me.application;

import email40.app.account4.Account;
import email40.app.account4.Callback;
import email40.app.account4.Handler;
import email40.app.event.DiscoveryClient;
import email40.app.event.ImageScaler;

import java.util.Vector;

public final class FileRequestQueue implements Handler
{
	private Object requestLock;
	private Vector pendingRequests;
	private ImageScaler fileHandler;
	/**
	 * Index 0 is never handed out, so slot numbers run from 1 to 255. A nonzero entry marks a slot
	 * in use.
	 */
	private int[] handleSlots;
	private Object slotLock;

	public FileRequestQueue() {
		this.requestLock = new Object();
		this.pendingRequests = null;
		this.fileHandler = null;
		this.handleSlots = new int[256];
		this.slotLock = new Object();
	}

	/**
	 * Cancels every in-use slot from 255 down to 1. The slots stay marked and the accounts stay
	 * queued.
	 */
	public final void start2()
	{
		if (this.fileHandler != null)
		{
			synchronized (this.slotLock)
			{
				for (int i = this.handleSlots.length - 1; i > 0; --i)
				{
					if (this.handleSlots[i] != 0)
					{
						this.fileHandler.cancelScale(i);
					}
				}
				
			}
		}
	}

	public final void disconnect()
	{
		if (this.fileHandler != null)
		{
			this.fileHandler.requestStop();
			// Clearing fileHandler, and pendingRequests below, makes the next addAccount create
			// and connect a fresh scaler and queue.
			this.fileHandler = null;
			synchronized (this.requestLock)
			{
				this.pendingRequests.removeAllElements();
				this.pendingRequests = null;
			}
			synchronized (this.slotLock)
			{
				for (int i = 1; i < this.handleSlots.length; ++i)
				{
					this.handleSlots[i] = 0;
				}
			}
		}
	}

	public final void attachListener(final Callback callback)
	{
	}

	public final void addAccount(final Account account) {
		if (this.fileHandler == null) {
			(this.fileHandler = new ImageScaler(this)).connect(null);
		}
		if (this.pendingRequests == null) {
			this.pendingRequests = new Vector();
		}
		String host = account.host;
		if (account.host.startsWith("file:///")) {
			host = account.host.substring("file:///".length(), account.host.length());
		}
		// n stays -1 when all 255 slots are taken, and the request then goes out with port -1.
		int n = -1;
		synchronized (this.slotLock) {
			for (int i = 1; i < this.handleSlots.length; ++i) {
				if (this.handleSlots[i] == 0) {
					this.handleSlots[i] = DiscoveryClient.nextDiscoveryId();
					n = i;
					break;
				}
			}
		}
		account.outgoingPort = n;
		synchronized (this.requestLock) {
			if (this.pendingRequests != null) {
				this.pendingRequests.addElement(account);
			}
		}
		int sent = -1;
		// incomingPort 1 asks for the full image and 2 for a partial view. Any value other than 1,
		// 2 or 3 leaves sent at -1, so the account stays queued with no request made.
		switch (account.incomingPort) {
			case 1: {
				sent = this.fileHandler.scaleFullImage(host, account.authType, account.serverType, account.outgoingPort);
				break;
			}
			case 2: {
				sent = this.fileHandler.scalePartialView(host, account.encryption, account.outgoingPort);
				break;
			}
			case 3: {
				sent = 0;
				break;
			}
		}
		// kind 3, and a scale request that did not go out, are answered at once
		if (sent == 0) {
			synchronized (this.requestLock) {
				this.pendingRequests.removeElement(account);
			}
			// The account is dequeued before its slot is freed and its callback told 0.
			freeSlot(this, account.outgoingPort);
			account.callback.onValueChanged(0, account);
		}
	}

	public final void onFileReady(final int mode, final int outgoingPort, final String host) {
		Account account = null;
		synchronized (this.requestLock) {
			for (int i = 0; i < this.pendingRequests.size(); ++i) {
				Account account2;
				if ((account2 = (Account)this.pendingRequests.elementAt(i)) != null && account2.outgoingPort == outgoingPort) {
					account = account2;
					this.pendingRequests.removeElementAt(i);
					break;
				}
			}
		}
		if (account != null)
		{
			// The slot is not freed here; a SlotResetThread is started with this queue and the
			// account.
			new SlotResetThread(this, account).start();
			switch (mode)
			{
				case 0:
					account.host = "file:///" + host;
					account.callback.onValueChanged(1, account);
					break;
				default:
					account.callback.onValueChanged(0, account);
					break;
			}
		}
	}

	static void freeSlot(final FileRequestQueue queue, final int slot) {
		synchronized (queue.slotLock) {
			// Slot 0, -1 and out-of-range values leave the table unchanged.
			if (slot > 0 && slot < queue.handleSlots.length) {
				queue.handleSlots[slot] = 0;
			}
		}
	}
}
