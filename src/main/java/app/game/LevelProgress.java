/*
 * Tracks progress values for one player state. Scalar values live in slots from
 * AppUtil.allocateSlot and are read and written through AppUtil. The three arrays hold values
 * XOR-ed with a per-instance seed, which every read undoes. initFrom must run first: it builds the
 * shared thresholds table, allocates the slots, then calls reset. save and load use the same field
 * order and carry the unmasked values.
 */
package app.game;

import app.util.AppUtil;
import app.util2.ByteBuffer2;

public final class LevelProgress
{
	/**
	 * Holds 61 cumulative totals, where thresholds[i] is the total needed to reach level i. It is
	 * built once in initFrom and shared by all instances.
	 */
	public static int[]	thresholds;
	/**
	 * These hold slot handles from AppUtil.allocateSlot, not the values themselves.
	 */
	public int			dataStart,
						dataPos,
						counter;
	public int[]		slotValues;
	public int			slotCount;
	public int[]		recordValues,
						flagValues;
	public int			mode,
						elapsed,
						currentMin,
						currentMax,
						rewards, penalties, streak, misses,
						level;
	public MapData		map;
	// Array values are stored XOR-masked with this seed.
	public int			seed;

	/**
	 * Returns the highest level whose threshold totalTime has reached, or 60 once the loop passes
	 * the end. With thresholds 0, 100, 250, a total of 120 stops at i = 2 and gives level 1, and
	 * anything below 100 gives 0.
	 */
	public static int levelFor( final int totalTime )
	{
		int i = 1;
		for (; i < thresholds.length; i++)
		{
			final int threshold = thresholds[i];
			if (totalTime < threshold)
				break;
		}

		return i - 1;
	}

	public final boolean advanceTo( final int value )
	{
		// Adds value to the elapsed slot. Nothing else changes until the new total reaches
		// currentMax.
		final int totalElapsed = AppUtil.addToSlot( this.elapsed, value );
		if (totalElapsed < this.currentMax)
			return false;

		int newLevel = AppUtil.getSlotValue( this.mode );
		// Level 60 is the cap: after that, gains only add to elapsed and the method returns false.
		if (newLevel == 60)
			return false;

		newLevel = levelFor( totalElapsed );

		AppUtil.setSlotValue( this.mode, newLevel );

		// thresholds has no entry 61, so at level 60 the bounds stay on the last band.
		if (newLevel == 60)
		{
			this.currentMin = thresholds[newLevel - 1];
			this.currentMax = thresholds[newLevel];
		}
		else
		{
			this.currentMin = thresholds[newLevel];
			this.currentMax = thresholds[newLevel + 1];
		}

		return true;
	}

	public final void addTime( final int time )
	{
		// Positive amounts also add to rewards. Negative ones subtract from the slot and clamp at
		// zero, so 30 with -50 becomes 0.
		if (time > 0)
		{
			this.rewards += time;

			AppUtil.addToSlot( this.dataPos, time );
		}
		else
		{
			final int curTime = AppUtil.getSlotValue( this.dataPos );
			final int remaining = curTime + time;

			final int clampedValue = Math.max( remaining, 0 );

			AppUtil.setSlotValue( this.dataPos, clampedValue );
		}
	}

	public final void pushRecord( final int id )
	{
		// The array holds 48 entries, so a 49th push throws ArrayIndexOutOfBoundsException.
		this.recordValues[this.slotCount++] = this.seed ^ id;
	}

	public final void reserveBytes( final int size )
	{
		// Rounds up to a multiple of 4: 5 becomes 8, 8 stays 8 and 0 stays 0.
		final int aligned = (size + 3) & ~3;

		final int slot = this.dataStart;

		AppUtil.addToSlot( slot, aligned );
	}

	public final boolean hasWeakSlot()
	{
		// Reads all 30 entries of enemyTypes, so each of them must be non-null here. It returns
		// true at the first stored value below that type's index.
		final ChapterData[] types = this.map.enemyTypes;

		for (int i = 0; i < 30; ++i)
		{
			final ChapterData chapter = types[i];
			if (getSlotValue( i ) < chapter.index)
				return true;
		}

		return false;
	}

	public final void initFrom( final MapData source )
	{
		// Uses a new seed on each init. save writes unmasked values and load masks them again, so
		// the seed is never stored.
		this.seed = AppUtil.nextMwc();
		if (thresholds == null)
		{
			final int[] result = new int[61];
			final int[] levels = ThresholdTable.xpThresholds;

			int cumulative = levels[0];
			for (int i = 1; i < result.length; ++i)
			{
				result[i] = cumulative;

				// Indexes past 59 reuse levels[59].
				final int levelIdx = Math.min( i, 59 );
				cumulative += levels[levelIdx];
			}

			thresholds = result;
		}

		this.map = source;
		this.counter = AppUtil.allocateSlot();
		this.slotValues = new int[30];
		this.recordValues = new int[48];
		this.flagValues = new int[8];

		this.dataStart = AppUtil.allocateSlot();
		this.dataPos = AppUtil.allocateSlot();
		this.mode = AppUtil.allocateSlot();
		this.elapsed = AppUtil.allocateSlot();

		// reset reads thresholds and writes every slot and array, so it must come last.
		this.reset();
	}

