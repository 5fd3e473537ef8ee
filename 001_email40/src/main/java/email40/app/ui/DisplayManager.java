package email40.app.ui;

import com.nokia.mid.ui.CanvasGraphicsItem;

import email40.app.html.BaseController;
import email40.app.message.Envelope;
import email40.app.message.c;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Class DisplayManager.
 */
public final class DisplayManager
{
	
	/** The singleton. */
	private static DisplayManager singleton = null;

	/**
	 * Gets the singleton.
	 * 
	 * @return the singleton
	 */
	public static DisplayManager getInstance()
	{
		// The timer and overlay are started only after the singleton is assigned, so both are
		// built from a fully constructed manager.
		if (singleton == null)
		{
			singleton = new DisplayManager();
			singleton.initTimer();
		}
		return singleton;
	}
	
	/**
	 * Dispose.
	 */
	public final void dispose()
	{
		// Tear-down runs in order: stacked views under the lock, then the overlay, the 100 ms
		// timer, and finally the root window. A view whose detach throws does not stop the others,
		// and the stack is emptied even if the loop fails. The singleton reference stays set, so
		// reset() is what rebuilds root and timer.
		if (singleton != null)
		{
			synchronized (lock)
			{
				try
				{
					for (int n = 0; n < stack.size(); n++)
					{
						Object object;
						if ((object = stack.elementAt(n)) instanceof ItemView)
						{
							try
							{
								((ItemView)object).detach();
							} catch (Exception exception) {
							}
						}
					}
				} catch(Exception exception){} finally {
					stack.removeAllElements();
				}
			}

			if (overlay != null)
			{
				OverlayItem reference = overlay;
				overlay = null;
			}

			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
			
			if (rootWindow != null)
			{
				rootWindow.detach();
				rootWindow = null;
			}
		}
	}
	
	/**
	 * Reset.
	 */
	public final void reset()
	{
		// Recreates the root menu window, timer and overlay that dispose() cleared.
		initRoot();
		initTimer();
	}

	/**
	 * Instantiates a new display manager.
	 */
	private DisplayManager()
	{
		stack = new Vector();
		lock = new Object();
		
		canvas = new GameScreen();
		// More than two alpha levels enables the translucent shading behind stacked menus in
		// paint.
		alphaSupported = (BaseController.activeController.display.numAlphaLevels() > 2);
		initRoot();
	}
	
	private void initRoot()
	{
		// Initializes and attaches the main menu to a container bottom across the screen
		root = new MenuManager();
		root.visible = false;
		
		final Size screenSize = getScreenSize();
		final Size rootSize = MenuManager.preferredSize();
		
		// Pins the root menu to the bottom edge at full width. For example, a 320 high screen and
		// a 40 high menu give y = 280.
		root.setBounds(new Rect(0, (screenSize.height - rootSize.height), screenSize.width, rootSize.height));
		rootWindow = new ItemView(this, root);
		rootWindow.attach();
	}

	/**
	 * Inits the timer.
	 */
	private void initTimer()
	{
		final UpdateTask updateTask = new UpdateTask(this);
		timer = new Timer();
		// The update task runs at once and then every 100 ms.
		timer.schedule(updateTask, 0, 100);
		
		overlay = new OverlayItem(this);
	}

	/**
	 * Checks if is created.
	 * 
	 * @return true, if is created
	 */
	public static boolean isCreated()
	{
		return (singleton != null);
	}

