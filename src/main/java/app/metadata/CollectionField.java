/*
 * Collection-valued named field that only forwards its name and both collections to its
 * superclass.
 */
package app.metadata;

import app.named.CollectionNamedField;

import java.util.Collection;

public final class CollectionField extends CollectionNamedField {
  public CollectionField(String name, Collection nested, Collection flags) {
    super(name, nested, flags);
  }
}
