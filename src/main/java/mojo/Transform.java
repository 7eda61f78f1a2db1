package mojo;

import game.render.ColorValue;

/**
 * The colour matrix every draw applies; isIdentity tells whether matrix holds the identity.
 */
public final class Transform {
    public static final ColorValue matrix = new ColorValue();
    public boolean isIdentity = true;
}
