package app.game;

// One keyframe: a time range with offsets, weights and a target.
public final class KeyframeData extends mojo.Datum {
    public short flags;  // optional
    public short startTime;
    public short endTime;
    public short[] offsets;
    public short[] weights;
    public Actor track;

    @Override
    public final void readDatum(mojo.BitStreamReader r) {
        boolean hasExtra = r.readBoolean();
        // Without the flag, flags keeps its current value.
        if (hasExtra) flags = (short) r.readUnsignedShort();
        // Read unsigned but stored in a short, so values above 32767 turn negative.
        startTime = (short) r.readUnsignedShort();
        endTime = (short) r.readUnsignedShort();
        offsets = r.readShortArray();
        weights = r.readShortArray();
        track = (Actor) r.readDatumRef();
        // post-read: scale offsets by 32
        for (int j = 0; j < offsets.length; j++) {
            // The result is narrowed back to short, so only offsets from -1024 to 1023 survive.
            // For example, 100 becomes 3200.
            offsets[j] = (short) (offsets[j] << 5);
        }
    }
}
