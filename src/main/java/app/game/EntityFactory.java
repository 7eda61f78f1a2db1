/*
 * Singleton factory whose newInstance always produces a fresh NetworkEntity.
 */
package app.game;

import mojo.Datum;

public final class EntityFactory extends Datum {
   public static final EntityFactory INSTANCE = new EntityFactory();

   @Override
   public final Datum newInstance() {
      return new NetworkEntity();
   }
}
