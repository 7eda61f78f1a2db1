package mojo;

import app.mesh.AnimationSet;

import game.render.Transform2D;

/**
 * A region of a texture: x, y, width and height in its pixels. draw scales the unit quad to the
 * region's size and maps its texture coordinates onto the region.
 */
public final class Actor extends Drawable {
    /** The UI pictures, the AnimationSet "image"; getFrame(n) gives picture n. */
    public static AnimationSet imageSet;
    /** Unit quads: vertices 0 to 3 with v running down, 4 to 7 with v running up. */
    public static Texture quad;
    public int x;
    public int y;
    public TextureTarget texture;
    public Transform2D region;

    /**
     * The texture matrix taking the unit square onto the actor's region of its texture.
     */
    public static Transform2D buildRegion(Actor actor) {
        TextureTarget texture = actor.texture;
        Transform2D region = new Transform2D();
        region.setScale(actor.width / (float) texture.width, actor.height / (float) texture.height);
        region.m02 = actor.x / (float) texture.width;
        region.m12 = actor.y / (float) texture.height;
        return region;
    }

    public final void update(int x, int y, int width, int height, TextureTarget texture) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.texture = texture;
        region = buildRegion(this);
    }

    @Override
    public final void draw() {
        Transform2D t = GameRegistry.transform;
        float m00 = t.m00, m01 = t.m01, m10 = t.m10, m11 = t.m11;
        t.m00 = m00 * width;
        t.m10 = m10 * width;
        t.m01 = m01 * height;
        t.m11 = m11 * height;
        ShaderState.currentTextureMatrix = region;
        ShaderState.dirtyFlags |= 3;
        GameRegistry.setColor(color);
        GameRegistry.setSource(texture);
        GameRegistry.bindVertexBuffer(quad, 0);
        GameRegistry.drawQuadAt(0);
        t.m00 = m00;
        t.m10 = m10;
        t.m01 = m01;
        t.m11 = m11;
        ShaderState.dirtyFlags |= 2;
    }

    /**
     * Releases the texture, if any yet; frames of an AnimationSet share their sheet's and are not
     * disposed.
     */
    @Override
    public final void dispose() {
        if (texture != null) texture.handle.release();
    }
}
