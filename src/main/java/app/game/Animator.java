package app.game;

import mojo.Platform;

import net.hexage.reaper.MainActivity;

// Plays clips of an AnimatedMesh on a transformed sprite.
public final class Animator extends TransformSprite {
	public static final game.render.Transform2D scratchMatrix;
    public app.mesh.AnimatedMesh clip;  // current clip
    public int startFrame;
    public int endFrame;
    public int elapsed;  // elapsed ticks
    public int currentFrame;
    public short clipIndex;  // index of the clip in AnimatedMesh.instances
    public int loopFlag;  // xor mask, -1 when playing backwards
    public int frameStride;

    static {
        // Runs the constructor once when the class loads; the instance is not kept.
        new Animator();
        scratchMatrix = new game.render.Transform2D();
    }

    public final boolean isPlaying() { return this.elapsed <= this.endFrame; }

    // Advances the playback; returns false once the clip has run out.
    public final boolean step(int dt) {
        // Elapsed time is clamped to endFrame, so the last frame holds after the clip ends. With
        // loopFlag -1, x ^ -1 equals -x - 1, so frames count down from startFrame. Forward
        // example: stride 30 and elapsed 35 give startFrame + 5.
        int clamped = Math.min(this.elapsed += dt, this.endFrame);
        this.currentFrame = this.startFrame + (clamped % this.frameStride ^ this.loopFlag);
        return this.elapsed <= this.endFrame;
    }
    /**
     * A stride of 1 keeps the modulo in step from dividing by zero before setRange is called.
     */
    public Animator() { clipIndex = -1; elapsed = 1; frameStride = 1; }

    // Advances the playback by the frame time.
    public final void advance() { this.step(mojo.GameHost.touchCounter); }

    // Plays the clip at the given index, repeating it the given number of times.
    public final void playFrom(int startTime, int duration) {
        int clip = startTime;
        this.clipIndex = (short) clip;
        app.mesh.AnimatedMesh clipRec = app.mesh.AnimatedMesh.instances[clip];
        this.clip = clipRec;
        this.setRange(clipRec.firstFrame, clipRec.lastFrame, duration, false);
    }
    // draws the clip at (x, y)
    public final void drawAt(float x, float y) {
        int target = mojo.Drawable.packColor(animFrame, blendMode);
        game.render.Transform2D ts = scratchMatrix;
        ts.m02 = x;
        ts.m12 = y;
        float ft = GameHelpers.toFloatUnits(this.currentFrame);
        this.clip.drawFrame(ft, ts, target);
    }
    // plays the clip at the given index with its own repeat count
    public final void playClip(int index) {
        this.clipIndex = (short) index;
        app.mesh.AnimatedMesh pd = app.mesh.AnimatedMesh.instances[index];
        this.clip = pd;
        this.setRange(pd.firstFrame, pd.lastFrame, pd.repeats, false);
    }
    // Starts the clip at a random point of its first pass, so copies do not move in step, and
    // leaves the clip's bounds in AnimatedMesh.boundsA.
    public final void randomizeFrame() {
        this.step(app.util.AppUtil.randomUpTo(this.frameStride - 1));
        this.clip.loadBounds();
    }
    // plays a uniformly chosen clip from an index list
    public final void playRandom(short[] range) {
        this.playFrom(range[app.util.AppUtil.randomUpTo(range.length - 1)], 1);
    }
    // Sets the frame range to play; a duration of 0 or less plays forever.
    public final void setRange(int start, int end, int duration, boolean reverse) {
        int startScaled = start;
        // The range is inclusive: start 10 and end 19 give 10 frames per pass.
        int durationScaled = end - startScaled + 1;
        // Example: 10 frames repeated 3 times end at toScreenUnits(30) - 1. A repeat count of 0 or
        // less sets endFrame to Integer.MAX_VALUE, so step keeps returning true.
        int durationMs = (duration > 0) ? GameHelpers.toScreenUnits(durationScaled * duration) - 1 : Integer.MAX_VALUE;
        this.startFrame = GameHelpers.toScreenUnits(startScaled);
        this.endFrame = durationMs;
        this.frameStride = GameHelpers.toScreenUnits(durationScaled);
        this.loopFlag = 0;
        if (reverse) {
            this.loopFlag = -1;  // start bound goes one past the clip's end
            // Works with loopFlag -1: step adds -x - 1, so the first frame shown is one unit
            // before end + 1.
            this.startFrame = GameHelpers.toScreenUnits(end + 1);
        }
        this.elapsed = 0;
        this.currentFrame = this.startFrame;
    }
    // Converts the frame stride into a duration.
    public final int computeDuration() {
        int totalTicks = this.frameStride;
        app.util2.TextBuilder game = GameHelpers.textureCache;
        // 7920 = 30 × 264, so this is frameStride / 264 truncated, the same 264 that advanceScroll
        // divides by. Strides above Integer.MAX_VALUE / 30 overflow.
        return (totalTicks * 30) / 7920;
    }

