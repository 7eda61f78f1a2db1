package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderLayerTest {

    // Toolkit's unit quads: the second one runs v upwards; colours are stored as R, G, B, A bytes.
    @Test
    public void quadsAreWrittenAsStripsInTheirFormat() {
        GeometryData data = new GeometryData();
        data.allocate(8, 8338);
        data.setQuad(0, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0xFF102030);
        data.setQuad(4, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, -1);
        assertEquals(20, data.stride);
        ByteBuffer b = GeometryData.Buffer(data.handle, 8 * 20);
        // vertex 1 is (x1, y0) with (u1, v0), vertex 2 (x0, y1) with (u0, v1)
        assertEquals(1.0F, b.getFloat(20), 0);
        assertEquals(0.0F, b.getFloat(24), 0);
        assertEquals(1.0F, b.getFloat(2 * 20 + 4), 0);
        assertEquals(1.0F, b.getFloat(2 * 20 + 16), 0);
        assertEquals(0x10, b.get(8));
        assertEquals((byte) 0xFF, b.get(11));
        assertEquals(0.0F, b.getFloat(6 * 20 + 16), 0);
        data.release();
    }

    // CircleBackdrop's fan of 18 triangles around a centre, then the quad index list of a batch.
    @Test
    public void indicesOfFansAndQuads() {
        GeometryData fan = new GeometryData();
        fan.allocate(57, 0);
        app.util2.DrawBatch.buildIndices(fan, 1, 20);
        ByteBuffer b = GeometryData.Buffer(fan.handle, 57 * 2);
        assertEquals(20, b.getShort(6));
        assertEquals(21, b.getShort(8));
        assertEquals(39, b.getShort(56 * 2));
        GeometryData quads = new GeometryData();
        quads.allocate(12, 0);
        quads.setQuads(12);
        b = GeometryData.Buffer(quads.handle, 24);
        short[] expected = {0, 1, 2, 2, 1, 3, 4, 5, 6, 6, 5, 7};
        for (int i = 0; i < 12; i++) assertEquals(expected[i], b.getShort(i * 2));
    }

    @Test
    public void coloursArePremultipliedAndAdditiveClearsAlpha() {
        assertEquals(0x80808040, Drawable.withAlpha(0xFFFF80, 128, 0));
        assertEquals(0x00808040, Drawable.withAlpha(0xFFFF80, 128, 1));
    }

    // Icons and labels are drawn at an anchor: 48 centres them, 9 puts x, y at the bottom left.
    @Test
    public void anchoredDrawMovesThePictureByItsSize() {
        float[] at = new float[2];
        Drawable picture = new Drawable() {
            @Override public void draw() {
                at[0] = GameRegistry.transform.m02;
                at[1] = GameRegistry.transform.m12;
            }
            @Override public void dispose() {}
        };
        picture.width = 40;
        picture.height = 10;
        picture.draw(100, 50, 48);
        assertEquals(80, at[0], 0);
        assertEquals(45, at[1], 0);
        picture.draw(100, 50, 9);
        assertEquals(100, at[0], 0);
        assertEquals(40, at[1], 0);
    }

    // AnimationSet.loadAll's route for a shipped PNG: decoded, then uploaded as a GL texture.
    @Test
    public void aShippedImageBecomesATextureOfItsSize() throws Exception {
        // a PNG's width and height stand at bytes 16 and 20
        ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/main/assets/res/1056.png")));
        Platform.context = RuntimeEnvironment.getApplication();
        ImageLoader.nativeInit();
        Platform.imageLoader = new ImageLoader();
        Actor image = Assets.load(1056);
        assertEquals(png.getInt(16), image.width);
        assertEquals(png.getInt(20), image.height);
        assertEquals(image.width, image.texture.width);
        assertEquals(image.height, image.texture.height);
        assertNotEquals(0, image.texture.handle.id);
    }
}
