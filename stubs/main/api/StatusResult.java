package api;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' Result (not rebuilt here): anything a call answers with a Status.
 */
public interface StatusResult {
   Status getStatus();
}
