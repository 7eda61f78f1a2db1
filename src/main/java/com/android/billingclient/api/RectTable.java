package com.android.billingclient.api;

import mojo.IntRect;

/**
 * A table of rectangles, four shorts each in rects (x, y, width, height): set stores one, get
 * reads one.
 */
public final class RectTable {
    public short[] rects;

    public void set(int index, int x, int y, int width, int height) {
        int at = index * 4;
        rects[at] = (short) x;
        rects[at + 1] = (short) y;
        rects[at + 2] = (short) width;
        rects[at + 3] = (short) height;
    }

    public void get(int index, IntRect out) {
        int at = index * 4;
        out.x = rects[at];
        out.y = rects[at + 1];
        out.width = rects[at + 2];
        out.height = rects[at + 3];
    }
}
