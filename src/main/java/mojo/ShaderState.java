package mojo;

import game.render.ColorValue;
import game.render.Transform2D;

/**
 * The uniforms every program shares. A set bit of dirtyFlags makes the next draw upload them: 1
 * the projection, view and texture matrices, 2 the transform, 4 the colour, 0x2000000 the colour
 * matrix.
 */
public final class ShaderState {
    public static int dirtyFlags = 0x2000007;
    public static final ColorValue projection = new ColorValue();
    /** The view that GameRegistry.translate moves; current points here or at the identity. */
    public static final ColorValue color = new ColorValue();
    public static ColorValue current = ColorValue.IDENTITY;
    public static final Transform2D textureMatrix = new Transform2D();
    /** Used by one draw only: the upload puts the identity back. */
    public static Transform2D currentTextureMatrix = Transform2D.identity;
}
