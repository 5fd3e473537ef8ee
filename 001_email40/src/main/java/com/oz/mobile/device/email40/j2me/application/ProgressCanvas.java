/*
 * Full-screen splash canvas that draws an image over black. When showProgress is set it also draws
 * a bar near the bottom whose filled width follows AppController.getProgress. A
 * ProgressRepaintTask holding this canvas runs every 300 ms, starting 300 ms after construction.
 */
package com.oz.mobile.device.email40.j2me.application;

import email40.app.icons.IconCache;
import email40.app.ui.ItemScreen;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ProgressCanvas extends Canvas
{
    private Image splashImage;
    private int canvasWidth;
    private int canvasHeight;
    private boolean showProgress;
    private int progressY;
    private Timer progressTimer;
    private final AppController owner;
    
    public ProgressCanvas(AppController parent, boolean foo) {
        owner = parent;
        splashImage = null;
        canvasWidth = 0;
        canvasHeight = 0;
        showProgress = false;
        progressY = 20;
        showProgress = foo;
        setFullScreenMode(true);
        // Width and height are read after switching to full-screen mode, so they cover the whole
        // display.
        canvasWidth = super.getWidth();
        canvasHeight = super.getHeight();
        splashImage = AppController.loadImage(owner, IconCache.getIconPath(1127696));
        if (showProgress)
        {
            // The 5-pixel bar sits 15 pixels above the bottom edge.
            progressY = (canvasHeight - 15);
            progressTimer = new Timer();
            progressTimer.schedule(new ProgressRepaintTask(this),
                                    300L,
                                    300L);
        }
    }
    
    protected final void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (splashImage != null)
        {
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (showProgress)
        {
            g.setColor(ItemScreen.activeColor);
            g.fillRect(20, progressY, (canvasWidth - 40), 5);
            g.setColor(127, 127, 127);
            g.drawRect(20, progressY, (canvasWidth - 40), 5);
            // The fill scales with the percentage. On a 240-pixel-wide canvas the bar spans 200
            // pixels from x = 20, and 60 percent fills 120 of them.
            g.fillRect(20, progressY,
                        (AppController.getProgress(owner) * (canvasWidth - 40)) / 100,
                        5);
        }
    }
    
    static AppController getOwner(final ProgressCanvas pc) {
        return pc.owner;
    }
}
