package com.android.billingclient.api;

/**
 * A list head of the collision grid (GameScreen2): the generation the list belongs to, its first
 * node and its last one.
 */
public final class GridBucket {
    public int generation;
    public Object first;
    public Object last;
}
