/*
 * Turns keyframed sprite cells into quad geometry and draws it. evaluateFrame samples each cell's
 * channels for one frame and writes its color, layer and world pose into the shared static tables
 * edgeInfo and vertexData. It also sets that frame's bit in dirtyBits when any visible cell ends
 * up sheared. updateBounds evaluates every frame in turn and packs the visible and outline bounds
 * into the 7-int per-frame records of cellInfo. emitQuads groups frames into spans, sorts cells by
 * layer and writes one four-vertex quad per cell for each span; drawFrame then finds a time's span
 * and draws it with a fraction through that span.
 */
package app.mesh;

import app.util.AppUtil;
import game.render.BoundingBox;
import game.render.ColorState;
import game.render.Transform2D;
import mojo.Base;
import mojo.Drawable;
import mojo.GameRegistry;
import mojo.GeometryData;
import mojo.Texture;
import mojo.TextureTarget;

/**
 * Animated sprite mesh: evaluates per-frame cell transforms from keyframe
 * channels, computes per-frame bounds, builds quad geometry and issues the
 * draw calls for it.
 *
 * <p>Key methods:
 * <ul>
 *   <li>{@link #updateBounds()} — compute per-frame bounds for all frames.
 *   <li>{@link #drawFrame(float, Transform2D, int)} — draw the mesh at a given time.
 *   <li>Static helpers for building the vertex data used during render.
 * </ul>
 */
public final class AnimatedMesh extends Base {
    /**
     * Index buffer (bound at 0) and vertex buffer (bound at a quad range's first vertex) used by
     * drawRange.
     */
    public static Texture paintA, paintB;
    /**
     * Largest number of quads emitQuads has written for a single span so far.
     */
    public static int maxSpan;

    /**
     * Nine ints per cell from cellBase: header (frame id, flags, parent), layer and pivot, color,
     * 16.16 scaleX, scaleY, rotation in degrees, y, x, and a channel word.
     */
    public static int[] cells;
    /**
     * Eight floats per cell per frame: x, y, scaleX, scaleY, cos, sin, rotation in radians and
     * shear. The slot is (cellStride * frame + cell) * 8.
     */
    public static float[] vertexData;
    public static float[] keyValues;
    public static float[] weights;
    public static float[] scratch;
    /**
     * Keyframe tables: channelIndex points to 3-short records in channelOps (op, key-time start,
     * key-value start), which index keyTimes and keyValues.
     */
    public static short[] channelIndex;
    public static short[] keyTimes;
    public static short[] channelOps;
    /**
     * Outline points as x, y short pairs, read by updateBounds for child bounds.
     */
    public static short[] pointXY;

    /**
     * Seven ints per frame from baseOffset: span word, quad range word, packed visible bounds at
     * +2 and +3, packed child bounds at +5 and +6.
     */
    public static int[] cellInfo;
    /**
     * Two ints per cell per frame: the packed color and the layer shifted by 7 into bucket range
     * 0..14.
     */
    public static int[] edgeInfo;
    public static int[] lookup;
    /**
     * One bit per frame, set by evaluateFrame when a visible cell of that frame is sheared;
     * emitQuads ends spans on these frames.
     */
    public static int[] dirtyBits;
    public static int[] indexBuffer;
    public static int[] scratchInts;
    public static int[] vertexPairs;
    public static int[] tempA;
    /**
     * Frame boundaries of the mesh's ranges; range r covers rangeStarts[i + r] up to rangeStarts[i
     * + r + 1].
     */
    public static short[] rangeStarts;

    public static int bankIndex;
    public static int frameSpan;
    public static int depth;
    public static int height;
    public static int endIndex;
    public static int spare;
    /**
     * Cells per frame slot in vertexData and edgeInfo, used as the frame multiplier.
     */
    public static int cellStride;

    public static AnimatedMesh[] instances;
    public static AnimationSet figureSet;

    /**
     * Scratch boxes: updateBounds accumulates visible bounds in boundsA and outline bounds in
     * boundsB, and loadBounds writes into boundsA. They are shared statics, so a later call
     * overwrites them.
     */
    public static final BoundingBox boundsA = new BoundingBox();
    public static final BoundingBox boundsB = new BoundingBox();
    /**
     * Shared scratch matrices; evaluateFrame reuses parentTransform and localTransform for every
     * parented cell.
     */
    public static final Transform2D parentTransform = new Transform2D();
    public static final Transform2D localTransform = new Transform2D();
    public static final Transform2D drawTransform = new Transform2D();
    public static final Transform2D transformA = new Transform2D();
    /**
     * One bucket per layer 0..14 for the counting sort in emitQuads; a layer outside this range
     * indexes past the end.
     */
    public static final int[] bucketCounts = new int[15];
    public static final int[] bucketOffsets = new int[15];
    /**
     * Draw order of cells as unsigned bytes, so a mesh can order at most 256 cells.
     */
    public static final byte[] sortOrder = new byte[256];

    public short meshId;
    public int playhead;
    public short frameCount;
    public short cellCount;
    public short flags;
    public short firstFrame;
    public short lastFrame;
    public short repeats;
    /**
     * Sprite page whose texture drawRange binds. emitQuads sets it from the last visible cell it
     * visits.
     */
    public short currentPage;
    /**
     * Start of this mesh's 7-int frame records in cellInfo.
     */
    public int baseOffset;
    /**
     * Start of this mesh's 9-int cell records in cells.
     */
    public int cellBase;
    /**
     * Low 24 bits index rangeStarts; the top byte is the range count plus one.
     */
    public int rangeOffset;
    public int stateIndex;
    /**
     * A top byte above zero makes updateBounds store the outline bounds at +5 and +6.
     */
    public int colorFlags;
    public int duration;
    public short category;

    /**
     * Reads the entry as an unsigned 16-bit value, so 0xFFFF gives 65535 rather than -1.
     */
    public static int lookupIndex(int off) {
        return lookup[off] & 0xFFFF;
    }