    // Takes the clip index of the source and resets the timing.
    @Override
    public final void assign(mojo.Datum o) {
        // clipIndex is the only field of this class taken from the source. The timing is reset
        // before copyFrom(r) runs.
        Animator r = (Animator) o;
        this.clipIndex = r.clipIndex;
        elapsed = 0;
        this.currentFrame = 0;
        this.loopFlag = 0;
        this.startFrame = 0;
        this.endFrame = 0;
        frameStride = 1;
        copyFrom(r);
    }

    @Override
    public final mojo.Datum newInstance() {
        return new Animator();
    }

    // Draws the current frame of the clip, if any.
    @Override
    public final void onUpdate () {
        float frame = GameHelpers.toFloatUnits(this.currentFrame);
        app.mesh.AnimatedMesh clip = this.clip;
        // A fresh Animator has no clip until playClip or playFrom runs, so it draws nothing.
        if (clip != null) {
            clip.drawFrame(frame, currentTransform(), -1);
        }
    }

    public final void drawBounds() {
        float ft = GameHelpers.toFloatUnits(this.currentFrame);
        game.render.Transform2D matrix = currentTransform();
        // Frames past the last one clamp to it. Each frame has 7 ints in cellInfo starting at
        // baseOffset. Entries 5 and 6 each pack two signed 16-bit values, high half first.
        int frame = Math.min((int) ft, clip.frameCount - 1);
        int[] cells = app.mesh.AnimatedMesh.cellInfo;
        int cell = frame * 7 + clip.baseOffset;
        int first = cells[cell + 5];
        int second = cells[cell + 6];
        app.mesh.AnimatedMesh.boundsA.setToTransformedBox(matrix, first >> 16, (short) (first & 0xFFFF), second >> 16, (short) (second & 0xFFFF));
    }

    // The sprite's fixed-point 16.16 transform as floats, in a shared scratch matrix.
    public final game.render.Transform2D currentTransform() {
        // 1.5258789e-05 is 1/65536, so 65536 becomes 1.0. The result is the shared
        // GameHelpers.colorWork matrix, overwritten by the next call, so callers must not keep it.
        game.render.Transform2D w = GameHelpers.colorWork;
        game.render.ColorState src = this.transform;
        w.m00 = src.scaleX * 1.5258789e-05f;
        w.m01 = src.skewY * 1.5258789e-05f;
        w.m02 = src.translateX * 1.5258789e-05f;
        w.m10 = src.skewX * 1.5258789e-05f;
        w.m11 = src.scaleY * 1.5258789e-05f;
        w.m12 = src.translateY * 1.5258789e-05f;
        return w;
    }