	/**
	 * Gets the root.
	 * 
	 * @return the root
	 */
	public final MenuManager getRoot()
	{
		return root;
	}

	
	/**
	 * Show.
	 * 
	 * @param item
	 *            the item
	 */
	public final void show(Widget item)
	{
		if (item == null)
		{
			return;
		}

		if (!BaseController.activeController.isRunnable())
		{
			return;
		}
		
		final Rect bounds = item.getBounds();
		
		// A widget counts as full screen only when it sits at (0,0) and is at least the usable
		// size. Such a widget clears every stacked menu and becomes the focused screen.
		boolean fullscreen = ((bounds.x == 0) && (bounds.y == 0) && (bounds.width >= getUsableSize().width) && (bounds.height >= getUsableSize().height));
		boolean uncovered = false;
		
		if (fullscreen)
		{
			synchronized (lock)
			{
				// The focused screen shown again over its stacked menus also gets the top back (code 4).
				uncovered = (focused == item) && (stack.size() > 0);
				// Remove all menu items in the stack, topmost first
				for (int n = (stack.size() - 1); n >= 0; n--)
				{
					final ItemView itemView = (ItemView)stack.elementAt(n);
				
					itemView.detach();
					stack.removeElementAt(n);
				}
			}
		}
	
		if (fullscreen)
		{
			Widget oldFocus;

			synchronized (lock)
			{
				if (focused != null)
				{
					oldFocus = focused;

					if (oldFocus != item)
					{
						// The replaced screen receives code 3, the same code clearFocus sends. The
						// new screen then receives code 1.
						oldFocus.onTick(3);
					}
				}

				// Stretch the widget over the usable area
				item.setBoundsAnimated(new Rect(new Point(), getUsableSize()), true);
				focused = item;

				// Here oldFocus is the new item itself, so code 1 goes to the screen just shown.
				oldFocus = focused;

				oldFocus.onTick(1);
				if (uncovered)
				{
					oldFocus.onTick(4);
				}
			}
		} else {
			ItemView view;

			Widget oldFocus = null;
			
			synchronized (lock)
			{
				if (stack.size() > 0)
				{
					// The widget losing the top position receives code 5. It is the last stacked
					// menu, or the full-screen focus when nothing is stacked.
					oldFocus = ((ItemView)stack.lastElement()).getItem();
				} else {
					oldFocus = focused;
				}

				if (oldFocus != null)
				{
					oldFocus.onTick(5);
				}

				if (item != focused)
				{
					final Rect oldBounds = item.getPaddedBounds();
					final Rect newBounds = new Rect(item.getBounds());

					// Tag bits select the horizontal and vertical placement
					final int tag = item.getTag();
					// Bits 4, 1 and 8 choose left, centred or right; bits 16, 2 and 32 choose top,
					// centred or bottom. The first matching bit per axis wins, and with none the
					// position is kept. Centring uses the full screen: width 240 and padded width
					// 100 give x = 70.
					if ((tag & 4) == 4)
					{
						newBounds.x = 0;
					} else if ((tag & 1) == 1) {
						newBounds.x = (getScreenSize().width / 2) - (oldBounds.width / 2);
					} else if ((tag & 8) == 8) {
						newBounds.x = (getUsableSize().width - oldBounds.width);
					} 

					if ((tag & 16) == 16)
					{
						newBounds.y = 0;
					} else if ((tag & 2) == 2) {
						newBounds.y = (getScreenSize().height / 2) - (oldBounds.height / 2);
					} else if ((tag & 32) == 32) {
						newBounds.y = (getUsableSize().height - oldBounds.height);
					}
					
					final ItemView parentWindow = findWindow(item);
					
					// An item not yet stacked is moved directly; a stacked one is moved through
					// its window.
					if (parentWindow == null)
					{
						item.setBounds(newBounds);
					} else {
						parentWindow.updateBounds(newBounds);
					}
				}
				
				Rect fitted = new Rect(item.getBounds());

				// Ensure menu item fits on screen
				if (fitted.width <= (getUsableSize().width - 2))
				{
					// Clamping applies only when the item fits with a one-pixel margin. For
					// example, usable width 240, width 100 and x 200 give x = 139.
					fitted.x = Math.min(fitted.x, (getUsableSize().width - fitted.width - 1));
					fitted.x = Math.max(fitted.x, 1);
				}

				if (fitted.height <= (getUsableSize().height - 2))
				{
					fitted.y = Math.min(fitted.y, (getUsableSize().height - fitted.height - 1));
					fitted.y = Math.max(fitted.y, 1);
				}

				// Moves the item when its bottom plus one pixel passes the top of the root menu.
				if ((fitted.getBottom() + 1) > root.getBounds().y)
				{
					fitted.translate(0, (root.getBounds().y - fitted.getBottom() - 1));
				}
				
				item.setBounds(fitted);

				view = new ItemView(this, item);

				stack.addElement(view);
			}
			
			// Attach the view of the new menu item
			view.attach();
		}

		lastShown = item;

		// Each stacked menu raises the root window's z position by 20. With two menus it sits at
		// 61, above the overlay at 30.
		final int offset = (20 + stack.size() * 20);
		final int limit  = (offset + 1);

		((CanvasGraphicsItem)this.rootWindow).setZPosition(limit);

		Rect dirty = new Rect();

		if (!alphaSupported)
		{
			item.getPaddedBounds();
		}
		
		// The game canvas is made current again before the full repaint.
		BaseController.activeController.display.setCurrent(DisplayManager.getInstance().canvas);
		repaint2(null, dirty);
	}