    /**
     * Interpolates two pose samples (x, y, scaleX, scaleY, rotation, shear) and
     * writes the parent transform multiplied by the resulting local transform to {@code out}.
     */
    public static void extractLinearParams(Transform2D out, float t, float[] samples, int from, int to,
                                           Transform2D parent) {
        // Six floats per pose: x, y, scaleX, scaleY, rotation, shear. This is the same layout
        // populateFrameData writes.
        float rx = samples[from];
        float ry = samples[from + 1];
        float rsx = samples[from + 2];
        float rsy = samples[from + 3];
        float rsk = samples[from + 5];
        float rr = samples[from + 4];

        float sx = samples[to];
        float sy = samples[to + 1];
        float ssx = samples[to + 2];
        float ssy = samples[to + 3];
        float ssk = samples[to + 5];
        float sr = samples[to + 4];

        // Each component is blended on its own, so rotation takes no shortest path. From 0 to 3π/2
        // at t = 0.5 it gives 3π/4.
        float scaleX = AppUtil.lerpFloat(rsx, ssx, t);
        float scaleY = AppUtil.lerpFloat(rsy, ssy, t);
        float shear = AppUtil.lerpFloat(rsk, ssk, t);
        float rotation = AppUtil.lerpFloat(rr, sr, t);
        float outX = AppUtil.lerpFloat(rx, sx, t);
        float outY = AppUtil.lerpFloat(ry, sy, t);

        double angle = rotation;
        float cosA = (float) Math.cos(angle);
        float sinA = (float) Math.sin(angle);

        // Local linear part is rotation times a scale matrix whose upper-right entry is scaleY *
        // shear, so shear tilts the y axis along x.
        float m00 = cosA * scaleX;
        float cosScaleY = cosA * scaleY;
        float sinScaleY = scaleY * sinA;
        float m01 = cosScaleY * shear - sinScaleY;
        float m10 = sinA * scaleX;
        float m11 = sinScaleY * shear + cosScaleY;

        // Reads follow the write order so that out and parent may be the same object.
        float p00m00 = parent.m00 * m00;
        float p01 = parent.m01;
        out.m00 = p01 * m10 + p00m00;
        float p00 = parent.m00;
        out.m01 = p01 * m11 + p00 * m01;
        out.m02 = parent.m01 * outY + p00 * outX + parent.m02;

        float p10m00 = parent.m10 * m00;
        float p11 = parent.m11;
        out.m10 = m10 * p11 + p10m00;
        float p10 = parent.m10;
        out.m11 = p11 * m11 + m01 * p10;
        out.m12 = parent.m11 * outY + p10 * outX + parent.m12;
    }

    /**
     * Fills one vertex with the start-pose corner offset, UV, start and end colors, and the change
     * from the start pose to the end pose for the shader to blend.
     */
    public static void writeVertices(GeometryData g, int vertex,
                                     float x, float y, float u, float v,
                                     int colorFrom, int colorTo,
                                     float scaleX, float scaleY,
                                     float shear, float angle,
                                     float fromX, float fromY,
                                     float toX, float toY) {
        g.setColor(vertex, 1, colorFrom);
        g.setColor(vertex, 2, colorTo);
        g.setVec4(vertex, x, y, u, v);
        g.setVec4Halves(vertex, 3, shear, angle, fromX, fromY);
        // Scale is stored minus one, so an unchanged scale stores 0. Translation is stored as the
        // start point plus the delta to the end point.
        g.setVec4Halves(vertex, 4, scaleX - 1.0F, scaleY - 1.0F,
                toX - fromX, toY - fromY);
    }

    /**
     * Transforms a local point by scale, shear, rotation and translation and stores
     * the result together with the pose parameters.
     */
    public static void populateFrameData(float[] out, int off, float localX, float localY,
                                         float scaleX, float scaleY, float shear, float rotation,
                                         float x, float y) {
        // Uses the same rotation-scale-shear matrix as extractLinearParams, applied to (localX,
        // localY) and then translated by (x, y).
        double angle = rotation;
        float ca = (float) Math.cos(angle);
        float sa = (float) Math.sin(angle);

        float cosScaleY = ca * scaleY;
        float sinScaleY = sa * scaleY;

        out[off] = (cosScaleY * shear - sinScaleY) * localY + ca * scaleX * localX + x;
        out[off + 1] = (sinScaleY * shear + cosScaleY) * localY + sa * scaleX * localX + y;
        // The pose is stored after the point so that extractLinearParams can read two such records
        // as samples.
        out[off + 2] = scaleX;
        out[off + 3] = scaleY;
        out[off + 5] = shear;
        out[off + 4] = rotation;
    }

