/*
 * Mutable integer rectangle whose equality compares x, y, width and height; offset shifts the
 * origin and leaves the size unchanged.
 */
package mojo;

public final class IntRect extends Base {
    public int x;
    public int y;
    public int width;
    public int height;

    public void offset(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not an IntRect, including null, is unequal.
        if (o instanceof IntRect) {
            IntRect rectCopy = (IntRect) o;
            if (this == rectCopy) {
                return true;
            }
            if (this.x == rectCopy.x && this.y == rectCopy.y && this.width == rectCopy.width && this.height == rectCopy.height) {
                return true;
            }
            return false;
        }
        return false;
    }
}
