/*
 * A full-screen canvas that passes the platform's paint and key callbacks to the DisplayManager
 * singleton, and size and visibility changes to the active BaseController. Paint and key events
 * are dropped while the controller is not runnable. Key presses and repeats call
 * BaseController.startTimer before they are dispatched, but releases do not.
 * DisplayManager.getInstance creates the manager on its first call, and that manager's constructor
 * creates a GameScreen.
 */
package email40.app.ui;

import email40.app.html.BaseController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
	protected GameScreen()
	{
		// Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
		// instead of suppressing them.
		super(false);
		
		setFullScreenMode(true);
		
		if (BaseController.activeController != null && BaseController.activeController.display != null)
		{
			int res = BaseController.activeController.display.numAlphaLevels();
		}
	}
	
	public final void paint(Graphics arg0)
	{
		if (!BaseController.activeController.isRunnable())
		{
			return;
		}
		
		DisplayManager manager = DisplayManager.getInstance();
		manager.paint(arg0);
	}
	
	protected final void keyPressed(int keyCode)
	{
		if (!BaseController.activeController.isRunnable()) return;
		
		// The timer starts before the key is forwarded, so it is started even if the top widget is
		// null.
		email40.app.html.BaseController.startTimer();
		
		DisplayManager manager = DisplayManager.getInstance();
		manager.keyPressed(keyCode);
	}
	
	protected final void keyReleased(int keyCode)
	{
		if (!BaseController.activeController.isRunnable()) return;
		
		DisplayManager manager = DisplayManager.getInstance();
		manager.keyReleased(keyCode);
	}
	
	protected final void keyRepeated(int keyCode)
	{
		if (!BaseController.activeController.isRunnable()) return;
		
		email40.app.html.BaseController.startTimer();
		
		DisplayManager manager = DisplayManager.getInstance();
		manager.keyRepeated(keyCode);
	}
	
	/**
	 * Unlike paint and the key handlers, these notifications check activeController for null
	 * before forwarding.
	 */
	protected final void sizeChanged(int w, int h)
	{
		if (BaseController.activeController != null)
		{
			BaseController.activeController.setSize(w, h);
		}
	}
	
	protected final void showNotify()
	{
		if (BaseController.activeController != null)
		{
			BaseController.activeController.setVisible(true);
		}
	}
	
	protected final void hideNotify()
	{
		if (BaseController.activeController != null)
		{
			BaseController.activeController.setVisible(false);
		}
	}

}