    /**
     * Computes bounds for every frame by evaluating it first, since evaluateFrame overwrites the
     * frame's pose slots in vertexData.
     */
    public final void updateBounds() {
        int[] childBoundOffset = vertexPairs;
        int[] cells = AnimatedMesh.cells;
        int[] rect = cellInfo;
        int ca = cellBase;
        short[] frameRect = figureSet.frameBounds;
        // Top byte of colorFlags; above zero makes the outline bounds be stored.
        int hasChildren = colorFlags >> 24;
        short[] points = pointXY;
        BoundingBox rb = boundsA;
        BoundingBox cr = boundsB;
        int base = baseOffset;

        int ci = 0;
        short ff;
        while (true) {
            ff = frameCount;
            if (ci >= ff) {
                break;
            }
            // Fills edgeInfo and vertexData for frame ci before the cells below read them.
            evaluateFrame(ci);

            rb.left = Float.MAX_VALUE;
            rb.top = Float.MAX_VALUE;
            rb.right = -Float.MAX_VALUE;
            rb.bottom = -Float.MAX_VALUE;

            cr.left = Float.MAX_VALUE;
            cr.top = Float.MAX_VALUE;
            cr.right = -Float.MAX_VALUE;
            cr.bottom = -Float.MAX_VALUE;

            // frameOffset steps by 2 per cell through edgeInfo and dataOffset by 8 through
            // vertexData, both from this frame's slot.
            int frameBase = cellStride * ci;
            int frameOffset = frameBase * 2;
            int dataOffset = frameBase * 8;

            int hits = 0;
            for (int off = 0; off < cellCount; off++) {
                // Cell records are nine ints apart.
                int cellOff = off * 9 + ca;

                int pa = cells[cellOff];
                int poolIdx = pa & 0xFFFF;
                int b2 = poolIdx * 2;
                // Arithmetic shift keeps the parent byte above the flags. The tests below use only
                // the low flag bits, 0x80 for hidden and 0x10 for no outline.
                int flags = pa >> 16;

                // Hidden cells add nothing, but the offsets still advance at the loop end so that
                // slots stay aligned with cell indices.
                if ((flags & 0x80) == 0) {
                    float[] data = vertexData;
                    float pw = data[dataOffset + 2];
                    float ph = data[dataOffset + 3];
                    float pcs = data[dataOffset + 4];
                    float psn = data[dataOffset + 5];
                    float px = data[dataOffset];
                    float py = data[dataOffset + 1];

                    // A zero scale, which evaluateFrame stores when a parented world matrix is
                    // singular, leaves the cell out.
                    if (pw != 0.0F && ph != 0.0F) {
                        int update = cells[cellOff + 1];
                        // Sign-extends the pivot from the second cell word: bits 12–23 hold x and
                        // bits 0–11 hold y, each a signed 12-bit value.
                        int lo = update << 8 >> 20;
                        int ho = update << 20 >> 20;

                        int offsetW = childBoundOffset[b2 + 1];
                        // Top byte is the point count and the low 24 bits are the start in
                        // pointXY.
                        int cc = (offsetW >> 24) & 0xFF;
                        int cs = offsetW & 0xFFFFFF;
                        // Extra outline points contribute to the child bounds.
                        if ((flags & 0x10) == 0 && cc > 0) {
                            int childOff = childBoundOffset[b2];
                            // The stored outline origin is packed x:y in 16-bit halves and is
                            // moved by the pivot, like the quad corners.
                            int adjLeft = (short) (childOff >> 16) - lo;
                            int adjTop = (short) (childOff & 0xFFFF) - ho;

                            // Rotation times scale without shear; shear is not included in these
                            // bounds.
                            float m2 = pcs * pw;
                            float m3 = -psn * ph;
                            float m4 = psn * pw;
                            float m5 = pcs * ph;

                            float l0 = cr.left;
                            float t0 = cr.top;
                            float r0 = cr.right;
                            float b0 = cr.bottom;

                            for (int pi = 0; pi < cc; pi++) {
                                short ptx = points[cs];
                                short pty = points[cs + 1];
                                cs += 2;
                                float tx0 = ptx + adjLeft;
                                float tx1 = pty + adjTop;
                                float ax = m3 * tx1 + m2 * tx0 + px;
                                float ay = tx1 * m5 + tx0 * m4 + py;
                                l0 = Math.min(l0, ax);
                                t0 = Math.min(t0, ay);
                                r0 = Math.max(r0, ax);
                                b0 = Math.max(b0, ay);
                            }
                            cr.left = l0;
                            cr.top = t0;
                            cr.right = r0;
                            cr.bottom = b0;
                        }

                        // Only cells with a nonzero packed color count as visible. Their four quad
                        // corners, from minus the pivot to plus the frame's width and height, are
                        // transformed and merged.
                        if (edgeInfo[frameOffset] != 0) {
                            hits++;
                            int ra = poolIdx * 4;

                            // Width and height of the cell's sprite frame, at +2 and +3 of its
                            // 4-short region.
                            short br = frameRect[ra + 2];
                            short bt = frameRect[ra + 3];
                            int ox0 = 0 - lo;
                            int ox1 = 0 - ho;

                            float p0x = ox0;
                            float p0y = ox1;
                            float p1x = br + ox0;
                            float p1y = bt + ox1;

                            float m2 = pcs * pw;
                            float m3 = -psn * ph;
                            float m4 = psn * pw;
                            float m5 = pcs * ph;

                            float lt = rb.left;
                            float tt = rb.top;
                            float rt = rb.right;
                            float bt2 = rb.bottom;

                            float m2x0 = m2 * p0x;
                            float m3y0 = m3 * p0y;
                            float w0 = m2x0 + m3y0 + px;
                            float m4x0 = p0x * m4;
                            float m5y0 = p0y * m5;
                            float h0 = m4x0 + m5y0 + py;
                            lt = Math.min(lt, w0);
                            tt = Math.min(tt, h0);
                            rt = Math.max(rt, w0);
                            bt2 = Math.max(bt2, h0);

                            float m2x1 = m2 * p1x;
                            float w1 = m2x1 + m3y0 + px;
                            float m4x1 = m4 * p1x;
                            float h1 = m5y0 + m4x1 + py;
                            lt = Math.min(lt, w1);
                            tt = Math.min(tt, h1);
                            rt = Math.max(rt, w1);
                            bt2 = Math.max(bt2, h1);

                            float m3y1 = m3 * p1y;
                            float w2 = m2x0 + m3y1 + px;
                            float m5y1 = m5 * p1y;
                            float h2 = m4x0 + m5y1 + py;
                            lt = Math.min(lt, w2);
                            tt = Math.min(tt, h2);
                            rt = Math.max(rt, w2);
                            bt2 = Math.max(bt2, h2);

                            float w3 = m2x1 + m3y1 + px;
                            float h3 = m4x1 + m5y1 + py;
                            lt = Math.min(lt, w3);
                            tt = Math.min(tt, h3);
                            rt = Math.max(rt, w3);
                            bt2 = Math.max(bt2, h3);

                            rb.left = lt;
                            rb.top = tt;
                            rb.right = rt;
                            rb.bottom = bt2;
                        }
                    }
                }
                // Advanced for every cell, including skipped ones.
                frameOffset += 2;
                dataOffset += 8;
            }

            // Bounds are packed as (x << 16 | y & 0xFFFF).
            if (hits > 0) {
                // Corners are truncated toward zero and packed as signed 16-bit halves. For
                // example, left -3 and top 5 give 0xFFFD0005, which loadBounds unpacks back to -3
                // and 5.
                rect[base + 2] = (int) rb.left << 16 | (int) rb.top & 0xFFFF;
                rect[base + 3] = (int) rb.right << 16 | (int) rb.bottom & 0xFFFF;
            } else {
                rect[base + 2] = 0;
                rect[base + 3] = 0;
            }
            // Frames with no visible cell, or meshes without outline bounds, store zero words.
            if (hasChildren > 0) {
                rect[base + 5] = (int) cr.left << 16 | (int) cr.top & 0xFFFF;
                rect[base + 6] = (int) cr.right << 16 | (int) cr.bottom & 0xFFFF;
            } else {
                rect[base + 5] = 0;
                rect[base + 6] = 0;
            }
            ci++;
            base += 7;
        }
        // Evaluates frame index frameCount, one past the last bounded frame, so its poses are also
        // in vertexData. emitQuads reads the pose at a span's end frame as the end pose.
        evaluateFrame(ff);
    }

