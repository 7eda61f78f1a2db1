/*
 * Reads one animation frame from a stream: a Modifier header, a 6-bit mask for which of six int
 * fields follow, then three origin shorts. Fields whose bit is clear keep their earlier value,
 * which MapData.readFrameSet uses to carry values from frame to frame.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

public final class SpriteFrame extends Datum
{
	public int	xOffset,
				yOffset,
				frameTime,
				hitMask,
				angle,
				speed;
	public short	originX,
					originY,
					originZ;
	public boolean	mirrored;
	public final Modifier header;

	public SpriteFrame()
	{
		this.header = new Modifier( 0 );
	}

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		this.header.readDatum( stream );

		final int flags = stream.readBits( 6 );
		if ((flags & 1) != 0)
			this.frameTime = stream.readShort();
		if ((flags & 2) != 0)
			this.xOffset = stream.readShort();
		if ((flags & 4) != 0)
			this.yOffset = stream.readShort();
		// Stored shifted up 16 bits, so a byte of 5 becomes 327680.
		if ((flags & 8) != 0)
			this.hitMask = stream.readByte() << 16;
		if ((flags & 0x10) != 0)
			this.angle = stream.readShort();
		if ((flags & 0x20) != 0)
			this.speed = stream.readShort();

		this.originX = (short)stream.readShort();
		this.originY = (short)stream.readShort();
		this.originZ = (short)stream.readShort();
	}
}
