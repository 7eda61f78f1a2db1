package com.android.billingclient.api;

import mojo.IntRect;

/**
 * A table of rectangles, four shorts each in c (x, y, width, height): a stores one, b reads one.
 */
public final class w_2 {
    public short[] c;

    public void a(int index, int x, int y, int width, int height) {
        int at = index * 4;
        c[at] = (short) x;
        c[at + 1] = (short) y;
        c[at + 2] = (short) width;
        c[at + 3] = (short) height;
    }

    public void b(int index, IntRect out) {
        int at = index * 4;
        out.x = c[at];
        out.y = c[at + 1];
        out.width = c[at + 2];
        out.height = c[at + 3];
    }
}
