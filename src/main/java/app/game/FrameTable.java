package app.game;

// A list of keyframes with the overall time range they cover.
public final class FrameTable extends mojo.Datum {
    public static KeyframeData[] tracks;
    public static int[] lookupTable;
    public KeyframeData[] keyframes;
    public int minTime;  // computed during read
    public int maxTime;  // computed during read
    public int version;

    @Override
    public final void readDatum(mojo.BitStreamReader r) {
        // the name is read but not kept
    	r.readAscii();
        this.version = r.readShort();
        this.minTime = Integer.MAX_VALUE;
        this.maxTime = Integer.MIN_VALUE;
        // A negative count throws NegativeArraySizeException.
        int count = r.readShort();
        this.keyframes = new KeyframeData[count];
        for (int i = 0; i < count; i++) {
            KeyframeData track = new KeyframeData();
            // Keyframes are read inline, not as references.
            track.readDatum(r);
            this.keyframes[i] = track;
            // Example: keyframes (10, 40) and (0, 25) give minTime 0 and maxTime 40.
            this.minTime = Math.min(this.minTime, track.startTime);
            this.maxTime = Math.max(this.maxTime, track.endTime);
        }
        // An empty table covers all time from 0 onward.
        if (count == 0) {
            this.minTime = 0;
            this.maxTime = Integer.MAX_VALUE;
        }
    }
}
