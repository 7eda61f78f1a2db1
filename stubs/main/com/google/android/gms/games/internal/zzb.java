package com.google.android.gms.games.internal;

import app.games.ResultSink;

/**
 * Stand-in for a Play Games internal callback base (not rebuilt here): b() gives the sink that
 * results go to.
 */
public abstract class zzb {
   public abstract ResultSink b();
}
