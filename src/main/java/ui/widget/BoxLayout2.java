/*
 * Sizes and places a container's children in one row when axis is 1, or in one column for any
 * other axis value, with gap pixels between neighbours. Both measure and arrange first run a
 * distribute pass that writes one main-axis size per child into sizes, in child order. measure
 * then reports the sum of those sizes plus the gaps, and the largest cross extent. arrange walks a
 * cursor across the padded inner box and places each child at its size. Every call overwrites
 * sizes, so arrange relies only on its own distribute call, and every measureChild call here
 * reuses the static scratch3.
 */
package ui.widget;

import mojo.IntRect;

public final class BoxLayout2 extends Layout {

    /**
     * One main-axis size per child, indexed like children; it grows to the child count but never
     * shrinks, so entries past childCount are leftovers from earlier passes.
     */
    public int[] sizes = new int[0];
    public static final IntRect scratch3 = new IntRect();

    /**
     * 1 means horizontal; any other value is treated as vertical.
     */
    public final int axis;

    /**
     * Added only between children, so n children use (n - 1) * gap.
     */
    public final int gap;

    public BoxLayout2(final int gap, final int axis) {
        this.gap = gap;
        this.axis = axis;
    }

    @Override
    public final void measure(final Container parent, final IntRect out, final int inWidth, final int inHeight) {
        final int nc = parent.childCount;
        if (nc == 0) {
            out.x = 0; out.y = 0; return;
        }
        final int axis = this.axis, gap = this.gap;
        final IntRect size = BoxLayout2.scratch3;

        if (axis == 1) {
            // horizontal: main = width, cross = height
            final int gaps = (nc - 1) * gap;
            // Widths are shared out from inWidth minus the gaps; e.g. 3 children with gap 4 and
            // inWidth 100 leave 92 to distribute.
            final int main = distributeMain(parent, inWidth - gaps, inHeight);
            int maxCross = 0;
            for (int i = 0; i < nc; i++) {
                final Widget c = parent.children[i];
                // Each child is measured again at the width it was given, and the tallest result
                // becomes the reported height.
                measureChild(c, size, sizes[i], inHeight);
                if (size.y > maxCross) maxCross = size.y;
            }
            out.x = main + gaps;
            out.y = maxCross;
        } else {
            // vertical: main = height, cross = width
            final int gaps = (nc - 1) * gap;
            // Here the pool being split is inHeight minus the gaps, and inWidth is only the width
            // offered to auto-sized children.
            final int main = distributeCross(parent, inWidth, inHeight - gaps);
            int maxCross = 0;
            for (int i = 0; i < nc; i++) {
                final Widget c = parent.children[i];
                measureChild(c, size, inWidth, sizes[i]);
                if (size.x > maxCross) maxCross = size.x;
            }
            out.x = maxCross;
            out.y = main + gaps;
        }
    }

    @Override
    public final void arrange(final Container parent) {
        final int nc = parent.childCount;
        if (nc == 0) return;
        final int axis = this.axis, gap = this.gap;
        if (axis == 1) {
            // horizontal: elements side by side
            final LayoutParams style = parent.style;
            int cursor = parent.x + style.paddingLeft;
            final int y = parent.y + style.paddingTop;
            // Padding is excluded, so children fill only the inner box, and each one gets the full
            // inner height.
            final int main = parent.width - style.paddingLeft - style.paddingRight;
            final int cross = parent.height - style.paddingTop - style.paddingBottom;
            final int gaps = (nc - 1) * gap;
            distributeMain(parent, main - gaps, cross);
            for (int i = 0; i < nc; i++) {
                final Widget c = parent.children[i];
                final int w = sizes[i];
                placeChild(c, cursor, y, w, cross);
                // E.g. inner left edge 12, sizes 30 and 40, gap 5: the children start at 12 and
                // 47.
                cursor += w + gap;
            }
        } else {
            // vertical: elements stacked top to bottom
            final LayoutParams style = parent.style;
            final int x = parent.x + style.paddingLeft;
            int cursor = parent.y + style.paddingTop;
            final int cross = parent.width - style.paddingLeft - style.paddingRight;
            final int main = parent.height - style.paddingTop - style.paddingBottom;
            final int gaps = (nc - 1) * gap;
            distributeCross(parent, cross, main - gaps);
            for (int i = 0; i < nc; i++) {
                final Widget c = parent.children[i];
                final int h = sizes[i];
                placeChild(c, x, cursor, cross, h);
                cursor += h + gap;
            }
        }
    }

