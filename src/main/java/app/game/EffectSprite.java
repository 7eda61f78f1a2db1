/*
 * Draws frame frameIndex of animated mesh 1369 with this sprite's transform on each update.
 */
package app.game;

import app.mesh.AnimatedMesh;

public final class EffectSprite extends TransformSprite {
  public int frameIndex;

  @Override
  public final void onUpdate() {
    AnimatedMesh.instances[1369].drawWithState(frameIndex, transform, -1);
  }
}
