package mojo;

/**
 * A Modding value registered by group and name: its index, hash key and cached value (flags bit
 * 0 set once looked up).
 */
public final class Endpoint {
    public int index;
    public String group;
    public long key;
    public int flags;
    public Object value;
}
