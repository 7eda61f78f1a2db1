/*
 * Reads one ASCII string and stores its Base.NLS localized form in text.
 */
package app.game;

import mojo.Base;
import mojo.BitStreamReader;

public final class LabelDatum extends BaseRecord {
    public String text;

    @Override
    public final void readDatum(BitStreamReader in) {
        String raw = in.readAscii();
        String localized = Base.NLS(raw);
        this.text = localized;
    }
}
