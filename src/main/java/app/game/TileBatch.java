/*
 * Batches tiles into one quad geometry. Parallel per-tile arrays hold packed positions, a flip
 * index, a colour and a tile index, and a dirty range marks the tiles whose quads need rebuilding.
 * flushDirty rewrites only that range and uploads it to the buffer handle. reserve sizes the
 * arrays and buffers, and run just flushes.
 */
package app.game;

import app.mesh.AnimationSet;
import mojo.Base;
import mojo.GameRegistry;
import mojo.GeometryData;
import mojo.TextureTarget;
import mojo.Texture;

public final class TileBatch extends Base {
	/**
	 * Four (dx, dy) pairs picked by flip*2: 0 gives (1,0), 1 gives (0,1), 2 gives (-1,0) and 3
	 * gives (0,-1).
	 */
	public static final int[] DIRECTION_OFFSETS = new int[]{1, 0, 0, 1, -1, 0, 0, -1};
	public int directionIndex;
	public int[] packedX;
	public int[] packedY;
	public byte[] flips;
	public int[] colors;
	public short[] tileIndices;
	public short[] slotIndices;
	public short[] sortedIndices;
	public Texture vertexBuffer;
	public Texture bufferHandle;
	public GeometryData geometry;
	public boolean dirty;
	public int dirtyStart;
	public int dirtyEnd;
	public AnimationSet atlas;
	public TextureTarget renderer;

	public final void reserve(int capacity) {
		// directionIndex resets even for capacity 0, which otherwise changes nothing.
		this.directionIndex = 0;
		if (capacity != 0) {
			this.dirty = false;
			// Sentinel values mark an empty dirty range.
			this.dirtyStart = Integer.MAX_VALUE;
			this.dirtyEnd = Integer.MIN_VALUE;
			// Arrays are only reallocated when the current ones are too small
			if (this.slotIndices == null || capacity >= this.slotIndices.length) {
				this.packedX = new int[capacity];
				this.packedY = new int[capacity];
				this.flips = new byte[capacity];
				this.colors = new int[capacity];
				this.tileIndices = new short[capacity];
				this.slotIndices = new short[capacity];
				this.sortedIndices = new short[capacity];

				// sortedIndices starts as the identity order.
				for (int index = 0; index < capacity; ++index) {
					this.sortedIndices[index] = (short) index;
				}

				if (this.geometry == null) {
					this.geometry = new GeometryData();
				} else {
					this.geometry.release();
				}

				// Each tile owns four vertices, and the geometry and buffer are created with the
				// same vertex count and format value.
				this.geometry.allocate(capacity * 4, 8338);
				// The old buffer is emptied and released before its replacement is created.
				if (this.bufferHandle != null) {
					this.bufferHandle.size = 0;
					this.bufferHandle.handle.release();
				}

				this.bufferHandle = GameRegistry.createBuffer(capacity * 4, 8338);
				this.vertexBuffer = GameRegistry.createIndexBuffer(capacity);
			}

		}
	}

	public final void flushDirty() {
		if (this.dirty) {
			AnimationSet anim = this.atlas;
			short[] sizes = anim.frameIds;
			short[] sprites = anim.frameSprites;
			short[] bounds = anim.frameBounds;
			int start = this.dirtyStart;
			int end = this.dirtyEnd;
			// Tile i owns vertices 4i to 4i+3. For example, a dirty range of 3..5 rebuilds
			// vertices 12..23 and uploads 12 vertices.
			int firstVertex = start * 4;
			int vertex = firstVertex;

			for (int index = start; index <= end; ++index) {
				int packedPosX = this.packedX[index];
				int packedPosY = this.packedY[index];
				byte flip = this.flips[index];
				int color = this.colors[index];
				short tile = this.tileIndices[index];
				// packedX splits into a sign-preserving high half and a sign-extended low half,
				// and both are passed as the quad's position. packedY's halves are negated to form
				// the local top-left corner.
				int highX = packedPosX >> 16;
				short lowX = (short) (packedPosX & 65535);
				int highY = packedPosY >> 16;
				short lowY = (short) (packedPosY & 65535);
				// The tile's sprite picks a texture size pair from frameIds, and the bounds hold
				// four shorts per tile. UVs are bounds divided by texture size; for example, x 32
				// and width 16 on a 128-wide texture give u from 0.25 to 0.375.
				int sizeIndex = sprites[tile] * 2;
				short textureWidth = sizes[sizeIndex];
				short textureHeight = sizes[sizeIndex + 1];
				int boundsIndex = tile * 4;
				short boundsX = bounds[boundsIndex];
				short boundsY = bounds[boundsIndex + 1];
				short boundsWidth = bounds[boundsIndex + 2];
				short boundsHeight = bounds[boundsIndex + 3];
				int[] offsets = DIRECTION_OFFSETS;
				// The flip byte selects the direction pair, so it must be in 0..3.
				int direction = flip * 2;
				int left = 0 - highY;
				int top = 0 - lowY;
				float widthF = textureWidth;
				float heightF = textureHeight;
				this.geometry.setQuadTextured(vertex, highX, lowX, offsets[direction], offsets[direction + 1], left, top, left + boundsWidth, top + boundsHeight, boundsX / widthF, boundsY / heightF, (boundsX + boundsWidth) / widthF, (boundsY + boundsHeight) / heightF, color);
				vertex += 4;
			}

			this.bufferHandle.upload(this.geometry, firstVertex, firstVertex, (end - start + 1) * 4);
			// The range is cleared only after the upload, so the next change starts a fresh range.
			this.dirty = false;
			this.dirtyStart = Integer.MAX_VALUE;
			this.dirtyEnd = Integer.MIN_VALUE;
		}

	}

	@Override
	public final void run() {
		this.flushDirty();
	}
}
