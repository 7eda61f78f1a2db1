/*
 * Defines a record type that has no stream data: readDatum reads nothing.
 */
package app.game;

import mojo.BitStreamReader;

public final class EmptyDatum2 extends BaseRecord
{
	@Override
	public final void readDatum( final BitStreamReader stream )
	{

	}
}
