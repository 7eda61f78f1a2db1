/*
 * Holds one map read from a bit stream: sizes, start position, tuning values, six sprite frame
 * sets, trigger modifiers, up to 30 enemy types and tile tables. readDatum also publishes the map
 * as MapData.current. readFrameSet reads frames whose unset fields carry over from the previous
 * frame. findFrame picks a frame by time from such a set, and sampleTile reads byte pairs by
 * signed index.
 */
package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.Platform;
import net.hexage.reaper.MainActivity;

public final class MapData extends Datum
{
	public static MapData current;

	public int	width, height,
				playerStartX, playerStartY,
				timeLimit, gravity, scrollSpeed, minDistance, maxDistance,
				spawnRate, stepCount,
				bonusX, bonusY;
	public byte[]	tilesInterleaved,
					tilesPrimary,
					tilesSecondary;

	public SpriteFrame[]	idleFrames,
							walkFrames,
							jumpFrames,
							fallFrames,
							hurtFrames,
							deathFrames;
	public Modifier[]		triggers;
	public ChapterData[]	enemyTypes;

	/**
	 * Each frame starts from the previous frame's values, and the first from fixed defaults.
	 * SpriteFrame.readDatum overwrites only the fields whose flag bit is set. The local names do
	 * not match the fields: w seeds frameTime, h seeds xOffset, ox yOffset, accumulatedX hitMask,
	 * oy angle and oz speed.
	 */
	public static SpriteFrame[] readFrameSet( final BitStreamReader stream )
	{
		int				frameCount;
		SpriteFrame[]	frames;
		int				w,
						h,
						ox,
						oy,
						oz,
						accumulatedX;

		final BitStreamReader reader = stream;

		frameCount = reader.readShort();
		frames = new SpriteFrame[frameCount];
		w = 5;
		h = 100;
		ox = 100;
		oy = -1;
		oz = -1;
		accumulatedX = 0;
		for (int i = 0; i < frames.length; ++i)
		{
			final SpriteFrame frame = new SpriteFrame();
			frame.frameTime = w;
			frame.xOffset = h;
			frame.yOffset = ox;
			frame.hitMask = accumulatedX;
			frame.angle = oy;
			frame.speed = oz;

			frame.readDatum( reader );
			frames[i] = frame;

			w = frame.frameTime;
			h = frame.xOffset;
			ox = frame.yOffset;

			accumulatedX = frame.hitMask;
			oy = frame.angle;
			oz = frame.speed;

		}
		return frames;
	}

	/**
	 * Scans from the last frame down and returns the first one whose hitMask is at or below
	 * targetTime, falling back to frames[0]. With hitMask 0, 5<<16 and 10<<16, a time of 7<<16
	 * returns the middle frame. An empty array throws.
	 */
	public static SpriteFrame findFrame( final SpriteFrame[] frames, final int targetTime )
	{
		for (int i = frames.length - 1; i > 0; --i)
		{
			final SpriteFrame frame = frames[i];

			if (targetTime >= frame.hitMask)
				return frame;

		}

		return frames[0];
	}

	/**
	 * Index 0 gives 0. Otherwise it picks entry |index| - 1, clamped to the pair count, from
	 * tilesSecondary for negative indexes or tilesPrimary for positive ones. param picks byte 0 or
	 * 1 of that pair, so index -3 with param 1 reads tilesSecondary[5].
	 */
	public final int sampleTile( final int index, final int param )
	{
		if (index == 0)
			return 0;

		final byte[] data;
		if (index < 0)
			data = this.tilesSecondary;
		else
			data = this.tilesPrimary;

		int counter = Math.abs( index ) - 1;
		counter = AppUtil.clampInt( counter, 0, data.length / 2 - 1 );

		// The byte is sign-extended, so stored values above 127 come back negative.
		return data[counter * 2 + param];
	}

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		int							count;
		int							triggerCount;
		int							j;
		int							frameCount;
		int							k;
		int							nextOffset;
		final BitStreamReader		reader;

		// Set first, so MapData.current already points at this map while the rest is read.
		current = this;
		reader = stream;
		this.width = reader.readShort();
		this.height = reader.readShort();
		this.playerStartX = reader.readInt();
		this.playerStartY = reader.readInt();
		this.timeLimit = reader.readInt();
		this.gravity = reader.readInt();
		this.scrollSpeed = reader.readInt();
		this.minDistance = reader.readInt();
		this.maxDistance = reader.readInt();
		this.spawnRate = reader.readShort();
		this.stepCount = reader.readShort();
		this.bonusX = reader.readInt();
		this.bonusY = reader.readInt();
		this.idleFrames = MapData.readFrameSet( reader );
		this.walkFrames = MapData.readFrameSet( reader );
		this.jumpFrames = MapData.readFrameSet( reader );
		this.fallFrames = MapData.readFrameSet( reader );
		this.hurtFrames = MapData.readFrameSet( reader );
		this.deathFrames = MapData.readFrameSet( reader );
		triggerCount = reader.readShort();
		this.triggers = new Modifier[triggerCount];
		for (j = 0; j < this.triggers.length; ++j)
		{
			// Triggers use Modifier(1), while frame headers and enemy colliders use Modifier(0).
			final Modifier surface = new Modifier( 1 );

			surface.readDatum( reader );

			this.triggers[j] = surface;
		}
		frameCount = reader.readShort();
		// Types are placed by their unlockCost value, not by read order. unlockCost must be 0..29, and
		// unlisted slots stay null.
		final ChapterData[] types = new ChapterData[30];
		for (k = 0; k < frameCount; ++k)
		{
			final ChapterData recipe = new ChapterData();
			recipe.readDatum( reader );
			types[recipe.unlockCost] = recipe;
		}
		this.enemyTypes = types;
		{
			final byte[]	temp1 = reader.readBytes();
			final byte[]	temp2 = reader.readBytes();
			final byte[]	temp3 = reader.readBytes();
			// The three arrays are merged element by element as a0 b0 c0 a1 b1 c1. temp1's length
			// drives the loop, so the other two must be at least that long.
			final int		length = temp1.length;
			nextOffset = 0;
			final byte[]	interleaved = new byte[length * 3];
			for (int cnt = 0; cnt < length; ++cnt)
			{
				interleaved[nextOffset++] = temp1[cnt];
				interleaved[nextOffset++] = temp2[cnt];
				interleaved[nextOffset++] = temp3[cnt];
			}
			this.tilesInterleaved = interleaved;
		}
		{
			{
				count = reader.readShort();
			}
			// The count is in pairs. The bytes are copied straight from the reader's buffer, so
			// position is advanced by hand.
			count *= 2;
			this.tilesSecondary = new byte[count];
			final MainActivity activity = Platform.activity;
			System.arraycopy( reader.data, reader.position, this.tilesSecondary, 0, count );
			reader.position += count;
		}
		{
			{
				count = reader.readShort();
			}
			count *= 2;
			this.tilesPrimary = new byte[count];
			System.arraycopy( reader.data, reader.position, this.tilesPrimary, 0, count );
			reader.position += count;
		}

	}
}
