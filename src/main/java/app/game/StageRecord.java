package app.game;

import mojo.Base;
import mojo.BitStreamReader;
import mojo.Datum;

public final class StageRecord extends Datum {
    public EntityDef owner;
    public SelectionTable config;
    public String title;
    public String description;
    public int restockTurn;
    public final short[] stats;

    public StageRecord() {
        // stats and restockTurn are not part of the stream. stats is allocated with 6 entries up front.
        stats = new short[6];
    }

    @Override
    public final void readDatum(BitStreamReader reader) {
        owner = (EntityDef)reader.readDatumRef();
        config = (SelectionTable)reader.readDatumRef();
        title = Base.NLS(reader.readAscii());
        description = Base.NLS(reader.readAscii());
    }
}
