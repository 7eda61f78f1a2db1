package com.android.billingclient.api;

/**
 * Stand-in for Play Games' set-steps call, merged under this name by the build (not rebuilt
 * here): achievement key b reaches at least c steps.
 */
public final class e_2 {
   public String b;
   public int c;
}