	/**
	 * Activate.
	 * 
	 * @param item
	 *            the item
	 */
	public final void activate(Widget item)
	{
		synchronized (lock)
		{
			if (item != null)
			{
				item.onTick(2);
			}
		}
		repaint2(null, new Rect());
	}

	/**
	 * Removes the.
	 * 
	 * @param item
	 *            the item
	 */
	public final void remove(Widget item)
	{
		if (!contains(item))
		{
			return;
		}

		final Rect bounds = item.getPaddedBounds();

		synchronized (lock)
		{
			final ItemView itemView = findWindow(item);
		
			if (itemView != null)
			{
				// Only removing the topmost view moves focus. The new top, either the next menu or
				// the full-screen focus, receives code 4 and is repainted.
				final boolean focused = (stack.lastElement() == itemView);
				
				itemView.detach();
				stack.removeElementAt(stack.indexOf(itemView));
				
				if (focused)
				{
					Widget newFocus;
					
					if (stack.size() > 0)
					{
						newFocus = ((ItemView)stack.lastElement()).getItem();
					} else {
						newFocus = this.focused;
					}
					
					newFocus.onTick(4);
					repaint2(newFocus, new Rect());
				}
			}
		}

		// With alpha, the shading covers the whole clip and depends on the stack, so everything is
		// repainted. Without alpha, only the removed item's padded area is.
		if (alphaSupported)
		{
			repaint2(null, new Rect());
		} else {
			repaint2(null, bounds);
		}
	}

	/**
	 * Clear focus.
	 * 
	 * @param item
	 *            the item
	 */
	public final void clearFocus(Widget item)
	{
		// Only the current full-screen focus can be cleared; any other widget is ignored.
		if ((focused == null) || (focused != item))
		{
			return;
		}

		focused.onTick(3);
		focused = null;
	}

	/**
	 * Contains.
	 * 
	 * @param item
	 *            the item
	 * 
	 * @return true, if successful
	 */
	public final boolean contains(Widget item)
	{
		if (item == null)
		{
			return false;
		}

		for (int n = 0; n < stack.size(); n++)
		{
			final ItemView itemView = (ItemView)stack.elementAt(n);
			
			if (itemView.getItem() == item)
			{
				return true;
			}
		}
		
		// The root menu and the full-screen focus count as shown although neither is on the stack.
		if ((item == root) || (item == focused))
		{
			return true;
		}

		return false;
	}

	/**
	 * Checks if is top.
	 * 
	 * @param item
	 *            the item
	 * 
	 * @return true, if is top
	 */
	public final boolean isTop(Widget item)
	{
		if ((stack.size() == 0) && (item == focused))
		{
			return true;
		}

		if ((stack.size() > 0) && (contains(item)) && (((ItemView)stack.lastElement()).getItem() == item))
		{
			return true;
		}

		return false;
	}

	/**
	 * Gets the top.
	 * 
	 * @return the top
	 */
	public final Widget getTop()
	{
		if (stack.size() == 0)
		{
			return focused;
		}
		
		ItemView item = (ItemView)stack.lastElement();
		
		return (item.getItem());
	}

