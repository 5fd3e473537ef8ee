// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): a CanvasItem the application paints; repaint asks the parent Canvas to repaint the item's area.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class CanvasGraphicsItem extends CanvasItem {

    public CanvasGraphicsItem(int width, int height) {
        super(width, height);
    }

    public abstract void paint(Graphics g);

    public void repaint() {
        repaint(0, 0, width, height);
    }

    public void repaint(int x, int y, int width, int height) {
        if (parent instanceof Canvas && visible) {
            ((Canvas) parent).repaint(this.x + x, this.y + y, width, height);
        }
    }
}
