package app.game;

import app.util2.ObjectStack;
import mojo.BitStreamReader;

/**
 * Placement kind 48: where a level's enemies of one lane appear, spread over width around the
 * child sprite (and up to heightRange above it in the air). table, mask and pending are filled
 * when the level starts. No reader shows its layout, so after the child come the lane as a byte,
 * a ground bit, then width and heightRange as shorts.
 */
public final class SpawnZone extends ChildHolder {
    public int lane;
    public boolean onGround;
    public int width;
    public int heightRange;
    public FrameTable table;
    public int mask;
    public final ObjectStack pending = new ObjectStack();

    @Override
    public final void readDatum(BitStreamReader in) {
        super.readDatum(in);
        lane = in.readByte();
        onGround = in.readBit();
        width = in.readShort();
        heightRange = in.readShort();
    }
}
