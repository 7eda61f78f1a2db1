/*
 * Wraps a ResultSink fixed at construction and hands it back unchanged from the overridden b()
 * method.
 */
package app.util.identity;

import app.games.ResultSink;
import com.google.android.gms.games.internal.zzb;

public final class ResultHolder extends zzb {
    public final ResultSink value;

    public ResultHolder(ResultSink value) {
        this.value = value;
    }

    @Override
    public final ResultSink b() {
        return value;
    }
}