    // Appends the clip's polygons for the current frame to the region. Each contour
    // stores its bounds (minX, minY, maxX, maxY) followed by its closed vertex list.
    public final void appendGeometry(game.render.Region r) {
        float ft = GameHelpers.toFloatUnits(currentFrame);
        game.render.Transform2D matrix = currentTransform();
        // The top byte of colorFlags is the polygon count. Its low 24 bits index the first polygon
        // entry in indexBuffer.
        int count = clip.colorFlags >> 24;
        if (count == 0) return;
        float fr = app.util.AppUtil.clampFloat(ft, 0, clip.frameCount);
        int polygonInfo = clip.colorFlags;
        short[] points = app.mesh.AnimatedMesh.pointXY;
        int[] polygons = app.mesh.AnimatedMesh.indexBuffer;
        int outerBase = 0xffffff & polygonInfo;
        int stateInfo = clip.stateIndex;
        // innerBase is the total vertex count of the polygons; the capacity below reserves two
        // floats for each vertex.
        int innerBase = 0xff & (stateInfo >> 24);
        int myFrame = Math.min((int) fr, clip.frameCount - 1);
        int cellTime = app.mesh.AnimatedMesh.cellInfo[myFrame * 7 + clip.baseOffset + 4];
        // Entry 4 of the cell packs the keyframe index (top byte), the frame start (bits 12 to 23)
        // and the frame end (low 12 bits). Example: start 10, end 20 and frame 15 give t = 0.5.
        // Equal start and end give a non-finite t.
        int frameStart = 0xfff & (cellTime >> 12);
        float t = (fr - frameStart) / ((cellTime & 0xfff) - frameStart);
        // Each polygon has six transform values per keyframe, and the next keyframe's block lies
        // one stride further on.
        int stride = count * 6;
        int outerIdx = (cellTime >> 24 & 0xff) * stride + (0xffffff & stateInfo) * 6;
        int innerIdx = outerIdx + stride;
        int numContours = r.vertexCount;
        int maxContours = numContours + count;
        int[] pathData = r.contourOffsets;
        if (pathData == null || pathData.length < maxContours) {
            pathData = new int[maxContours];
            // Growth keeps the existing contours; only the entries in use are copied.
            if (numContours > 0) {
                MainActivity activity = Platform.activity;
                System.arraycopy(r.contourOffsets, 0, pathData, 0, numContours);
            }
            r.contourOffsets = pathData;
        }
        int flatPos = 0;
        if (r.vertexCount > 0) {
            int lastEntry = r.contourOffsets[r.vertexCount - 1];
            // A contour entry packs its vertex count, including the closing vertex, in the top
            // byte and its start in coords in the low 24 bits. The next contour starts 4 bound
            // floats plus 2 per vertex later. Example: 5 vertices starting at 0 put the next
            // contour at 14.
            flatPos = (lastEntry & 0xffffff) + (((lastEntry >> 24) & 0xff) << 1) + 4;
        }
        // Reserves room after the floats in use: 4 bounds and a closing vertex per polygon (count
        // × 6) plus two floats per vertex (innerBase × 2).
        int flatCapacity = count * 2 + (innerBase * 2 + count * 4) + flatPos;
        float[] flatVertices = r.vertexCoords;
        if (flatVertices == null || flatVertices.length < flatCapacity) {
            flatVertices = new float[flatCapacity];
            if (flatPos > 0) {
                MainActivity activity = Platform.activity;
                System.arraycopy(r.vertexCoords, 0, flatVertices, 0, flatPos);
            }
            r.vertexCoords = flatVertices;
        }
        for (int i = 0; i < count; i++) {
            float[] weights = app.mesh.AnimatedMesh.weights;
            game.render.Transform2D finalMatrix = app.mesh.AnimatedMesh.transformA;
            app.mesh.AnimatedMesh.extractLinearParams(finalMatrix,
                    t,
                    weights,
                    outerIdx + i * 6, innerIdx + i * 6,
                    matrix);
            int indexData = polygons[outerBase + i];
            int vertexCount = (indexData >> 24) & 0xff;
            int v = indexData & 0xffffff;
            float[] poly = r.vertexCoords;
            // Recomputed for each polygon because the previous one may have added a contour.
            int contourStart = 0;
            if (r.vertexCount > 0) {
                int prevContour = r.contourOffsets[r.vertexCount - 1];
                contourStart = (prevContour & 0xffffff) + (((prevContour >> 24) & 0xff) << 1) + 4;
            }
            int vertexStart = contourStart + 4;
            int k = vertexStart;
            float m0 = finalMatrix.m00;
            float m3 = finalMatrix.m01;
            float m6 = finalMatrix.m02;
            float m1 = finalMatrix.m10;
            float m4 = finalMatrix.m11;
            float m7 = finalMatrix.m12;
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int m = 0; m < vertexCount; m++) {
                float vx = (float) points[v++];
                float vy = (float) points[v++];
                final float worldX = vx * m0 + vy * m3 + m6;
                final float worldY = vx * m1 + vy * m4 + m7;

                poly[k++] = worldX;
                poly[k++] = worldY;
                minX = Math.min(minX, worldX);
                minY = Math.min(minY, worldY);
                maxX = Math.max(maxX, worldX);
                maxY = Math.max(maxY, worldY);
            }
            // skip polygons without area
            if (minX == maxX | minY == maxY) continue;

            // The maxContours sizing above guarantees room for this entry.
            r.contourOffsets[r.vertexCount++] = (vertexCount + 1) << 24 | contourStart;
            poly[contourStart] = minX;
            poly[contourStart + 1] = minY;
            poly[contourStart + 2] = maxX;
            poly[contourStart + 3] = maxY;
            // close the polygon with its first vertex
            poly[k] = poly[vertexStart];
            // contourStart + 5 holds the first vertex's y.
            poly[k + 1] = poly[contourStart + 5];
        }
    }

    public final void drawAnchor () {
        float fc = GameHelpers.toFloatUnits(this.currentFrame);
        game.render.Transform2D tm = currentTransform();
        int ci = Math.min((int) fc, clip.frameCount - 1);
        int[] d = app.mesh.AnimatedMesh.cellInfo;
        int cell = clip.baseOffset + ci * 7;
        // Entries 2 and 3 of the frame's cell, packed the same way as in drawBounds.
        int packed = d[cell + 3];
        int first = d[cell + 2];
        app.mesh.AnimatedMesh.boundsA.setToTransformedBox(tm, first >> 16, (short) (first & 0xFFFF), packed >> 16, (short) (packed & 0xFFFF));
    }

    @Override
    public final void readDatum(mojo.BitStreamReader r) {
        super.readDatum(r);
        // Only the index is read. The clip itself is looked up by playClip or playFrom.
        clipIndex = (short) r.readShort();
    }
}