	/**
	 * Gets the offset.
	 * 
	 * @param item
	 *            the item
	 * 
	 * @return the offset
	 */
	public final int getOffset(Widget item)
	{
		if ((item == null) || (item == focused))
		{
			return 0;
		}

		final ItemView itemView = findWindow(item);
		
		if (itemView == null)
		{
			return 0;
		}

		// The offset grows by 20 per stack position: the first stacked item gets 20 and the third
		// 60. The focus and unstacked items get 0.
		return ((stack.indexOf(itemView) + 1) * 20);
	}

	/**
	 * Gets the screen size.
	 * 
	 * @return the screen size
	 */
	public final Size getScreenSize()
	{
		final Size size = new Size(canvas.getWidth(), canvas.getHeight());
		
		return size;
	}

	/**
	 * Gets the usable size.
	 * 
	 * @return the usable size
	 */
	public final Size getUsableSize()
	{
		final Size size = getScreenSize();
		
		// Usable height leaves out the root menu, the title bar and one more pixel. For example,
		// 320 minus a 40 menu with an empty title bar gives 279.
		size.height -= root.getBounds().height;
		size.height -= titleBar.height;
		size.height--;
		
		return size;
	}

	/**
	 * Receives a new screen size.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public final void setSize(int width, int height)
	{
		Size size = new Size(width, height);
		
		synchronized (lock)
		{
		}
	}

	/**
	 * Sets the focus state.
	 * 
	 * @param focus
	 *            the new focus state
	 */
	public final void setFocusState(boolean focus)
	{
		Widget item = getTop();
		
		synchronized (lock)
		{
			if (item == null)
			{
				return;
			}
		
			if (focus)
			{
				item.onTick(7);
			} else {
				item.onTick(6);
			}
		}
	}

	/**
	 * Key pressed.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	public final void keyPressed(int keyCode)
	{
		// Keys go only to the topmost widget, which is read before the lock is taken. Nothing
		// happens when there is none.
		Widget item = getTop();

		synchronized (lock)
		{
			if (item == null)
			{
				return;
			}

			item.onChange(keyCode, false);
		}
	}

	/**
	 * Key released.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	public final void keyReleased(int keyCode)
	{
		Widget item = getTop();

		synchronized (lock)
		{
			if (item == null)
			{
				return;
			}

			item.onRelease(keyCode);
		}
	}

	/**
	 * Key repeated.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	public final void keyRepeated(int keyCode)
	{
		Widget item = getTop();

		synchronized (lock)
		{
			if (item == null)
			{
				return;
			}
				
			item.onKey(keyCode);
		}
	}

	/**
	 * Gets the canvas.
	 * 
	 * @return the canvas
	 */
	public final Canvas getCanvas()
	{
		return canvas;
	}

