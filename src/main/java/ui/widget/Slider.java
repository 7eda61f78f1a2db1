/*
 * Draws and drives one of two widgets chosen by kind. Kind 0 is a horizontal bar whose value runs
 * from 0 to max, set by keys 11 and 12 or by pointer position, and every change dispatches the new
 * value as an event. Kind 1 is a translucent band of height value along the bottom of the
 * viewport, with a text label and an animation. In kind 1, state picks the fade, and onPointerUp
 * and onDetach move the band through states 4 and 2.
 */
package ui.widget;

import app.game.Animator;
import app.game.GameHelpers;
import app.game.UiTheme;
import app.util.AppUtil;
import game.assets.TextBlock;
import mojo.Actor;
import mojo.Base;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.IntRect;
import mojo.Drawable;
import mojo.Sprites;

public final class Slider extends Widget
{
    public Drawable image;
    public Base track;
    public int state;
    public int max, value;
    public final int kind;

    public Slider(final int kind)
    {
        this.kind = kind;
        switch (kind)
        {
        // Every kind other than 1, including 0, starts enabled with max 100; kind 0 reads image
        // and track as Actor, so both must hold Actor instances before it is measured or painted.
        default:
        {
            setEnabled(true);
            max = 100;
            break;
        }
        case 1:
        {
            setEnabled(true);
            // EMPTY makes AnchorLayout skip this widget, so its placement comes from paint alone.
            style = LayoutParams.EMPTY;

            image = UiTheme.hintFont.createRenderer();
            image.setColor(0xFFC0C0C0);

            final Animator drawer = new Animator();
            drawer.playFrom(968, 0);
            track = drawer;
            break;
        }
        }
    }

    // kind 0 accepts keys 11 and 12 (decrease / increase)
    public boolean acceptsKey(int key)
    {
        if (kind == 0)
        {
            // 0x1800 has bits 11 and 12 set, and the key < 31 check keeps the shift within an int.
            return key < 31 && ((1 << key) & 0x1800) != 0;
        }
        return super.acceptsKey(key);
    }

    public void measure(IntRect sz, int maxWidth, int maxHeight)
    {
        if (kind == 0)
        {
            final Drawable image = (Actor)this.image;
            sz.x = image.width;
            // Adds state pixels of room above and below the image; paint draws it offset down by
            // state.
            sz.y = image.height + state * 2;
        }
    }

    public void setValue(int value)
    {
        // Out-of-range values are clamped and an unchanged value dispatches nothing, so repeated
        // key presses at either end stay silent.
        value = AppUtil.clampInt(value, 0, max);
        if (this.value == value)
            return;
        this.value = value;
        dispatchEvent(value, null);
    }

    public void onCommand(final int command)
    {
        if (kind == 0)
        {
            // Each step is a tenth of max, rounded down, and 0 when max is below 10: at max 100
            // and value 95, key 12 asks for 105, which setValue clamps to 100.
            final int delta = max / 10;
            switch (command)
            {
            case 12:
                setValue(value + delta);
                break;
            case 11:
                setValue(value - delta);
                break;
            }
        }
        else
        {
            super.onCommand(command);
        }
    }

    public final void paint()
    {
        switch (kind)
        {
        case 0:
        {
            final int x = this.x;
            final int y = this.y + state + frameInset;

            if (value == max)
            {
                // full track
                final Drawable image = (Actor)this.image;
                image.draw(x, y, 0);
                final Drawable track = (Actor)this.track;
                track.draw(x, y, 0);
            }
            else
            {
                // partial track, clipped to the value
                final Drawable image = (Actor)this.image;
                image.draw(x, y, 0);

                if (value > 0)
                {
                    final Drawable track = (Actor)this.track;
                    // Only the part of the track left of value / max of the width is drawn; for
                    // example, width 200 at value 25 of 100 shows 50 pixels.
                    final int w = width * value / max;
                    Sprites.setClip(x, y, w, track.height);
                    track.draw(x, y, 0);
                    GameRegistry.setScissorEnabled(false);
                }
            }
            break;
        }
        default:
        {
            final int alpha;
            switch (state)
            {
            case 3:
                // States 3 and 4 derive alpha from max through GameHelpers.computeBarX with the
                // two end values swapped; other states stay opaque at 255.
                alpha = GameHelpers.computeBarX(0, 191, max);
                break;
            case 4:
                alpha = GameHelpers.computeBarX(191, 0, max);
                break;
            default:
                alpha = 255;
                break;
            }
            // Alpha is scaled to at most 192 and placed in the top byte with zero color bytes, so
            // 255 gives 0xC0000000.
            final int color = alpha * 192 / 255 << 24;
            final int c0 = 0xFFD19156;
            Sprites.drawSprite(color,
                0.0f, GameHost.viewportHeight - value,
                GameHost.viewportWidth, value);

            final int h = UiTheme.itemHeight;
            final int bg = Drawable.withAlpha(c0, alpha, 0);
            final TextBlock label = (TextBlock)this.image;
            label.setColor(bg);
            // The label is centred horizontally in the space right of UiTheme.itemHeight and
            // vertically at half the band height.
            label.draw(h + (GameHost.viewportWidth - h) / 2, GameHost.viewportHeight - value / 2, 48);

            final Animator animator = (Animator)track;
            // Places the animation 50 right of itemHeight and 50 below the band's top, scaled by
            // 0x10000.
            animator.setPosition((h + 50) * 0x10000, (GameHost.viewportHeight - value + 50) * 0x10000);
            animator.onUpdate();
            animator.advance();
            break;
        }
        }
    }

    private void ignore(int px, int py)
    {
    }

    public void onPointerMove(final int px, final int py)
    {
        if (kind == 0)
        {
            final int x = px - this.x, w = this.width;
            final int value = max * x / w;
            // The pixel offset maps linearly to value and rounds up past the left edge: width 200,
            // max 100 and 50 in gives 25 + 1 = 26, while offsets left of the bar clamp to 0 and
            // past the right to max.
            setValue(x > 0 ? value + 1 : value);
        }
    }

    public void onPointerDown(final int px, final int py)
    {
        if (kind == 0)
        {
            // Same mapping as onPointerMove.
            final int x = px - this.x, w = width;
            final int value = max * x / w;
            setValue(x > 0 ? value + 1 : value);
        }
        else
        {
            super.onPointerDown(px, py);
        }
    }

    public final void onPointerUp(final int px, final int py)
    {
        switch (kind)
        {
        case 0:
            break;
        default:
            // A release inside the band sets state 4, which onDetach turns into detaching once
            // enough height remains.
            if (contains(px, py))
                state = 4;
            break;
        }
    }

    public void onDetach()
    {
        if (kind == 1)
        {
            // remain compares max with the scaled height, and both branches act only when at least
            // 10 remains.
            final int remain = GameHelpers.scaledHeight() - max;
            switch (state)
            {
            case 3:
                // State 3 snaps max to the full scaled height and moves on to state 2.
                if (remain >= 10)
                {
                    max = GameHelpers.scaledHeight();
                    state = 2;
                }
                break;
            case 4:
                if (remain >= 10)
                {
                    // State 4 removes the widget and then dispatches event 2.
                    detach();
                    dispatchEvent(2, null);
                }
                break;
            }
        }
    }
}
