package game.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RenderMathTest {

    // CarouselMenu places an image: rotate, move to (x, y), scale, then offset by the anchor.
    @Test
    public void carouselTransformMapsTheAnchorAndTheLocalAxes() {
        ColorValue m = new ColorValue();
        m.rotateZ((float) (Math.PI / 2));
        m.m03 = 100;
        m.m13 = 50;
        m.scale(2, 2, 2);
        m.translate(-10, -20);
        // the anchor (10, 20) lands on (x, y); one unit along local x goes 2 along screen y
        assertEquals(100, m.m00 * 10 + m.m01 * 20 + m.m03, 1e-4);
        assertEquals(50, m.m10 * 10 + m.m11 * 20 + m.m13, 1e-4);
        assertEquals(100, m.m00 * 11 + m.m01 * 20 + m.m03, 1e-4);
        assertEquals(52, m.m10 * 11 + m.m11 * 20 + m.m13, 1e-4);
    }

    // Projectile turns its body along its flight; TransformSprite's default pair (1.0, 0) is the
    // plain x axis, as SpriteBatch reads it.
    @Test
    public void fixedPointOrientationTurnsTheXAxisOntoTheDirection() {
        ColorState m = new ColorState();
        m.set(0, 65536, 2 << 16, 65536);
        assertEquals(0, m.scaleX);
        assertEquals(2 << 16, m.skewX);
        assertEquals(-65536, m.skewY);
        assertEquals(0, m.scaleY);
        ColorState n = new ColorState();
        n.setMatrix(65536, 0, 2 << 16, 65536);
        assertEquals(2 << 16, n.scaleX);
        assertEquals(0, n.skewX);
        assertEquals(65536, n.scaleY);
    }

    @Test
    public void transformedBoxIsTheBoundsOfTheRotatedBox() {
        Transform2D t = new Transform2D();
        t.setScale(0, 0);
        t.m01 = -1;
        t.m10 = 1;
        t.m02 = 5;
        BoundingBox box = new BoundingBox();
        box.setToTransformedBox(t, 0, 0, 4, 2);
        assertEquals(3, box.left, 0);
        assertEquals(0, box.top, 0);
        assertEquals(5, box.right, 0);
        assertEquals(4, box.bottom, 0);
    }
}
