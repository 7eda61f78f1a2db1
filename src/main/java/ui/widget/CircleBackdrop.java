/*
 * Draws a bar that widens from its centre as time passes since a mark, with rounded end caps taken
 * from a cached draw batch. When the batch was built for a different height, drawSlider stores the
 * new height and queues run on the game loop instead of drawing. run then rebuilds the vertex and
 * index buffers for that height.
 */
package ui.widget;

import mojo.Base;
import mojo.GameHost;
import mojo.GeometryData;
import mojo.GameRegistry;
import mojo.Sprites;

import app.util.AppUtil;
import app.util2.DrawBatch;

/**
 * Draws an animated backdrop with rounded ends behind a widget; the geometry
 * is rebuilt on the game loop when the height changes.
 */
public final class CircleBackdrop extends Base {

    public final DrawBatch cache = new DrawBatch();
    public int size;

    public final void drawSlider(final int x, final int y, final int width, final int height, final boolean dirty, final int timeMark) {
        int phase = GameHost.inputCounter - timeMark;
        // Unless dirty, nothing is drawn once 1848 ticks have passed since the mark.
        if (!dirty && phase > 1848) return;
        final int ay = y + Widget.frameInset;
        final short stopPhase = 1056;
        if (phase > stopPhase) phase = stopPhase;
        final int half = width / 2;
        final int halfExpanded = AppUtil.lerpInt(0, half, phase, stopPhase);
        final DrawBatch c = this.cache;
        // baseIndex holds the height the batch was built for; a mismatch skips this frame's draw.
        if (c.baseIndex != height) { size = height; GameHost.gameLoop.invokeLater(this); return; }
        final int left = x + half - halfExpanded;
        final int right = left + halfExpanded * 2;
        Sprites.drawSprite(1118481, left, ay, right - left, height);
        c.draw(left, ay, -1);
        c.draw(right, ay, 1);
    }

    @Override
    public void run() {
        final int size = this.size;
        // Caps use radius size / 3; e.g. size 30 gives r of 10 and v of 20.
        final int r = size / 3;
        final DrawBatch molecule = this.cache;
        if (molecule.indexData == null) (molecule.indexData = new GeometryData()).allocate(40, 2);
        final GeometryData ibo = molecule.indexData;
        ibo.setVertex(0, r, 0);
        float v = size - r;
        ibo.setVertex(0, v, 20);
        int i = 1;
        int j = 21;
        // Eighteen steps of 5 degrees fill vertices 1–18 and 21–38; with 0, 19, 20 and 39 set
        // outside the loop, all 40 are written.
        for (int deg4 = 0; deg4 < 90; deg4 += 5) {
            final double radians = deg4 / 180.0f * 3.1415927f;
            final float dx = (float) Math.cos(radians) * r;
            final float dy = (float) Math.sin(radians) * r;
            ibo.setVertex(0 + dy, -dx + r, i++);
            ibo.setVertex(dx + 0, dy + v, j++);
        }
        ibo.setVertex(0 + r, r, i);
        ibo.setVertex(0, v + r, j);
        if (molecule.material == null) molecule.material = GameRegistry.createBuffer(40, 2);
        molecule.material.upload(ibo, 0, 0, 40);
        if (molecule.vertexData == null) (molecule.vertexData = new GeometryData()).allocate(114, 0);
        final GeometryData vbo = molecule.vertexData;
        DrawBatch.buildIndices(vbo, 0, 0);
        vbo.setIndex(54, 0, 20, 19);
        vbo.setIndex(57, 20, 19, 21);
        DrawBatch.buildIndices(vbo, 20, 20);
        if (molecule.texture == null) molecule.texture = GameRegistry.createBuffer(114, 0);
        molecule.texture.upload(vbo, 0, 0, 114);
        // Recording the height lets the next drawSlider call draw instead of queueing another
        // rebuild.
        molecule.baseIndex = size;
        molecule.quadCount = 38;
    }
}
