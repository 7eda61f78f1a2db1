package com.android.billingclient.api;

/**
 * A list head of the collision grid (GameScreen2): a is the generation the list belongs to, b the
 * first node and c the last one.
 */
public final class s {
    public int a;
    public Object b;
    public Object c;
}
