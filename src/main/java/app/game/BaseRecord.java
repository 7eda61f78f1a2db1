package app.game;

import mojo.Datum;

/**
 * Shared base for data records that carry a short priority.
 */
public abstract class BaseRecord extends Datum {
    public short priority;
}
