/*
 * A Widget subclass built from a Displayable, whose paint leaves the graphics untouched.
 */
package email40.app.ui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DisplayableItem extends Widget
{
	public DisplayableItem(Displayable displayable)
	{
	}
	
	protected final void paint(Graphics graphics)
	{
		
	}
}
