/*
 * A 100 by 100 CanvasGraphicsItem at the origin of the DisplayManager canvas, placed at z-position
 * 30. Both paint and refresh take the private lock; refresh repaints only when changed is set and
 * the controller is runnable.
 */
package email40.app.ui;

import com.nokia.mid.ui.CanvasGraphicsItem;

import email40.app.html.BaseController;

import javax.microedition.lcdui.Graphics;

final class OverlayItem extends CanvasGraphicsItem
{
	public OverlayItem(DisplayManager displayManager)
	{
		super(100, 100);
		
		setPosition(0, 0);
		// getCanvas must already return the canvas, which holds because DisplayManager builds the
		// canvas in its constructor and creates this item later in initTimer.
		setParent(displayManager.getCanvas());
		setZPosition(30);
	}
	
	private FormItem cache = null;
	private Object lock = new Object();
	
	public final void paint(Graphics graphics)
	{
		if (!BaseController.activeController.isRunnable())
		{
			return;
		}
		
		synchronized (lock)
		{
		}
	}
	
	public final void refresh()
	{
		boolean changed = false;
		
		synchronized (lock)
		{
		}
		
		if (changed)
		{
			if (BaseController.activeController.isRunnable())
			{
				repaint();
			}
		}
	}
}
