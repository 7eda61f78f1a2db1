package app.game;

import mojo.GeometryData;

public final class SpriteQuad {
    public static mojo.Texture meshA;
    public static mojo.Texture meshB;
    public static int[] indexBuffer;
    // x/y sign pairs of the four corners
    public static final byte[] cornerSigns = new byte[] {1, -1,  1, 1,  -1, 1,  -1, -1};
    // x/y offset pairs
    public static final byte[] neighborOffsets = new byte[] {
        0,1, -1,0, 1,0, 0,-1, 1,0, 0,1, 0,1, 1,0, 0,-1, 1,0, -1,0, 0,1, -1,0, 0,-1, 0,-1, -1,0
    };

    public int width;
    public int height;
    public int offsetX;  // quad-space x
    public int offsetY;
    public int scale;
    public mojo.Drawable baseSprite;
    public mojo.Drawable overlaySprite;
    public mojo.TextureTarget atlas;

    // quad x = offsetX + scale * localX; y = offsetY + scale * localY; u = x / width; v = y / height
    public final void putVertex(GeometryData buf, int index, float localX, float localY) {
        float sx = offsetX + localX * scale;
        float sy = offsetY + localY * scale;
        // The local point is passed as the position unscaled. Example: offsetX 10, scale 2, localX
        // 3 and width 64 give u = 16 / 64 = 0.25. A zero width or height gives non-finite texture
        // coordinates.
        buf.setVertexColor(index, localX, localY, sx / width, sy / height);
    }
}
