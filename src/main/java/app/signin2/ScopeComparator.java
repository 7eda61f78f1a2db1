/*
 * Orders Scope objects by their one-letter string field c using String.compareTo. The shared
 * SCOPE_COMPARATOR is built with kind 0, and compare never reads kind.
 */
package app.signin2;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

public final class ScopeComparator implements Comparator {
    public static final ScopeComparator SCOPE_COMPARATOR;
    public final int kind;

    static {
        ScopeComparator comparator = new ScopeComparator(0);
        SCOPE_COMPARATOR = comparator;
    }

    public ScopeComparator(int i) {
        super();
        this.kind = i;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        String first = ((Scope) o1).c;
        String second = ((Scope) o2).c;
        return first.compareTo(second);
    }
}
