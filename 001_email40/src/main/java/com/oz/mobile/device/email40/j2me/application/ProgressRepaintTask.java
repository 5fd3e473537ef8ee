package com.oz.mobile.device.email40.j2me.application;

import java.util.TimerTask;

/**
 * Moves the splash progress bar on and repaints it.
 */
final class ProgressRepaintTask extends TimerTask {
	private final ProgressCanvas canvas;

	ProgressRepaintTask(ProgressCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		AppController.advanceProgress(ProgressCanvas.getOwner(canvas), 2);
		canvas.repaint();
	}
}
