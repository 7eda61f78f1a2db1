/*
 * Reads a record with two localized strings and two optional numbers. Each number is read only
 * when the bit before it is set; otherwise it keeps its current value.
 */
package app.game;

import mojo.Base;
import mojo.BitStreamReader;

public final class LocalizedEntry extends BaseRecord
{
	public String	title,
					description;
	public int		priority2,
					order;

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		if (stream.readBit())
			this.priority2 = stream.readShort();

		this.title = Base.NLS( stream.readAscii() );
		this.description = Base.NLS( stream.readAscii() );

		if (stream.readBit())
			this.order = stream.readInt();
	}
}