    /**
     * Sizes children along the width and returns the total. widthMode 0 takes maxWidth pixels, 1
     * takes maxWidth percent of available, and 2 is weighted by maxWidth, or auto-sized by
     * measuring when maxWidth is 0; any other mode leaves sizes[i] as it was. Fixed and percent
     * sizes are taken first, then auto sizes, and then the weights share what is left.
     */
    public final int distributeMain(final Container parent, final int available, final int crossConstraint) {
        final int nc = parent.childCount;
        int[] sizes = this.sizes;
        if (sizes.length < nc) this.sizes = sizes = new int[nc];
        int totalWeight = 0;
        int fixedTotal = 0;
        int autoCount = 0;
        for (int i = 0; i < nc; i++) {
            final LayoutParams style = parent.children[i].style;
            final int mode = style.widthMode;
            final int value = style.maxWidth;
            // Percent sizes use integer division: 25 percent of 92 gives 23.
            if (mode == 0)      { sizes[i] = value; fixedTotal += value; }
            else if (mode == 1) { sizes[i] = value * available / 100; fixedTotal += sizes[i]; }
            else if (mode == 2) { totalWeight += value; if (value == 0) autoCount++; }
        }
        if (autoCount > 0) {
            // slot is a running budget. Each auto child is offered slot minus what earlier auto
            // children used, so unused space carries forward. E.g. 100 available, 40 fixed and two
            // autos give a base of 30; if the first measures 10, the second is offered 50.
            final int baseSize = (available - fixedTotal) / autoCount;
            int autoUsed = 0, slot = baseSize;
            final IntRect scratch = BoxLayout2.scratch3;
            for (int i = 0; i < nc; i++) {
                final Widget c = parent.children[i];
                final LayoutParams style = c.style;
                if (style.widthMode == 2 && style.maxWidth == 0) {
                    measureChild(c, scratch, slot - autoUsed, crossConstraint);
                    sizes[i] = scratch.x; autoUsed += scratch.x; slot += baseSize;
                }
            }
            fixedTotal += autoUsed;
        }
        if (totalWeight > 0) {
            // Weights split what remains, with truncation: remaining 50 with weights 1 and 2 gives
            // 16 and 33, and 1 pixel stays unused.
            final int remaining = available - fixedTotal;
            for (int i = 0; i < nc; i++) {
                final LayoutParams style = parent.children[i].style;
                final int value = style.maxWidth;
                if (style.widthMode == 2 && value != 0) {
                    sizes[i] = value * remaining / totalWeight;
                    fixedTotal += sizes[i];
                }
            }
        }
        return fixedTotal;
    }

    /**
     * Uses the same three passes as distributeMain, but over heightMode and maxHeight. The pool
     * being split is the third argument, and percentages are taken of it; the second argument is
     * only the width that auto children are measured at.
     */
    public final int distributeCross(final Container parent, final int available, final int crossConstraint) {
        final int nc = parent.childCount;
        int[] sizes = this.sizes;
        if (sizes.length < nc) this.sizes = sizes = new int[nc];
            int totalWeight = 0;
            int fixedTotal = 0;
            int autoCount = 0;
            for (int i = 0; i < nc; i++) {
                final LayoutParams style = parent.children[i].style;
                final int mode = style.heightMode;
                final int value = style.maxHeight;
                if (mode == 0)      { sizes[i] = value; fixedTotal += value; }
                else if (mode == 1) { sizes[i] = value * crossConstraint / 100; fixedTotal += sizes[i]; }
                else if (mode == 2) { totalWeight += value; if (value == 0) autoCount++; }
            }
            if (autoCount > 0) {
                final int baseSize = (crossConstraint - fixedTotal) / autoCount;
                int autoUsed = 0, slot = baseSize;
                final IntRect scratch = BoxLayout2.scratch3;
                for (int i = 0; i < nc; i++) {
                    final Widget c = parent.children[i];
                    final LayoutParams style = c.style;
                    if (style.heightMode == 2 && style.maxHeight == 0) {
                        measureChild(c, scratch, available, slot - autoUsed);
                        sizes[i] = scratch.y; autoUsed += scratch.y; slot += baseSize;
                    }
                }
                fixedTotal += autoUsed;
            }
            if (totalWeight > 0) {
                final int remaining = crossConstraint - fixedTotal;
                for (int i = 0; i < nc; i++) {
                    final LayoutParams style = parent.children[i].style;
                    final int value = style.maxHeight;
                    if (style.heightMode == 2 && value != 0) {
                        sizes[i] = value * remaining / totalWeight;
                        fixedTotal += sizes[i];
                    }
                }
            }
            return fixedTotal;
    }
}
