/*
 * Enabled container using the DEFAULT style that paints its backdrop beneath its children;
 * setActive only records the flag.
 */
package ui.widget;

public class Panel extends Container
{
    public Panel()
    {
        setEnabled(true);
        style = LayoutParams.DEFAULT;
    }

    public void paint()
    {
        paintBackdrop();
        super.paint();
    }

    public boolean active;

    public void setActive(boolean active)
    {
        if (this.active == active)
            return;
        this.active = active;
    }
}
