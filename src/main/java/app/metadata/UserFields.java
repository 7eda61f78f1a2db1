/*
 * Collection field whose nested entries are five dotted sub-field names under the given name, with
 * an empty flag list.
 */
package app.metadata;

import app.named.CollectionNamedField;

import java.util.Arrays;
import java.util.Collections;

public final class UserFields extends CollectionNamedField {
  public UserFields(String name) {
    super(
        name,
        Arrays.asList(
            qualifiedName(name, "permissionId"),
            qualifiedName(name, "displayName"),
            qualifiedName(name, "picture"),
            qualifiedName(name, "isAuthenticatedUser"),
            qualifiedName(name, "emailAddress")),
        Collections.emptyList());
  }

  /**
   * Joins with a dot; for example, ("owner", "picture") gives "owner.picture". The builder is
   * presized to both lengths plus one, and a null parent becomes "null".
   */
  public static String qualifiedName(String parent, String child) {
    return new StringBuilder(String.valueOf(parent).length() + 1 + child.length())
        .append(parent)
        .append(".")
        .append(child)
        .toString();
  }
}