    /**
     * Writes the quads of all frame spans into {@code g}, starting at {@code bi},
     * and records the span and index range of every frame. Returns the next free vertex.
     */
    public final int emitQuads(GeometryData g, int bi, int stride) {
        int[] cells = AnimatedMesh.cells;
        AnimationSet set = figureSet;
        short[] pageSizes = set.frameIds;
        short[] framePages = set.frameSprites;
        short[] frameRegion = set.frameBounds;
        int[] dataIndices = cellInfo;
        short[] rangeStarts = AnimatedMesh.rangeStarts;
        // rangeOffset splits into a start index in rangeStarts and, in its top byte, the number of
        // ranges plus one.
        int fc = rangeOffset;
        int rangeIdx = fc & 0xFFFFFF;
        int[] dirty = dirtyBits;
        int nFrames = (fc >> 24 & 0xFF) - 1;

        short rStart = rangeStarts[rangeIdx];
        short rEnd = rangeStarts[rangeIdx + 1];
        short currentSprite = -1;
        int range = 0;
        // Each pass builds one span starting at prevFrame and ends it at spanEnd. Spans never
        // cross a range boundary.
        int prevFrame = rStart;

        while (true) {
            int nextFrame = prevFrame + 1;
            // A frame whose own dirty bit is set forms a span of one frame. For example, in range
            // 0..6 with only frame 3 dirty, the spans are 0..3, 3..4 and 4..6.
            int d = dirty[prevFrame / 32] >> (prevFrame & 0x1F) & 1;
            // A span ends at the first frame whose cells need per-frame geometry.
            int spanEnd;
            for (spanEnd = nextFrame; spanEnd < rEnd; spanEnd++) {
                d |= dirty[spanEnd / 32] >> (spanEnd & 0x1F) & 1;
                if (d != 0) {
                    break;
                }
            }

            // Layers are taken from the span's first frame only.
            int[] counts = bucketCounts;
            for (int offset = 0; offset < 15; offset++) {
                counts[offset] = 0;
            }

            int[] edges = edgeInfo;
            int layerOffset = cellStride * prevFrame * 2;
            int eOff = layerOffset;
            int notDefault = 0;
            for (int cell = 0; cell < cellCount; cell++) {
                int layerValue = edges[eOff + 1];
                // Stays zero only if every cell's stored layer equals 7, that is, a raw layer of
                // 0.
                notDefault |= layerValue - 7;
                counts[layerValue]++;
                eOff += 2;
            }

            // Order cells by layer (counting sort) unless all share the default layer.
            byte[] order = sortOrder;
            // All cells share one layer here, so the order is the identity.
            if (notDefault == 0) {
                for (int cell = 0; cell < cellCount; cell++) {
                    order[cell] = (byte) cell;
                }
            } else {
                int[] offsets = bucketOffsets;
                offsets[0] = 0;
                int sum = 0;
                // Prefix sums give each bucket its first slot. Placing cells in index order keeps
                // the sort stable, so equal layers keep cell order.
                for (int bucket = 1; bucket < 15; bucket++) {
                    sum += counts[bucket - 1];
                    offsets[bucket] = sum;
                }
                for (int cell = 0; cell < cellCount; cell++) {
                    order[offsets[edges[layerOffset + 1]]++] = (byte) cell;
                    layerOffset += 2;
                }
            }

            int ca = cellBase;
            int out = bi;
            for (int index = 0; index < cellCount; index++) {
                // Masked to undo byte sign extension for cells 128..255.
                int cell = order[index] & 0xFF;
                int cellOff = cell * 9 + ca;
                int header = cells[cellOff];
                int frameId = header & 0xFFFF;
                // Hidden cells get no quad.
                if ((header >> 16 & 0x80) == 0) {
                    int pivot = cells[cellOff + 1];
                    int regionOffset = frameId * 4;
                    short srcX = frameRegion[regionOffset];
                    short srcY = frameRegion[regionOffset + 1];
                    short srcWidth = frameRegion[regionOffset + 2];
                    short srcHeight = frameRegion[regionOffset + 3];
                    currentSprite = framePages[frameId];
                    int pageOffset = currentSprite * 2;
                    short pageWidth = pageSizes[pageOffset];
                    short pageHeight = pageSizes[pageOffset + 1];
                    // Corners lie relative to the pivot: from minus the pivot to that plus the
                    // frame's width and height.
                    int originX = 0 - (pivot << 8 >> 20);
                    int originY = 0 - (pivot << 20 >> 20);

                    float texWidth = pageWidth;
                    // UVs are the frame's region divided by its page size, which comes from
                    // set.frameIds at sprite * 2.
                    float u0 = srcX / texWidth;
                    float texHeight = pageHeight;
                    float v0 = srcY / texHeight;
                    float u1 = (srcX + srcWidth) / texWidth;
                    float v1 = (srcY + srcHeight) / texHeight;
                    float left = originX;
                    float top = originY;
                    float right = originX + srcWidth;
                    float bottom = originY + srcHeight;

                    int cellsPerFrame = cellStride;
                    // Start pose from the span's first frame, read from its vertexData and
                    // edgeInfo slots.
                    int fromCell = prevFrame * cellsPerFrame + cell;
                    int fromData = fromCell * 8;
                    int colorFrom = edges[fromCell * 2];
                    float[] data = vertexData;
                    float fromX = data[fromData];
                    float fromY = data[fromData + 1];
                    float fromScaleX = data[fromData + 2];
                    float fromScaleY = data[fromData + 3];
                    float fromRotation = data[fromData + 6];
                    float fromShear = data[fromData + 7];
                    float fromCos = data[fromData + 4];
                    float fromSin = data[fromData + 5];

                    // End pose from the frame where the span ends, which may be the next span's
                    // start or the frame at index frameCount.
                    int toCell = cellsPerFrame * spanEnd + cell;
                    int toData = toCell * 8;
                    int colorTo = edges[toCell * 2];
                    float toX = data[toData];
                    float toY = data[toData + 1];
                    float toScaleX = data[toData + 2];
                    float toScaleY = data[toData + 3];
                    float toRotation = data[toData + 6];
                    float toShear = data[toData + 7];

                    // A quad is written only if a color is nonzero at either end and at least one
                    // end has both scales above 0.01 in magnitude.
                    if ((colorFrom != 0 || colorTo != 0)
                            && (!(Math.abs(fromScaleX) <= 0.01F) && !(Math.abs(fromScaleY) <= 0.01F)
                            || !(Math.abs(toScaleX) <= 0.01F) && !(Math.abs(toScaleY) <= 0.01F))) {
                        int span = spanEnd - prevFrame;
                        // For spans longer than one frame, the end rotation is taken from the
                        // frame right after the start.
                        if (span > 1) {
                            int nextData = (cellStride * nextFrame + cell) * 8;
                            toRotation = vertexData[nextData + 6];
                        }
                        // Shortest rotation step, extrapolated over the whole span.
                        float delta = (float) Math.IEEEremainder(toRotation - fromRotation, 6.2831855F);
                        if (delta > 3.1415927F) {
                            delta -= 6.2831855F;
                        } else if (delta < -3.1415927F) {
                            delta += 6.2831855F;
                        }
                        // The one-frame step is extrapolated linearly over the span. Starting at 0
                        // with a step of 0.1 over a 4-frame span gives an end angle of 0.4.
                        double angle = delta * span + fromRotation;
                        float cosA = (float) Math.cos(angle);
                        float sinA = (float) Math.sin(angle);

                        // Start matrix A built from the stored cos and sin, scales and shear.
                        float a00 = fromCos * fromScaleX;
                        float cosScaleY = fromCos * fromScaleY;
                        float sinScaleY = fromScaleY * fromSin;
                        float a01 = cosScaleY * fromShear - sinScaleY;
                        float a10 = fromSin * fromScaleX;
                        float a11 = sinScaleY * fromShear + cosScaleY;

                        // End matrix B uses the extrapolated angle together with the end frame's
                        // scales and shear.
                        float b00 = cosA * toScaleX;
                        float toCosScaleY = cosA * toScaleY;
                        float toSinScaleY = toScaleY * sinA;
                        float b01 = toCosScaleY * toShear - toSinScaleY;
                        float b10 = sinA * toScaleX;
                        float b11 = toSinScaleY * toShear + toCosScaleY;

                        // Relative transform from the start pose to the end pose.
                        float det = a00 * a11 - a01 * a10;
                        float inv00 = a11 / det;
                        float inv01 = -a01 / det;
                        float inv10 = -a10 / det;
                        float inv11 = a00 / det;
                        // R = B * A⁻¹, the change that takes the start pose to the end pose.
                        float r00 = b01 * inv10 + b00 * inv00;
                        float r01 = b01 * inv11 + b00 * inv01;
                        float r10 = inv10 * b11 + inv00 * b10;
                        float r11 = b11 * inv11 + b10 * inv01;
                        // R is split into signed x scale (length of its first column times the
                        // sign of the determinant), y scale, shear and angle. This matches the
                        // decomposition in evaluateFrame.
                        float relDet = r00 * r11 - r01 * r10;
                        float sign = Math.copySign(1.0F, relDet);
                        float relScaleX = (float) Math.sqrt(r10 * r10 + r00 * r00) * sign;
                        float relScaleY = relDet / relScaleX;
                        float relShear = (r11 * r10 + r01 * r00) / relDet;
                        float relAngle = (float) Math.atan2(r10 * sign, sign * r00);

                        // Corner offsets are transformed by A without translation. The start point
                        // and the delta to the end point go into the vertex separately.
                        float leftX = left * a00;
                        float topX = top * a01;
                        float leftY = left * a10;
                        float topY = top * a11;
                        // Vertex order is top-left, top-right, bottom-left, bottom-right, four
                        // vertices per quad.
                        writeVertices(g, out, leftX + topX, leftY + topY, u0, v0, colorFrom, colorTo,
                                relScaleX, relScaleY, relShear, relAngle, fromX, fromY, toX, toY);
                        float rightX = a00 * right;
                        float rightY = right * a10;
                        writeVertices(g, out + 1, rightX + topX, rightY + topY, u1, v0, colorFrom, colorTo,
                                relScaleX, relScaleY, relShear, relAngle, fromX, fromY, toX, toY);
                        int lastVertex = out + 3;
                        float bottomX = bottom * a01;
                        float bottomY = bottom * a11;
                        writeVertices(g, out + 2, leftX + bottomX, leftY + bottomY, u0, v1, colorFrom, colorTo,
                                relScaleX, relScaleY, relShear, relAngle, fromX, fromY, toX, toY);
                        out += 4;
                        writeVertices(g, lastVertex, rightX + bottomX, rightY + bottomY, u1, v1, colorFrom, colorTo,
                                relScaleX, relScaleY, relShear, relAngle, fromX, fromY, toX, toY);
                    }
                }
            }

            // Quads of this span are contiguous from the span's first vertex.
            int written = out - bi;
            int quads = written / 4;
            // Quad count in the top byte and first vertex (stride + bi) in the low 24 bits, so at
            // most 255 quads fit per span.
            int rangeWord = quads << 24 | (stride + bi);
            if (written > 0) {
                maxSpan = Math.max(quads, maxSpan);
                int infoOffset = prevFrame * 7 + baseOffset;
                // Range number in the top byte, then start and end frame in 12 bits each.
                // drawFrame decodes these to find the fraction through the span.
                int spanWord = range << 24 | prevFrame << 12 | spanEnd;
                // Each frame of the span gets the same two words, so a lookup by any frame finds
                // its span.
                for (; prevFrame < spanEnd; prevFrame++) {
                    dataIndices[infoOffset] = spanWord;
                    dataIndices[infoOffset + 1] = rangeWord;
                    infoOffset += 7;
                }
            }
            // On reaching the range's end, move to the next range. The method returns once all
            // nFrames ranges are done.
            if (spanEnd == rEnd) {
                range++;
                if (range == nFrames) {
                    // The page of the last visible cell visited; drawRange binds this page for
                    // every quad.
                    currentPage = currentSprite;
                    return out;
                }
                rEnd = rangeStarts[rangeIdx + range + 1];
            }
            // The next span starts where this one ended, and its vertices follow straight on.
            prevFrame = spanEnd;
            bi = out;
        }
    }

