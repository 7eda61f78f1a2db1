package app.game;

import app.mesh.AnimatedMesh;
import mojo.Base;
import mojo.BitStreamReader;

/**
 * Placement kind 23: a hint trigger at its child Animator, showing icon, title, text and the
 * TextTable TextTable.DATA_IDS[styleIndex] (none for 0). No reader shows its layout, so after
 * the child come the icon's mesh index as a short, the two texts and the style as a byte.
 */
public final class TriggerPlacement extends ChildHolder {
    public AnimatedMesh icon;
    public String title;
    public String text;
    public int styleIndex;

    @Override
    public final void readDatum(BitStreamReader in) {
        super.readDatum(in);
        icon = AnimatedMesh.instances[in.readShort()];
        title = Base.NLS(in.readAscii());
        text = Base.NLS(in.readAscii());
        styleIndex = in.readByte();
    }
}
