package game.render;

/**
 * Four floats that a shader receives as one vec4 uniform.
 */
public final class Matrix2D {
    public float a;
    public float b;
    public float c;
    public float d;
}