    /**
     * Writes only the translation of the shared drawTransform; its linear part keeps whatever it
     * holds.
     */
    public final void drawAt(float time, int x, int y, int blendMode) {
        Transform2D transform = drawTransform;
        transform.m02 = x;
        transform.m12 = y;
        drawFrame(time, transform, blendMode);
    }

    /**
     * Draws frame under the 16.16 transform state.
     */
    public final void drawWithState(int frame, ColorState state, int colorIndex) {
        // Sets the registry transform from the state; drawFrame then sets it again from
        // GameRegistry.transform.
        GameRegistry.setTransform(state);
        drawFrame(frame, GameRegistry.transform, colorIndex);
    }

    /**
     * Looks up the span of the time's frame and draws its quads with the fraction through the span
     * as blend alpha.
     */
    public final void drawFrame(float deltaTime, Transform2D matrix, int colorIndex) {
        // Clamping to frameCount, not frameCount - 1, lets the last frame reach alpha 1.
        float clamped = AppUtil.clampFloat(deltaTime, 0.0F, frameCount);
        // With frameCount 10, time 10 gives frame 9; time 6 in span 4..8 gives alpha (6-4)/(8-4) =
        // 0.5.
        int frame = Math.min((int) clamped, frameCount - 1);
        int[] info = cellInfo;
        int offset = frame * 7 + baseOffset;
        int spanWord = info[offset];
        int rangeWord = info[offset + 1];
        int spanStart = spanWord >> 12 & 0xFFF;
        int spanEnd = spanWord & 0xFFF;
        int firstIndex = rangeWord & 0xFFFFFF;
        // Six indices per quad. A zero count means the span emitted no quads, so nothing is drawn.
        int indexCount = (rangeWord >> 24 & 0xFF) * 6;
        if (indexCount == 0) {
            return;
        }
        GameRegistry.setTransform(matrix);
        drawRange((clamped - spanStart) / (spanEnd - spanStart), firstIndex, indexCount, colorIndex);
    }

