package app.games;

/**
 * Stand-in for the Play Games receiver of a call's result (not rebuilt here); only the type is used.
 */
public interface ResultSink {
}
