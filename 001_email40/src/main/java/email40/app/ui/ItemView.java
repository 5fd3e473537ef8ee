package email40.app.ui;

import com.nokia.mid.ui.CanvasGraphicsItem;

import email40.app.html.BaseController;

import javax.microedition.lcdui.Graphics;

/**
* Used to represent FormItems as GraphicsItems
*/
final class ItemView extends com.nokia.mid.ui.CanvasGraphicsItem
{
	/**
	* Constructor
	*/	
	public ItemView(DisplayManager argLayout, Widget argItem)
	{
		// Size and position both come from the item's padded bounds, so they stay in step with
		// updateBounds.
		super(argItem.getPaddedBounds().width, argItem.getPaddedBounds().height);
		this.layout = argLayout;
		Rect bounds = argItem.getPaddedBounds();
		this.setPosition(bounds.x, bounds.y);
		this.item = argItem;
	}

	/**
	* Gets inner FormItem.
	*/
	public final Widget getItem()
	{
		return this.item;
	}

	/**
	* Paint current state on the <tt>argG</tt> Graphics.
	*/
	public final void paint(Graphics argG)
	{
		// Exceptions are swallowed so one failing item cannot stop the canvas from painting.
		try {
			// remember previous clip
			Rect oldClip = new Rect(argG.getClipX(), argG.getClipY(), argG.getClipWidth(), argG.getClipHeight());

			// paint item and its decorations
			if (this.item != null && BaseController.activeController.isRunnable()) {
				// remember previous translate
				Point oldTrans = new Point(argG.getTranslateX(), argG.getTranslateY());

				// Borders are drawn from the screen origin because the padded bounds are in screen
				// coordinates.
				if (this.item.isAnimated()) {
					// reset translation to the screen origin
					argG.translate(-argG.getTranslateX(), -argG.getTranslateY());
					// paint decorations
					Rect bounds = this.item.getPaddedBounds();
					argG.translate(bounds.x, bounds.y);
					this.layout.paintBorder(argG, bounds, this.item instanceof ItemScreen && ((ItemScreen)this.item).circular);
				}

				// restore previous translate
				argG.translate(oldTrans.x - argG.getTranslateX(), oldTrans.y - argG.getTranslateY());

				if (this.item.isAnimated()) {
					// Animated items are painted 1px inward, inside their border.
					argG.translate(1, 1);
				}

				// paint inner FormItem and its decorations 
				this.item.paint(argG);
			}
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	* Attaches itsself to the inner item and to the associated screen.
	*/
	public final void attach()
	{
		// Parent must be set before the z position and visibility take effect on the canvas.
		this.setParent(layout.getCanvas());
		this.setZPosition(layout.getOffset(item));
		this.item.onTick(1);
		this.setVisible(true);
	}

	/**
	* Detaches itself from the inner item and the applet canvas.
	*/
	public final void detach()
	{
		// After detach item is null, so paint skips it and attach or updateBounds must not be
		// called again.
		this.setVisible(false);
		this.setParent(null);
		this.item.onTick(3);
		this.item = null;
	}

	/**
	* Updates bounds of the inner item.
	*/
	public final void updateBounds(Rect argBounds)
	{
		// The item's bounds are set first because its padded bounds are derived from them.
		this.item.setBounds(argBounds);
		Rect paddedBounds = this.item.getPaddedBounds();
		this.setPosition(paddedBounds.x, paddedBounds.y);
		this.setSize(paddedBounds.width, paddedBounds.height);
	}

	/** canvas */
	private final DisplayManager layout;

	/** inner item (e.g. FormItem) */
	private Widget item;
}
