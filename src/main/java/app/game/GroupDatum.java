/*
 * Reads a named group of records: a localized name, a short count, then that many record
 * references, each cast to BaseRecord.
 */
package app.game;

import mojo.Base;
import mojo.BitStreamReader;

public final class GroupDatum extends BaseRecord
{
	public String		groupName;
	public BaseRecord[]	children;

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		this.groupName = Base.NLS( stream.readAscii() );

		final int count = stream.readShort();
		this.children = new BaseRecord[count];

		for (int i = 0; i < count; ++i)
			this.children[i] = (BaseRecord)stream.readDatumRef();
	}
}
