package api;

import com.google.android.gms.common.api.internal.BasePendingResult;

import client.GameRegistry;

/**
 * Stand-in for Play services' plain pending result (not rebuilt here): its result is set by the
 * caller with m0.
 */
public final class SimplePendingResult extends BasePendingResult {
   public SimplePendingResult(GameRegistry registry, int kind) {
   }
}
