/*
 * Builds one vertex buffer of textured quads from the animated tiles of one category in an item
 * list, ordered by posX. It then splits the horizontal extent into 128-pixel segments and records,
 * for each segment, the run of quads that may be visible while a view starts in it. drawLayer
 * issues a single indexed draw for the segment chosen by its key. build must run before drawLayer,
 * and dispose frees the vertex buffer.
 */
package app.game;

import app.mesh.AnimationSet;
import app.mesh.TileMap;
import app.util.AppUtil;
import game.render.BoundingBox;
import game.render.FixedBoundingBox;
import game.render.Transform2D;
import mojo.Base;
import mojo.GeometryData;
import mojo.Texture;
import mojo.Drawable;
import mojo.TextureTarget;

public final class SpriteBatch extends Base {

	public AnimatedTile[] items;
	public int count;
	public int[] sortKeys;
	public TextureTarget texture;
	public Texture vertexBuffer;
	public Texture primitiveBatch;
	public int[] depthRanges;
	public int maxDepth;

	public final Transform2D transform = new Transform2D();

	/**
	 * The upper 16 bits of depthKey act as a horizontal position, so 300 selects segment 2.
	 * Positions past maxDepth draw nothing, and when build found no tiles every position draws
	 * nothing.
	 */
	public final void drawLayer(Transform2D matrix, int depthKey) {

		if ((depthKey >> 16) > maxDepth) {
			return;
		}

		int segment = depthKey >> 16;
		segment /= 128;

		int word = depthRanges[segment];
		if (word == 0) {
			return;
		}

		mojo.GameRegistry.setTransform(matrix);
		mojo.GameRegistry.setColor(-1);
		mojo.GameRegistry.setSource(texture);
		mojo.GameRegistry.bindIndexBuffer(primitiveBatch, 0);
		// The low 24 bits of the segment word give the first vertex and the top byte gives the
		// quad count; six indices are drawn per quad.
		mojo.GameRegistry.bindVertexBuffer(vertexBuffer, word & 0xffffff);

		mojo.GameRegistry.drawIndexed((word >> 24 & 0xff) * 6);
	}

