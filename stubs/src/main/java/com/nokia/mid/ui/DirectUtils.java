// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): images made through javax.microedition.lcdui.Image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** A mutable image filled with the colour; MIDP mutable images are opaque, so alpha is dropped. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
