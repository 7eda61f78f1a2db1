package app.game;

// A record type without data of its own.
public final class EmptyDatum extends BaseRecord {
    /**
     * Consumes nothing from the stream.
     */
    @Override public final void readDatum(mojo.BitStreamReader r) {}
}