	public final void build(ItemList items, int category, float scale) {

		ChildHolder[] children = items.items;
		AnimatedTile[] animTiles = this.items;

		if (animTiles == null || animTiles.length < children.length) {
			animTiles = new AnimatedTile[children.length];
			this.items = animTiles;
		}

		int count = 0;

		for (int i = 0; i < children.length; i++) {

			ChildHolder child = children[i];
			// Only children of kind 34 whose CountRecord count equals category are used, and their
			// child is cast to AnimatedTile.
			if (child.kind != 34 || ((CountRecord)child).count != category) {
				continue;
			}

			AnimatedTile animTile = (AnimatedTile)child.child;

			// tiles with blend mode 1 are left out once loading is done
			if (GameApp.loadingDone && animTile.blendMode == 1) {
				continue;
			}

			animTiles[count++] = animTile;
		}

		this.count = count;

		// With no tiles, maxDepth -1 makes drawLayer return for every non-negative position, and
		// no buffers are created or uploaded.
		if (count == 0) {
			maxDepth = -1;
			return;
		}

		int[] indices = sortKeys;
		// Each tile takes two ints: its packed left and right screen edges, then the index of its
		// first vertex.
		if (indices == null || indices.length < count * 2) {
			indices = new int[count * 2];
			sortKeys = indices;
		}

		AppUtil.sort(this, this.items, 0, count);

		GeometryData data = new GeometryData();
		data.allocate(count * 4, 8338);

		AnimationSet animations = TileMap.animations;
		short[] frameIds = animations.frameIds;
		short[] frameSprites = animations.frameSprites;
		short[] frameBounds = animations.frameBounds;

		int indexPos = 0;
		int maxDepth = 0;

		int vertsNeeded = 0;

		for (int i = 0; i < count; i++) {

			AnimatedTile animTile = this.items[i];
			TileMap palette = animTile.palette;
			// tileData holds six shorts per tile, so the index is clamped to the last whole tile.
			int tile = Math.min(animTile.paletteIndex, palette.tileData.length / 6 - 1);
			int sprite = palette.getSpriteIndex( tile);

			int originX = -palette.tileData[tile * 6];
			int originY = -palette.tileData[tile * 6 + 1];

			// packed colour
			int color = Drawable.packColor(animTile.animFrame, animTile.blendMode);

			float scaleX = animTile.scaleX * 0x1p-16f;
			float scaleY = animTile.scaleY * 0x1p-16f;
			float sinA = animTile.sinAngle * 0x1p-16f;
			float cosA = animTile.cosAngle * 0x1p-16f;
			float posX = animTile.posX * 0x1p-16f;
			float posY = animTile.posY * 0x1p-16f;

			Transform2D m = transform;
			m.m00 = scaleX * sinA * scale;
			m.m01 = -(scaleY * cosA) * scale;
			m.m10 = scaleX * cosA * scale;
			m.m11 = scaleY * sinA * scale;
			m.m02 = posX * scale;
			m.m12 = posY * scale;

			int frame = sprite;
			int spriteId = frameSprites[frame];

			float width = frameIds[spriteId * 2];
			float height = frameIds[spriteId * 2 + 1];

			int boundPos = frame * 4;

			int left = frameBounds[boundPos];
			int top = frameBounds[boundPos + 1];

			int frameWidth = frameBounds[boundPos + 2];
			int frameHeight = frameBounds[boundPos + 3];

			// originX was negated, so the quad's left edge is the tile's first data value itself;
			// the same holds for the top.
			int quadLeft = 0 - originX;
			int quadTop = 0 - originY;

			// add the quad's vertices to the buffer
			data.setQuadMatrix(vertsNeeded, m, quadLeft, quadTop, quadLeft + frameWidth, quadTop + frameHeight,
					left / width, top / height, (left + frameWidth) / width, (top + frameHeight) / height, color);

			// screen-space horizontal extent of the transformed tile
			int paletteIndex = Math.min(tile, palette.tileData.length / 6 - 1);

			short[] bounds = TileMap.animations.frameBounds;
			short[] tileData = palette.tileData;

			int pos = paletteIndex * 6;

			int anchorX = tileData[pos];
			int anchorY = tileData[pos + 1];
			int boundsPos = tileData[pos + 2] * 4;

			int xOffset = tileData[pos + 3];
			int yOffset = tileData[pos + 4];

			int extentX = bounds[boundsPos + 2];
			int extentY = bounds[boundsPos + 3];

			xOffset = anchorX - xOffset;
			yOffset = anchorY - yOffset;

			int xMax = xOffset + extentX;
			int yMax = yOffset + extentY;

			FixedBoundingBox b = TileMap.transformBuffer;
			b.left = xOffset << 16;
			b.top = yOffset << 16;
			b.right = xMax << 16;
			b.bottom = yMax << 16;

			BoundingBox screen = TileMap.quadBuffer;
			// Shifting into 16.16 and back leaves the same integers; the box is then transformed
			// by this tile's matrix.
			screen.setToTransformedBox(m, b.left >> 16, b.top >> 16, b.right >> 16, b.bottom >> 16);

			// The left edge goes in the upper 16 bits and the right edge in the lower 16, so both
			// must lie within 0 to 65535; a left edge below 0 is clamped to 0.
			int x = (int)Math.max(screen.left, 0.0f);
			int y = (int)screen.right;

			indices[indexPos++] = x << 16 | y;
			indices[indexPos++] = vertsNeeded;

			maxDepth = Math.max(maxDepth, y);

			vertsNeeded += 4;
		}

		this.maxDepth = maxDepth;

		// Counts the 128-pixel segments up to and including the one holding the right edge, so a
		// right edge of 300 needs 3.
		maxDepth += 128;
		maxDepth /= 128;

		if (depthRanges == null || depthRanges.length < maxDepth) {
			depthRanges = new int[maxDepth];
		}

		for (int i = 0; i < maxDepth; i++) {

			int min = i * 128;
			// A segment takes every tile that overlaps the span from its start to a screen width
			// plus 128 beyond it, so any view whose left edge lies in the segment is covered. With
			// screenWidth 800, segment 1 spans 128 to 1056.
			int max = GameScreen2.screenWidth + min + 128;

			int big = Integer.MIN_VALUE;
			int small = Integer.MAX_VALUE;

			for (int j = 0; j < this.count; j++) {

				int word = sortKeys[j * 2 ];
				int depth = word >> 16 & 65535;

				if (depth <= max && (word & 65535) >= min) {

					word = sortKeys[j * 2 + 1];

					small = Math.min(small, word);
					// big ends one past the last vertex of the highest matching quad. With small 8
					// and big 20, the word holds 3 quads starting at vertex 8.
					big = Math.max(big, word + 4);
				}
			}

			if (small == Integer.MAX_VALUE) {
				depthRanges[i] = 0;
			} else {
				// quad count in the top byte, first vertex below it
				depthRanges[i] = (big - small) / 4 << 24 | small;
			}
		}

		Texture vertexBuffer = this.vertexBuffer;
		if (vertexBuffer == null) {
			// The existing buffer is kept when it can already hold vertsNeeded vertices; otherwise
			// its handle is released and a larger buffer is created.
			this.vertexBuffer = mojo.GameRegistry.createBuffer(vertsNeeded, 8338);
		} else if (vertexBuffer.capacity < vertsNeeded) {
			vertexBuffer.size = 0;
			vertexBuffer.handle.release();
			this.vertexBuffer = mojo.GameRegistry.createBuffer(vertsNeeded, 8338);
		}

		this.vertexBuffer.upload(data, 0, 0, vertsNeeded);
		data.release();

		this.primitiveBatch = mojo.GameRegistry.createIndexBuffer(count);

		// Every quad is drawn with the texture of the first sorted tile's first sprite.
		int sprite = frameSprites[this.items[0].palette.getSpriteIndex(0)];
		this.texture = animations.sprites[sprite].texture;
	}

	@Override
	public final int compare(Object a, Object b) {

		AnimatedTile x = (AnimatedTile)a;
		AnimatedTile y = (AnimatedTile)b;

		return x.posX - y.posX;
	}

	@Override
	public final void dispose() {
		texture = null;

		Texture vertexBuffer = this.vertexBuffer;
		if (vertexBuffer != null) {
			vertexBuffer.size = 0;
			vertexBuffer.handle.release();
			this.vertexBuffer = null;
		}
	}
}
