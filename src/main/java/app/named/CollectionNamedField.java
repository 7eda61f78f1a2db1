/*
 * Abstract named field that only forwards its name, and optionally two collections, to
 * NamedField's constructors.
 */
package app.named;

import java.util.Collection;

public abstract class CollectionNamedField
  extends NamedField
{
  public CollectionNamedField(String name)
  {
    super(name);
  }

  public CollectionNamedField(String name, Collection<?> first, Collection<?> second)
  {
    super(name, first, second);
  }
}
