/*
 * Plain named field, built from a name alone or with nested and flag collections.
 */
package app.metadata;

import app.named.NamedField;

import java.util.Collection;

public class MetadataField extends NamedField {
  public MetadataField(String name) {
    super(name);
  }

  public MetadataField(String name, Collection nested, Collection flags) {
    super(name, nested, flags);
  }
}
