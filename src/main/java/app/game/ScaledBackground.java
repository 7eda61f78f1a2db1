/*
 * Keeps a background of two sprite batch layers built from an atlas and scaled to the viewport
 * height. rescale picks the scale, rebuilds both layers at that scale and, the first time any
 * instance gets that far, uploads a shared four-vertex quad into the static quad buffer. Nothing
 * is rebuilt until texture is set.
 */
package app.game;

import mojo.Drawable;
import mojo.Datum;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.GeometryData;
import mojo.Texture;
import mojo.TextureTarget;
import game.render.Transform2D;

public final class ScaledBackground extends Datum {

    public static Texture quad;
    public int height;
    public float scale;
    public ItemList atlas;
    public TextureTarget texture;
    public int fixedScale;
    public final int invalidIndex;
    public boolean scaled;
    public final Transform2D scaleVector;
    public final SpriteBatch topLayer;
    public int width;
    public final SpriteBatch bottomLayer;
    public final Transform2D pointA;
    public int offsetX;
    public int originX;
    public int originY;
    public MapLayer owner;
    public int clearColor;
    /** 16.16 scroll factors of the far quad and the near tile layers. */
    public int farParallax;
    public int nearParallax;
    /** The far quad's colour (Drawable.packColor). */
    public int quadBuffer;

    public ScaledBackground() {
        super();
        invalidIndex = -1;
        pointA = new Transform2D();
        scaleVector = new Transform2D();
        topLayer = new SpriteBatch();
        bottomLayer = new SpriteBatch();
    }

    public final void rescale() {
        if (texture == null) {
            return;
        }
        float newScale = GameHost.viewportHeight;
        // The scale is viewport height over 640 and never drops below 1: a 1280 viewport gives 2,
        // a 480 one gives 1.
        newScale = Math.max(newScale / 640.0f, 1.0f);
        // An unchanged scale skips the whole rebuild, so repeated calls at the same size do
        // nothing.
        if (scale == newScale) {
            return;
        }
        scale = newScale;
        // With scale 2 on a 1280 viewport, offsetX is 1280 - 1024 - 100 = 156, and fixedScale is
        // 2048 * 2 in 16.16, here 268435456.
        offsetX = (int) (GameHost.viewportHeight - newScale * 512.0f - 100.0f);
        fixedScale = (int) (2048 * newScale * 65536.0f);
        scaleVector.setScale(newScale, newScale);
        SpriteBatch top = this.topLayer;
        // The old batches are disposed before the layers are rebuilt from atlas layers 0 and 1.
        top.dispose();
        SpriteBatch bottom = this.bottomLayer;
        bottom.dispose();
        top.build(atlas, 0, newScale);
        bottom.build(atlas, 1, newScale);
        // scaled is false at scale 1 and whenever apiLevel is 250 or below.
        this.scaled = newScale != 1.0f && GameHost.apiLevel > 250;
        // quad is static, so only the first rescale that reaches here creates it.
        if (quad == null) {
            GeometryData geometry = new GeometryData();
            geometry.allocate(4, 8338);
            geometry.setQuad(0, 0.0f, 0.0f, 4096, 512.0f, 0.0f, 0.0f, 2.0f, 1.0f, -1);
            Texture buffer = GameRegistry.createBuffer(4, 8338);
            ScaledBackground.quad = buffer;
            buffer.upload(geometry, 0, 0, 4);
            geometry.release();
        }
    }
}
