/*
 * An abstract datum whose subclasses report readiness through isReady().
 */
package app.game;

import mojo.Datum;

public abstract class Trigger extends Datum {
  public abstract boolean isReady();
}
