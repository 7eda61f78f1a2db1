/*
 * Holds one batch's buffers and quad count. draw loads a shared transform, sets a fixed colour and
 * no program, binds texture as the index buffer and material as the vertex buffer, then calls
 * drawIndexed with quadCount * 3.
 */
package app.util2;

import game.render.Transform2D;

import mojo.GameRegistry;
import mojo.GeometryData;
import mojo.Texture;

public final class DrawBatch {
    public static final Transform2D sharedPaint = new Transform2D();
    public int baseIndex;
    public GeometryData indexData;
    public Texture material;
    public int quadCount;
    public Texture texture;
    public GeometryData vertexData;

    // Writes 18 triangles fanning out from the center vertex.
    public static void buildIndices(GeometryData indexData, int triangle, int center) {
        // Passes (center, v, v+1) to setIndex for v from center+1 to center+18, starting at
        // triangle*3 and stepping by 3, so 54 indices use vertices center..center+19; center 0
        // gives (0,1,2) through (0,18,19).
        int index = triangle * 3;
        int vertex = center + 1;
        for (int i = 0; i < 18; i++) {
            indexData.setIndex(index, center, vertex, vertex + 1);
            index += 3;
            vertex++;
        }
    }

    public final void draw(int x, int y, int layer) {
        // sharedPaint is static, so every batch overwrites the same transform's scale and position
        // on each draw.
        Transform2D transform2D = sharedPaint;
        transform2D.setScale(layer, 1.0f);
        transform2D.m02 = x;
        transform2D.m12 = y;
        GameRegistry.setColor(1118481);
        GameRegistry.setProgram(null);
        GameRegistry.setTransform(transform2D);
        GameRegistry.bindIndexBuffer(this.texture, 0);
        GameRegistry.bindVertexBuffer(this.material, 0);
        GameRegistry.drawIndexed(this.quadCount * 3);
    }
}
