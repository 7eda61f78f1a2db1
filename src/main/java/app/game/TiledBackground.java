package app.game;

import android.opengl.GLES20;

import mojo.Assets;
import mojo.GeometryData;

// A looping background: a backdrop image scaled to cover the viewport, a horizontally
// scrolling repeated texture strip and a set of animated tiles.
public final class TiledBackground extends mojo.Datum {
	public final game.render.Transform2D transform = new game.render.Transform2D();

    public mojo.Drawable atlas;
    public mojo.TextureTarget texture;  // texture of the scrolling strip
    public int scrollOffset;  // horizontal scroll offset (fixed-point 16.16)
    public int scrollSpeed;
    public TileEntry[] tiles;

    public static mojo.Texture quadMesh;  // quad of the scrolling strip
    public static int wrapPeriod;  // scroll wrap period (fixed-point 16.16)

    // Loads the backdrop (entry 1056) and the strip texture (entry 1057), then builds the
    // strip mesh and places the tiles.
    public final void load() {
    	// Loading runs once: a set atlas makes later calls return before any asset lookup or mesh
    	// rebuild.
    	if (atlas != null) return;
    	atlas = Assets.load(1056);
        texture = Assets.load(1057).texture;
        // repeat the strip texture in both directions
        if (texture.wrapS != 10497) {
            texture.wrapS = 10497;
            texture.bind();
            GLES20.glTexParameteri(3553, 10242, 10497);
            // Unbinds the texture and makes unit 0 (33984, GL_TEXTURE0) active again once the
            // parameter is set.
            GLES20.glBindTexture(3553, 0);
            GLES20.glActiveTexture(33984);
        }
        if (texture.wrapT != 10497) {
            texture.wrapT = 10497;
            texture.bind();
            GLES20.glTexParameteri(3553, 10243, 10497);
            GLES20.glBindTexture(3553, 0);
            GLES20.glActiveTexture(33984);
        }
        // Must run before advanceScroll. The scroll is taken modulo wrapPeriod, which stays 0
        // until buildMesh sets it, and modulo 0 throws ArithmeticException.
        buildMesh();
        advanceScroll();  // advances the scroll and the tile animations once
    }

    public final void draw(boolean highlight) {
    	mojo.GameRegistry.setProgram(null);
    	app.util2.TextBuilder textBuilder = GameHelpers.textureCache;
    	// smooth the backdrop only while it is scaled
    	boolean smoothing = mojo.GameRegistry.setFiltering(transform.m00 != 1.0f);
    	mojo.GameRegistry.setTransform(this.transform);
    	atlas.draw();
    	mojo.GameRegistry.setFiltering(smoothing);
    	if (!highlight) {
    		mojo.GameRegistry.setColor(-1);
    		mojo.GameRegistry.setSource(texture);
    		mojo.GameRegistry.bindVertexBuffer(quadMesh, 0);
    		// scrollOffset stays within one period of 0, so this value lies in (-2 × wrapPeriod,
    		// 0).
    		int wrappedOffset = scrollOffset - wrapPeriod;
    		// shift the strip's texture coordinates by the scroll offset
    		mojo.ShaderState.dirtyFlags |= 1;
    		game.render.Transform2D textureMatrix = mojo.ShaderState.textureMatrix;
    		textureMatrix.m02 = wrappedOffset / 65536.0f;
    		textureMatrix.m12 = 0 / 65536.0f;
    		mojo.ShaderState.currentTextureMatrix = textureMatrix;
    		mojo.GameRegistry.drawQuadAt(0);
    	}
        // Tiles are drawn after the strip so they appear over it.
        for (int b = 0; b < tiles.length; b++) {
            tiles[b].animator.onUpdate();
        }
        // when requested, dim the whole screen
        if (highlight) {
        	mojo.Sprites.drawSprite(-1610612736, 0, 0, mojo.GameHost.viewportWidth, mojo.GameHost.viewportHeight);
        }
    }

