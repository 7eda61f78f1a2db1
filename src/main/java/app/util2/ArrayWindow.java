/*
 * Bare holder of an object array with a length and offset.
 */
package app.util2;

public final class ArrayWindow {

    public Object[] items;
    public int length;
    public int offset;
}