    /**
     * Draws one quad of frame 0's range at alpha 0, which is the start pose.
     */
    public final void drawQuad(int quad, Transform2D matrix, int colorIndex) {
        int offset = Math.min(0, frameCount - 1) * 7 + baseOffset;
        // Four vertices per quad, added to the range's first vertex.
        int firstIndex = quad * 4 + (cellInfo[offset + 1] & 0xFFFFFF);
        GameRegistry.setTransform(matrix);
        drawRange(0.0F, firstIndex, 6, colorIndex);
    }

    /**
     * Sets the figures program and its alpha, binds the current page texture and both buffers, and
     * issues one indexed draw.
     */
    public final void drawRange(float alpha, int firstIndex, int indexCount, int colorIndex) {
        ResampleFilter shader = ResampleFilter.figuresInstance;
        GameRegistry.currentProgram = shader;
        shader.params.a = alpha;
        // Marks the program's parameters as changed after writing alpha.
        shader.dirtyFlags |= 0x40;
        AnimationSet set = figureSet;
        short page = currentPage;
        TextureTarget sb = set.sprites[page].texture;
        GameRegistry.setColor(colorIndex);
        GameRegistry.setSource(sb);
        GameRegistry.bindIndexBuffer(paintA, 0);
        GameRegistry.bindVertexBuffer(paintB, firstIndex);
        GameRegistry.drawIndexed(indexCount);
        // The default program is restored afterwards so that later draws do not use the figures
        // program.
        GameRegistry.currentProgram = GameRegistry.defaultProgram;
    }

