package mojo;

/**
 * A record read from game data, and the base of pooled game objects. table holds every record
 * of the data set by id. Pooled copies: allocate takes a free instance from the pool of the
 * prototype this one came from (or of this one), release gives it back, assign copies the
 * settings of another record, copy makes a configured pooled copy.
 */
public class Datum extends EventTarget {
    public static Datum[] table;

    private Datum poolRoot;
    private Datum poolFree;
    private Datum poolNext;

    /**
     * A pooled instance configured from prototype's pool with the settings of source.
     */
    public static Datum copyOf(Datum prototype, Datum source) {
        Datum instance = prototype.allocate();
        instance.assign(source);
        return instance;
    }

    /**
     * Reads this record's fields; a record without fields of its own reads nothing.
     */
    public void readDatum(BitStreamReader reader) {
    }

    /**
     * A new empty instance of this record's class.
     */
    public Datum newInstance() {
        try {
            return this.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the settings of source, a record of the same class; Datum itself holds none.
     */
    public void assign(Datum source) {
    }

    public Datum copy() {
        return copyOf(this, this);
    }

    public Datum allocate() {
        Datum root = this.poolRoot != null ? this.poolRoot : this;
        Datum instance = root.poolFree;
        if (instance != null) {
            root.poolFree = instance.poolNext;
            instance.poolNext = null;
        } else {
            instance = root.newInstance();
            instance.poolRoot = root;
        }
        return instance;
    }

    /**
     * Gives a pooled instance back to its pool; an instance from no pool is left alone.
     */
    public void release() {
        Datum root = this.poolRoot;
        if (root != null) {
            this.poolNext = root.poolFree;
            root.poolFree = this;
        }
    }
}
