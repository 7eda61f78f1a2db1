package androidx.fragment.app;

/**
 * Stand-in for androidx's Fragment (not rebuilt here): app.fragment's errors only carry it as a type.
 * The served androidx.fragment is an AAR, which Maven puts on no class path, and its Fragment loads
 * only beside the lifecycle, savedstate, activity and core AARs.
 */
public class Fragment {
}
