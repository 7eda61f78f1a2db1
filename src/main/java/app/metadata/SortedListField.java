/*
 * List field with a static pool built from "sortedList", which FieldRegistry registers as a
 * cleaner.
 */
package app.metadata;

import com.google.android.gms.internal.drive.e0_2;

import java.util.Collection;

public final class SortedListField extends ListFieldBase {
  public static final e0_2 pool = new e0_2("sortedList");

  public SortedListField(String name, Collection nested, Collection flags) {
    super(name, nested, flags);
  }
}
