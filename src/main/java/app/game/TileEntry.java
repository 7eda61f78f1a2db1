package app.game;

// One animated tile of a TiledBackground.
public final class TileEntry {
    public short tileX;
    public short tileY;
    public short[] frames;  // clip indices to choose from
    /**
     * Created with the entry rather than read from the stream. TiledBackground scales, places and
     * drives it.
     */
    public final Animator animator = new Animator();
}
