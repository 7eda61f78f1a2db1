/*
 * Abstract collection field that only forwards its name and both collections to its superclass.
 */
package app.metadata;

import app.named.CollectionNamedField;

import java.util.Collection;

public abstract class ListFieldBase extends CollectionNamedField {
  public ListFieldBase(String name, Collection nested, Collection flags) {
    super(name, nested, flags);
  }
}
