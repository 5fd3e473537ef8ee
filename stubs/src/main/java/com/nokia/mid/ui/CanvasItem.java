// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): an item placed over a Canvas; keeps its parent, position, size, visibility and z order.
package com.nokia.mid.ui;

public abstract class CanvasItem {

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
