package app.game;

import mojo.Datum;

/**
 * Shared base for data records that carry their factory type id.
 */
public abstract class BaseRecord extends Datum {
    public short category;
}
