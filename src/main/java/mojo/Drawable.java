package mojo;

import game.render.Transform2D;

/**
 * Anything drawn as one picture: an image region (Actor) or a piece of text (TextBlock). Colours
 * are premultiplied ARGB; color tints the picture.
 */
public abstract class Drawable extends Base {
    public static final Transform2D sharedTransform = new Transform2D();
    public int width;
    public int height;
    public int color = -1;

    /**
     * Draws with the transform set last in GameRegistry, the top left corner at its origin.
     */
    public abstract void draw();

    @Override
    public abstract void dispose();

    public void setColor(int color) {
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Draws at x, y. Anchor bits place that point: 16 centres it across, 2 puts it at the right
     * edge, 32 centres it down, 8 puts it at the bottom; otherwise it is the left or top edge.
     */
    public void draw(float x, float y, int anchor) {
        if ((anchor & 16) != 0) x -= getWidth() / 2;
        else if ((anchor & 2) != 0) x -= getWidth();
        if ((anchor & 32) != 0) y -= getHeight() / 2;
        else if ((anchor & 8) != 0) y -= getHeight();
        Transform2D t = sharedTransform;
        t.setScale(1.0f, 1.0f);
        t.m02 = x;
        t.m12 = y;
        GameRegistry.setTransform(t);
        draw();
    }

    /**
     * The colour rgb at alpha 0 to 255, premultiplied. Mode 1 adds it to what is below instead of
     * covering it.
     */
    public static int withAlpha(int rgb, int alpha, int mode) {
        return packColor(alpha << 24 | rgb & 0xFFFFFF, mode);
    }

    /**
     * Premultiplies an ARGB colour. Mode 1 (additive) keeps the premultiplied colour and clears
     * alpha, so the blending adds it.
     */
    public static int packColor(int argb, int mode) {
        int a = argb >>> 24;
        int r = (argb >> 16 & 255) * a / 255;
        int g = (argb >> 8 & 255) * a / 255;
        int b = (argb & 255) * a / 255;
        return ((mode & 1) != 0 ? 0 : a << 24) | r << 16 | g << 8 | b;
    }
}