	/**
	 * Paint.
	 * 
	 * @param graphics
	 *            the graphics
	 */
	public final void paint(Graphics graphics)
	{
		final Rect dirtyRegion;
		// The clip can reach past the canvas, and drawRGB below is not clipped on every host.
		dirtyRegion = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight())
				.intersection(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));

		synchronized (lock)
		{
			final Widget focusedScreen = focused;
			
			if (focusedScreen != null)
			{
				focusedScreen.paint(graphics);
			}

			if ((titleBar != null) && (!titleBar.isEmpty()))
			{
				// The title bar is filled in white in screen coordinates, after any translation is
				// undone.
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				graphics.setColor(0x00ffffff);
				graphics.fillRect(titleBar.x, titleBar.y, titleBar.width, titleBar.height);
			}

			if (alphaSupported)
			{
				if (stack.size() > 0)
				{
					// Shade the dirty region behind the stacked menus
					final Rect bounds;
					final Graphics copyArea;
					final int color;
					final int[] colors;
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

					// Only the clip region is shaded, row by row, with an ARGB value of 0x40 alpha
					// black (about 25%).
					bounds   = dirtyRegion;
					copyArea = graphics;

					colors = new int[Math.max(bounds.width, 1)];
					color  = 0x40000000;

					for (int n = 0; n < colors.length; n++)
					{
						colors[n] = color;
					}

					// An image row is blended where the host's drawRGB copies the alpha pixels as they are.
					final Image row = Image.createRGBImage(colors, colors.length, 1, true);
					for (int n = bounds.y; n <= bounds.getBottom(); n++)
					{
						copyArea.drawImage(row, bounds.x, n, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			
			// The first paint after show() posts event 454 with the shown widget, then clears it
			// so it is posted once. Without a NavigationController the event stays pending for a
			// later paint.
			if (lastShown != null)
			{
				if (c.getInstance() != null)
				{
					c.getInstance().postEvent(Envelope.ofValue(454, 0, lastShown));
					lastShown = null;
				}
			}
		}
	}

	/**
	 * Repaint2.
	 * 
	 * @param item
	 *            the item
	 * @param inflated
	 *            the inflated
	 */
	public final void repaint2(Widget item, Rect inflated)
	{
		if (!BaseController.activeController.isRunnable())
		{
			return;
		}

		// A null item repaints the whole canvas, and the focus repaints in canvas coordinates.
		// Root and stacked items take window-local coordinates, so the region is shifted by their
		// padded position. For example, (50,290) on a root at (0,280) becomes (50,10). An empty
		// region repaints the whole target, and unstacked items are ignored.
		if (item == null)
		{
			canvas.repaint();
			return;
		} else if (item == focused) {
			if (inflated.isEmpty())
			{
				canvas.repaint();
			} else {
				canvas.repaint(inflated.x, inflated.y, inflated.width, inflated.height);
			}
			return;
		} else if (item == root) {
			if (inflated.isEmpty())
			{
				((CanvasGraphicsItem)rootWindow).repaint();
			} else {
				final Point rootPosition = root.getPaddedBounds().getPosition();
				rootPosition.negate();

				final Rect inflatedTranslated = inflated.offsetBy(rootPosition);
				
				((CanvasGraphicsItem)rootWindow).repaint(inflatedTranslated.x, inflatedTranslated.y, inflatedTranslated.width, inflatedTranslated.height);
			}
			return;
		}
		
		final ItemView parentWindow = findWindow(item);
		
		if (parentWindow != null)
		{
			if (inflated.isEmpty())
			{
				parentWindow.repaint();
			} else {
				final Point screenPosition = item.getPaddedBounds().getPosition();
				screenPosition.negate();

				final Rect inflatedTranslated = inflated.offsetBy(screenPosition);
				
				parentWindow.repaint(inflatedTranslated.x, inflatedTranslated.y, inflatedTranslated.width, inflatedTranslated.height);
			}
		}
	}

	/** The root. */
	MenuManager root;
	
	/** The root window. */
	ItemView rootWindow;
	
	/** The canvas. */
	private GameScreen canvas;
	
	/** The stack. */
	Vector stack = new Vector();
	
	/** The focused. */
	Widget focused = null;
	
	/** The last shown. */
	private Widget lastShown = null;
	
	/** The title bar. */
	private Rect titleBar = new Rect();
	
	/** The alpha supported. */
	private boolean alphaSupported = true;

	/** The overlay. */
	OverlayItem overlay;
	
	/** The timer. */
	private Timer timer;
	
	/** The lock. */
	Object lock;

	/**
	 * Find window.
	 * 
	 * @param item
	 *            the item
	 * 
	 * @return the item view
	 */
	private ItemView findWindow(Widget item)
	{
		// Matches by identity and returns null when the item is not stacked.
		ItemView window;

		for (int n = 0; n < stack.size(); n++)
		{
			window = (ItemView)stack.elementAt(n);
			if (window.getItem() == item)
			{
				return window;
			}
		}
		
		return null;
	}

	/**
	 * Draws a frame for an area of the given size.
	 * 
	 * @param graphics
	 *            the graphics
	 * @param bounds
	 *            the bounds
	 * @param selected
	 *            the selected
	 */
	void paintBorder(Graphics graphics, Rect bounds, boolean selected)
	{
		graphics.setColor(ItemScreen.borderColor);
		// Drawn in local coordinates, two pixels smaller than the bounds.
		graphics.drawRect(0, 0, bounds.width - 2, bounds.height - 2);
	}
}