	public final void setSlot( final int index, final int value )
	{
		// index must be 0..7, the length of flagValues.
		this.flagValues[index] = this.seed ^ value;
	}

	public final int getSlot( final int index )
	{
		final int raw = this.flagValues[index];
		return this.seed ^ raw;
	}

	public final int countRecords( final int type )
	{
		int result = 0;

		for (int i = 0; i < this.slotCount; ++i)
		{
			final int value = this.seed ^ this.recordValues[i];

			// Counts the records whose ItemTable.indexOf equals type.
			final int index = ItemTable.indexOf( value );
			if (index == type)
				++result;
		}

		return result;
	}

	public final int getSlotValue( final int slot )
	{
		final int raw = this.slotValues[slot];
		return this.seed ^ raw;
	}

	public final boolean hasRecord( final int id )
	{
		for (int i = 0; i < this.slotCount; ++i)
		{
			final int value = this.seed ^ this.recordValues[i];
			if (value == id)
				return true;
		}

		return false;
	}

	public final void reset()
	{
		AppUtil.setSlotValue( this.dataStart, 0 );
		AppUtil.setSlotValue( this.dataPos, 1000 );

		AppUtil.setSlotValue( this.mode, 0 );
		AppUtil.setSlotValue( this.elapsed, 0 );

		this.currentMin = thresholds[0];
		this.currentMax = thresholds[1];
		this.level = 0;
		AppUtil.setSlotValue( this.counter, 0 );

		int i;

		// Storing the seed itself masks a zero, so every entry reads back as 0.
		for (i = 0; i < this.slotValues.length; ++i)
			this.slotValues[i] = this.seed;

		this.slotCount = 0;

		// Every fresh state starts with these two records, and flags 7 and 1 hold the same two
		// ids.
		this.pushRecord( 801 );
		this.pushRecord( 201 );

		for (i = 0; i < this.flagValues.length; ++i)
			this.flagValues[i] = this.seed;

		this.setSlot( 7, 801 );
		this.setSlot( 1, 201 );

		this.rewards = penalties = streak = misses = 0;
	}

	public final void load( final ByteBuffer2 in )
	{
		int slot = this.dataStart;
		int value = in.readInt();

		// Rounds the start value up to a multiple of 4, as reserveBytes does.
		final int startAddress = (value + 3) & ~3;

		AppUtil.setSlotValue( slot, startAddress );
		AppUtil.setSlotValue( this.dataPos, in.readInt() );
		// advanceTo adds to the current elapsed slot and compares against currentMax, so this
		// restores the saved total as-is only from a reset state with elapsed 0.
		advanceTo( in.readInt() );

		this.level = in.readByte();

		AppUtil.setSlotValue( this.counter, in.readByte() );

		final ChapterData[] types = this.map.enemyTypes;

		value = in.readByte();

		for (int i = 0; i < value; ++i)
		{
			final int temp1 = in.readByte();
			// Each value is capped at that type's index. The count comes from the stream, so it
			// must not go past 30 or past the types that exist.
			final int temp2 = types[i].index;

			final int min = Math.min( temp1, temp2 );
			this.slotValues[i] = min ^ this.seed;
		}

		this.slotCount = in.readByte();

		for (int j = 0; j < this.slotCount; ++j)
		{
			// save wrote these unmasked, so they are masked here with this instance's seed.
			final int encrypted = in.readShort();

			this.recordValues[j] = encrypted ^ this.seed;
		}

		value = in.readByte();
		for (int i = 0; i < value; ++i)
		{
			final int encrypted = in.readShort();

			this.flagValues[i] = encrypted ^ this.seed;
		}

		this.rewards = in.readInt();
		this.penalties = in.readInt();
		this.streak = in.readUnsignedShort();
		this.misses = in.readUnsignedShort();
	}

	public final void save( final ByteBuffer2 out )
	{
		// Write order must match load exactly. The array values are unmasked before writing.
		out.writeInt( AppUtil.getSlotValue( this.dataStart ) );
		out.writeInt( AppUtil.getSlotValue( this.dataPos ) );
		out.writeInt( AppUtil.getSlotValue( this.elapsed ) );
		out.writeByte( this.level );
		out.writeByte( AppUtil.getSlotValue( this.counter ) );
		out.writeByte( this.slotValues.length );

		for (int i = 0; i < this.slotValues.length; ++i)
		{
			final int value = this.seed ^ this.slotValues[i];
			out.writeByte( value );
		}

		out.writeByte( this.slotCount );

		for (int i = 0; i < this.slotCount; ++i)
		{
			final int value = this.seed ^ this.recordValues[i];
			out.writeShort( value );
		}

		out.writeByte( this.flagValues.length );

		for (int i = 0; i < this.flagValues.length; ++i)
		{
			final int value = this.seed ^ this.flagValues[i];
			out.writeShort( value );
		}

		out.writeInt( this.rewards );
		out.writeInt( this.penalties );
		out.writeShort( this.streak );
		out.writeShort( this.misses );
	}
}
