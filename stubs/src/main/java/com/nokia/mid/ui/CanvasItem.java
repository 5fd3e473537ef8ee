// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): an item placed over a Canvas; keeps its parent, position, size, visibility and z order.
// In MicroEmulator the graphics items and text editors of the shown Canvas are painted over it, in z order, after the Canvas
// paints, and the keys pressed go to the text editor that has focus.
package com.nokia.mid.ui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public abstract class CanvasItem {

    private static final Vector items = new Vector();

    Object parent;
    int x;
    int y;
    int width;
    int height;
    int z;
    boolean visible = true;

    CanvasItem(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        items.removeElement(this);
        if (parent != null) {
            items.addElement(this);
            paintOverCanvas();
        }
    }

    /** Wraps the MIDlet's display access once, so that each paint of the display also paints the items. */
    private static void paintOverCanvas() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null || access.getDisplayAccess() == null || Proxy.isProxyClass(access.getDisplayAccess().getClass())) {
            return;
        }
        final DisplayAccess display = access.getDisplayAccess();
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(CanvasItem.class.getClassLoader(),
                new Class[] {DisplayAccess.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ((method.getName().equals("keyPressed") || method.getName().equals("keyRepeated"))
                                && typeIn(display.getCurrent(), ((Integer) args[0]).intValue())) {
                            display.repaint();
                            return null;
                        }
                        Object result = method.invoke(display, args);
                        if (method.getName().equals("paint")) {
                            paintItems(display.getCurrent(), (Graphics) args[0]);
                        }
                        return result;
                    }
                }));
    }

    /** A key typed while a text editor of the shown Canvas has focus goes to that editor. */
    private static boolean typeIn(Object canvas, int key) {
        for (int i = 0; i < items.size(); i++) {
            CanvasItem item = (CanvasItem) items.elementAt(i);
            if (item.parent == canvas && item.visible && item instanceof TextEditor && ((TextEditor) item).hasFocus()) {
                return ((TextEditor) item).type(key);
            }
        }
        return false;
    }

    private static void paintItems(Object canvas, Graphics g) {
        Vector shown = new Vector();
        for (int i = 0; i < items.size(); i++) {
            CanvasItem item = (CanvasItem) items.elementAt(i);
            if (item.parent == canvas && item.visible && (item instanceof CanvasGraphicsItem || item instanceof TextEditor)) {
                int at = shown.size();
                while (at > 0 && ((CanvasItem) shown.elementAt(at - 1)).z > item.z) {
                    at--;
                }
                shown.insertElementAt(item, at);
            }
        }
        int tx = g.getTranslateX(), ty = g.getTranslateY();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < shown.size(); i++) {
            CanvasItem item = (CanvasItem) shown.elementAt(i);
            g.translate(tx + item.x - g.getTranslateX(), ty + item.y - g.getTranslateY());
            g.setClip(0, 0, item.width, item.height);
            if (item instanceof TextEditor) {
                ((TextEditor) item).paint(g);
            } else {
                ((CanvasGraphicsItem) item).paint(g);
            }
            g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
            g.setClip(cx, cy, cw, ch);
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setZPosition(int z) {
        this.z = z;
    }
}
