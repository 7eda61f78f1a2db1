package app.game;

import mojo.BitStreamReader;

//##################################################################
//# EMPTY BSR CLASS                                       (APP GAME)
//##################################################################
public final class EmptyRecord extends BaseRecord
{
	// ==============================================================
	@Override
	public final void readDatum(BitStreamReader r) {
	}
}

//##################################################################
//# END CLASS
//##################################################################
