package app.metadata;

import androidx.fragment.app.a0_2;

import java.util.Collection;

public final class SortedListField extends ListFieldBase {
  /**
   * FieldRegistry registers this static as a cleaner at class load.
   */
  public static final a0_2 pool = new a0_2(11);

  public SortedListField(String name, Collection nested, Collection flags) {
    super(name, nested, flags);
  }
}
