package mojo;

import game.render.Transform2D;

/**
 * The default program, drawing everything that sets no program of its own. Toolkit creates it.
 */
public final class RenderScene extends Entity {
    public static RenderScene instance;
    public static final String[] defaultLabels = {"sprite"};
    public static final Transform2D identity = new Transform2D();
}
