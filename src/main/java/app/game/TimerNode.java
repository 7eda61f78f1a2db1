/*
 * Reads a transform sprite record with a timer and two scale values that default to 1. Stream
 * order is base data, a short timer, then each scale as a byte only when the bit before it is set.
 * assign copies these three fields before copyFrom copies the inherited state.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;
import mojo.Drawable;
import mojo.GameRegistry;

public final class TimerNode extends TransformSprite
{
	public int		timer;
	public short	scaleX2,
					scaleY2;

	static
	{
		new TimerNode();
	}

	public TimerNode()
	{
		this.scaleX2 = 1;
		this.scaleY2 = 1;
	}

	@Override
	public final void assign( final Datum source )
	{
		final TimerNode other = (TimerNode)source;
		this.timer = other.timer;
		this.scaleX2 = other.scaleX2;
		this.scaleY2 = other.scaleY2;
		this.copyFrom( other );
	}

	@Override
	public final Datum newInstance()
	{
		return new TimerNode();
	}

	@Override
	public final void onUpdate()
	{
		if (this.scaleX2 <= 1 && this.scaleY2 <= 1)
			throw null;
		else
		{
			GameRegistry.setColor( Drawable.packColor( this.animFrame, this.blendMode ) );
			throw null;
		}
	}

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		super.readDatum( stream );

		this.timer = stream.readShort();

		if (stream.readBit())
			this.scaleX2 = (short)stream.readByte();

		if (stream.readBit())
			this.scaleY2 = (short)stream.readByte();
	}
}
