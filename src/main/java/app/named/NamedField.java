/*
 * Abstract base that holds a field name and returns it from toString. The one-argument constructor
 * passes the name to ObjectUtils.checkNotNull under the label fieldName before storing it; the
 * three-argument one stores it directly.
 */
package app.named;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import common.ObjectUtils;

public abstract class NamedField
{
  public final String name;

  public NamedField(String name)
  {
    ObjectUtils.checkNotNull(name, "fieldName");
    this.name = name;
    Collections.singleton(name);
    Collections.emptySet();
  }

  public NamedField(String name, Collection<?> first, Collection<?> second)
  {
    this.name = name;
    Collections.unmodifiableSet(new HashSet<>(first));
    Collections.unmodifiableSet(new HashSet<>(second));
  }

  @Override
  public final String toString()
  {
    return this.name;
  }
}
