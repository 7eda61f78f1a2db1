/*
 * Widget that draws up to two Animator clips centred on its own bounds, the secondary clip first
 * so the primary lands on top. setTarget binds an ItemTable record and shows the primary clip
 * chosen by that record's dmgB field; setVisible turns the secondary clip on or off and picks one
 * of two clips by size.
 */
package app.game;

import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class CursorSprite extends Widget {
    public boolean visible2;
    public ItemTable target;
    public final Animator primary;
    public final Animator secondary;

    public CursorSprite() {
        primary = new Animator();
        secondary = new Animator();
        style = LayoutParams.EMPTY;
        primary.visible = false;
    }

   @Override
    public final void paint() {
        int px = x + (width / 2);
        int py = y + height / 2;
        if (visible2) {
            Animator wave = secondary;
            wave.advance();
            wave.drawAt(px, py);
        }
        Animator anim = primary;
        if (anim.visible) {
            anim.advance();
            anim.drawAt(px, py);
        }
    }

    public final void setTarget(ItemTable rec) {
        target = rec;
        Animator anim = primary;
        if (rec == null) {
            visible2 = false;
            anim.visible = false;
        } else {
            short clipId = rec.dmgB;
            // A new clip is started only when it differs from the current one, so re-targeting a
            // record with the same clip keeps the running animation where it is.
            if (anim.clipIndex != clipId) {
                anim.playClip(clipId);
            }
            anim.visible = true;
        }
    }

    public final void setVisible(boolean visible, boolean large) {
        visible2 = visible;
        if (visible) {
            Animator wave = secondary;
            // Each call with visible true calls playClip again, even if the clip is already
            // showing; hiding only clears the flag.
            int clipId = large ? 815 : 816;
            wave.playClip(clipId);
        }
    }
}
