/*
 * Reads a transform sprite record: its base data, then one extra short that is discarded. The
 * static block creates one instance when the class loads.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

public final class MarkerNode extends TransformSprite
{
	static
	{
		new MarkerNode();
	}

	@Override
	public final void assign( final Datum source )
	{
		this.copyFrom( (MarkerNode)source );
	}

	@Override
	public final Datum newInstance()
	{
		return new MarkerNode();
	}

	@Override
	public final void onUpdate()
	{
		throw null;
	}

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		super.readDatum( stream );

		stream.readShort();
	}
}