    /** Loads the packed bounds of the first frame into {@link #boundsA}. */
    public final void loadBounds() {
        // Points at frame 0's record when frameCount is at least 1.
        int offset = Math.min(0, frameCount - 1) * 7 + baseOffset;
        int[] info = cellInfo;
        int min = info[offset + 2];
        int max = info[offset + 3];
        BoundingBox bounds = boundsA;
        // Arithmetic shift and the short cast sign-extend each 16-bit half, reversing the packing
        // done in updateBounds.
        bounds.left = min >> 16;
        bounds.top = (short) (min & 0xFFFF);
        bounds.right = max >> 16;
        bounds.bottom = (short) (max & 0xFFFF);
    }

    /**
     * Evaluates all keyframe channels of every cell at {@code frame} and stores the
     * resulting color, layer and world pose of each cell.
     */
    public final void evaluateFrame(int frame) {
        // Overwrites this frame's slots in edgeInfo, vertexData and dirtyBits for every cell up to
        // cellCount.
        int[] cells = AnimatedMesh.cells;
        int cellOff = cellBase;
        short[] keyTimes = AnimatedMesh.keyTimes;
        float[] keyValues = AnimatedMesh.keyValues;
        short[] channelOps = AnimatedMesh.channelOps;
        short[] channelIndex = AnimatedMesh.channelIndex;
        // Builds the shared AppUtil.crcTable once, the first time it is found null.
        if (AppUtil.crcTable == null) {
            // CRC-32 lookup table (reflected polynomial 0xEDB88320).
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int crc = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 1) != 0) {
                        crc = crc >>> 1 ^ 0xEDB88320;
                    } else {
                        crc >>>= 1;
                    }
                }
                table[n] = crc;
            }
            AppUtil.crcTable = table;
        }

        // Slot offsets for this frame. They advance by 2 and 8 per cell in step with the nine-int
        // cell records.
        int frameBase = cellStride * frame;
        int edgeOffset = frameBase * 2;
        int dataOffset = frameBase * 8;
        int dirty = 0;
        for (int cell = 0; cell < cellCount; cell++) {
            // Channel count in the top byte and the start in channelIndex in the low 24 bits.
            int channelWord = cells[cellOff + 8];
            int channelCount = channelWord >> 24 & 0xFF;
            int channelStart = channelWord & 0xFFFFFF;
            int header = cells[cellOff];
            // A parent byte of 255 marks a root cell.
            int parent = header >> 24 & 0xFF;
            int flags = header >> 16;
            // The arithmetic shift keeps the layer signed.
            int layerValue = cells[cellOff + 1] >> 24;
            int color = cells[cellOff + 2];
            // Base values are 16.16 fixed point, so 0x10000 is 1.0. Rotation is in degrees.
            float scaleX = cells[cellOff + 3] / 65536.0F;
            float scaleY = cells[cellOff + 4] / 65536.0F;
            float rotation = cells[cellOff + 5] / 65536.0F;
            float x = cells[cellOff + 7] / 65536.0F;
            float y = cells[cellOff + 6] / 65536.0F;

            for (int channel = 0; channel < channelCount; channel++) {
                // Each channel record is three shorts: op (key count in the low byte, target above
                // it), key-time start and key-value start.
                int opOffset = (channelIndex[channelStart + channel] & 0xFFFF) * 3;
                short op = channelOps[opOffset];
                int timeStart = channelOps[opOffset + 1] & 0xFFFF;
                int valueStart = channelOps[opOffset + 2] & 0xFFFF;
                int keyCount = op & 0xFF;
                short firstTime = keyTimes[timeStart];
                short lastTime = keyTimes[timeStart + keyCount - 1];
                float value;
                // Before the first key or after the last, the end value is held.
                if (frame <= firstTime) {
                    value = keyValues[valueStart];
                } else if (frame >= lastTime) {
                    value = keyValues[valueStart + keyCount - 1];
                } else {
                    // Binary search for the key interval containing the frame, then interpolate.
                    int high = keyCount - 1;
                    // Keys at 0, 10, 20 with values 0, 1, 3 and frame 15: mid 1 finds 10 <= 15 <
                    // 20, so the value is (3-1)*(15-10)/10+1 = 2.
                    int mid = high / 2;
                    int low = 0;
                    while (true) {
                        int timeOffset = timeStart + mid;
                        short t0 = keyTimes[timeOffset];
                        if (frame < t0) {
                            high = mid;
                        } else {
                            short t1 = keyTimes[timeOffset + 1];
                            if (frame < t1) {
                                int valueOffset = valueStart + mid;
                                float v0 = keyValues[valueOffset];
                                // Linear blend between the two keys that bracket the frame.
                                value = (keyValues[valueOffset + 1] - v0) * (frame - t0) / (t1 - t0) + v0;
                                break;
                            }
                            low = mid;
                        }
                        mid = (low + high) / 2;
                    }
                }

                // Target 0 sets the layer, 1–5 set scaleX, scaleY, rotation in degrees, x and y,
                // and 6–9 set the color bytes from high to low. Any other target is ignored.
                switch (op >> 8) {
                    case 0:
                        layerValue = (int) value;
                        break;
                    case 1:
                        scaleX = value;
                        break;
                    case 2:
                        scaleY = value;
                        break;
                    case 3:
                        rotation = value;
                        break;
                    case 4:
                        x = value;
                        break;
                    case 5:
                        y = value;
                        break;
                    case 6:
                        // A 0..1 value becomes one byte: 0.5 rounds to 128.
                        color = Math.round(value * 255.0F) << 24 | (color & 0xFFFFFF);
                        break;
                    case 7:
                        color = Math.round(value * 255.0F) << 16 | (color & 0xFF00FFFF);
                        break;
                    case 8:
                        color = Math.round(value * 255.0F) << 8 | (color & 0xFFFF00FF);
                        break;
                    case 9:
                        color = Math.round(value * 255.0F) | (color & ~0xFF);
                        break;
                    default:
                        break;
                }
            }

            // Shifted into bucket range 0..14; emitQuads indexes 15 buckets with it.
            layerValue += 7;
            float radians = rotation / 180.0F * 3.1415927F;
            double angle = radians;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            int packedColor = Drawable.packColor(color, flags & 1);
            // Magnitude is raised to at least 0.01 with its sign kept, so 0.003 becomes 0.01 and
            // -0.003 becomes -0.01.
            float safeScaleX = Math.copySign(Math.max(Math.abs(scaleX), 0.01F), scaleX);
            float safeScaleY = Math.copySign(Math.max(Math.abs(scaleY), 0.01F), scaleY);
            float shear;
            // Parented cells compose with the parent's world pose.
            if (parent != 255) {
                // Reads the parent's slot of this same frame, so a parent must come earlier in
                // cell order to have been written in this call.
                int parentData = (cellStride * frame + parent) * 8;
                float[] data = vertexData;
                float parentScaleX = data[parentData + 2];
                float parentScaleY = data[parentData + 3];
                float parentShear = data[parentData + 7];
                float parentCos = data[parentData + 4];
                float parentSin = data[parentData + 5];
                float parentX = data[parentData];
                float parentY = data[parentData + 1];

                Transform2D pt = parentTransform;
                pt.m02 = parentX;
                pt.m12 = parentY;
                pt.m00 = parentCos * parentScaleX;
                float cosScaleY = parentCos * parentScaleY;
                float sinScaleY = parentScaleY * parentSin;
                pt.m01 = cosScaleY * parentShear - sinScaleY;
                pt.m10 = parentSin * parentScaleX;
                pt.m11 = sinScaleY * parentShear + cosScaleY;

                Transform2D lt = localTransform;
                lt.m02 = x;
                lt.m12 = y;
                float l00 = cosA * safeScaleX;
                lt.m00 = l00;
                float l01 = -sinA * safeScaleY;
                lt.m01 = l01;
                float l10 = sinA * safeScaleX;
                lt.m10 = l10;
                float l11 = cosA * safeScaleY;
                lt.m11 = l11;

                // World = parent * local, where local is rotation times scale without shear.
                float p00 = pt.m00;
                float p01 = pt.m01;
                float w00 = p01 * l10 + p00 * l00;
                float w01 = p01 * l11 + p00 * l01;
                float worldX = p01 * y + p00 * x + pt.m02;
                float p10 = pt.m10;
                float p11 = pt.m11;
                float w10 = l10 * p11 + l00 * p10;
                float w11 = l11 * p11 + l01 * p10;
                y = p11 * y + p10 * x + pt.m12;
                pt.m00 = w00;
                pt.m01 = w01;
                pt.m02 = worldX;
                pt.m10 = w10;
                pt.m11 = w11;
                pt.m12 = y;

                // Flag 0x20 keeps the local rotation, flag 0x40 keeps the local scale.
                if ((flags & 0x60) != 0x60) {
                    // World matrix is split into signed scaleX, scaleY, rotation and shear, in the
                    // same way emitQuads splits its relative matrix.
                    float det = w00 * w11 - w01 * w10;
                    float sign = Math.copySign(1.0F, det);
                    float worldScaleX;
                    float worldScaleY;
                    float worldRotation;
                    float worldCos;
                    float worldSin;
                    // A near-singular world matrix yields zero scales, which updateBounds then
                    // skips.
                    if (Math.abs(det) > 1e-06F) {
                        shear = (w11 * w10 + w01 * w00) / det;
                        worldScaleX = (float) Math.sqrt(w10 * w10 + w00 * w00) * sign;
                        worldScaleY = det / worldScaleX;
                        worldRotation = (float) Math.atan2(w10 * sign, sign * w00);
                        double worldAngle = worldRotation;
                        worldCos = (float) Math.cos(worldAngle);
                        worldSin = (float) Math.sin(worldAngle);
                    } else {
                        worldCos = 1.0F;
                        worldScaleY = 0.0F;
                        worldScaleX = 0.0F;
                        worldRotation = 0.0F;
                        shear = 0.0F;
                        worldSin = 0.0F;
                    }
                    // Sine follows the chosen rotation, world or local, so cos and sin stay
                    // paired.
                    if ((flags & 0x20) == 0) {
                        sinA = worldSin;
                    } else {
                        worldRotation = radians;
                        worldCos = cosA;
                    }
                    if ((flags & 0x40) == 0) {
                        safeScaleY = worldScaleY;
                        safeScaleX = worldScaleX;
                    }
                    radians = worldRotation;
                    x = worldX;
                    cosA = worldCos;
                } else {
                    x = worldX;
                    shear = 0.0F;
                }
            } else {
                // Root cells are never sheared, so they never set the dirty bit.
                shear = 0.0F;
            }

            int[] edges = edgeInfo;
            edges[edgeOffset] = packedColor;
            edges[edgeOffset + 1] = layerValue;
            float[] data = vertexData;
            data[dataOffset] = x;
            data[dataOffset + 1] = y;
            data[dataOffset + 2] = safeScaleX;
            data[dataOffset + 3] = safeScaleY;
            data[dataOffset + 4] = cosA;
            data[dataOffset + 5] = sinA;
            data[dataOffset + 6] = radians;
            data[dataOffset + 7] = shear;
            // Only visible sheared cells mark the frame for emitQuads' single-frame spans.
            dirty |= shear != 0.0F && (flags & 0x80) == 0 ? 1 : 0;

            cellOff += 9;
            edgeOffset += 2;
            dataOffset += 8;
        }

        // One bit per frame: set when any visible cell is sheared in this frame.
        int[] bits = dirtyBits;
        // Frame 37 maps to word 1, bit 5. The bit is cleared first, then set from dirty.
        int bit = frame & 0x1F;
        int word = frame / 32;
        bits[word] = dirty << bit | bits[word] & ~(1 << bit);
    }
}
