package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Scope (not rebuilt here): an OAuth scope, equal by its URI c.
 */
public final class Scope {
   public final String c;

   public Scope(int versionCode, String uri) {
      this.c = uri;
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof Scope && this.c.equals(((Scope)other).c);
   }

   @Override
   public final int hashCode() {
      return this.c.hashCode();
   }

   @Override
   public final String toString() {
      return this.c;
   }
}