    // Scales the backdrop to the viewport, places the tiles and builds the strip quad.
    public final void buildMesh() {
        int viewportWidth = mojo.GameHost.viewportWidth;
        int viewportHeight = mojo.GameHost.viewportHeight;
        // to cover the viewport
        float coverScale = Math.max(viewportWidth / (float) this.atlas.width, viewportHeight / (float) this.atlas.height);
        transform.setScale(coverScale, coverScale);
        transform.m02 = 0;
        // Aligns the bottom edge of the scaled backdrop with the bottom of the viewport. A taller
        // image gets a negative offset and loses its top.
        transform.m12 = (viewportHeight - (int) (this.atlas.height * coverScale));
        int baseScale = (int) (coverScale * 65536.0f);  // fixed-point 16.16 cover scale
        for (int b = 0; b < tiles.length; b++) {
            TileEntry backdrop = tiles[b];
            int eX = (backdrop.tileX * baseScale);
            // Tile positions are backdrop pixels with y measured up from the bottom, turned into
            // 16.16 screen units. At scale 1.40625, a tileY of 100 lands 140.625 px above the
            // bottom.
            int eY = ((viewportHeight << 16) - (backdrop.tileY * baseScale));
            // size and place its animator
            TransformSprite childSprite = backdrop.animator;
            childSprite.setScale(baseScale, baseScale);
            childSprite.setPosition(eX, eY);
        }
        // Builds the quad that repeats the strip texture across the viewport.
        GeometryData quadGeo = new GeometryData();
        quadGeo.allocate(4, 8338);
        // This equals viewportHeight, so each repeat is square. A zero height makes the next line
        // divide by zero.
        int tileSize = (viewportHeight * 256) / 256;
        // Example: 1280x720 gives tileCount = ceil(1280 / 720) = 2 and wrapPeriod = 1440 << 16.
        // The quad is 2880 px wide with u running from 0 to 4.
        int tileCount = (viewportWidth + (tileSize - 1)) / tileSize;
        wrapPeriod = tileCount * tileSize << 16;  // the scroll wrap period
        int quadW = tileCount * 2 * tileSize;
        int quadH = viewportHeight;
        quadGeo.setQuad(0, 0, 0, quadW, quadH, 0, 0, tileCount * 2, 1, -1);
        // The strip buffer is static and shared by all instances. It is created once and refilled
        // on every build.
        if (quadMesh == null) {
            quadMesh = mojo.GameRegistry.createBuffer(4, 8338);
        }
        quadMesh.upload(quadGeo, 0, 0, 4);
        quadGeo.release();
    }

    // Advances the scroll by the frame time and restarts tile animations that have ended.
    public final void advanceScroll() {
    	int previousOffset = scrollOffset;
        int speed = scrollSpeed;
        app.util2.TextBuilder textBuilder = GameHelpers.textureCache;
        int unitsPerSecond = (mojo.GameHost.touchCounter << 16) / 264;  // fixed-point scroll velocity
        // Java's % keeps the sign of the sum, so a negative scrollSpeed gives offsets in
        // (-wrapPeriod, 0].
        scrollOffset = (previousOffset + app.util.AppUtil.fixedMultiply(unitsPerSecond, speed)) % wrapPeriod;
        for (int b = 0; b < tiles.length; b++) {
            TileEntry tile = tiles[b];
            int speedScale = mojo.GameHost.touchCounter;
            Animator anim = tile.animator;
            // step returns true while the clip still has time left.
            if (anim.step(speedScale)) continue;
            // the clip has ended: start another one and play its sound
            anim.playRandom(tile.frames);
            short clipIndex = anim.clipIndex;
            if (clipIndex >= 860 && clipIndex <= 862) {
            	SoundEffect.playRandomVariant(1193);
            }
            else if (clipIndex == 866) {
            	SoundEffect.playRandomVariant(1192);
            }
        }
    }

    @Override
    public final void readDatum(mojo.BitStreamReader r) {
        scrollSpeed = r.readInt();
        // A negative count throws NegativeArraySizeException. scrollOffset is not read here and
        // starts at 0.
        tiles = new TileEntry[r.readShort()];
        for (int b = 0; b < tiles.length; b++) {
            TileEntry entry = new TileEntry();
            entry.tileX = (short) r.readShort();
            entry.tileY = (short) r.readShort();
            entry.frames = r.readShortArray();
            tiles[b] = entry;
        }
    }
}
