package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;

/**
 * Compares a value against a constant. valueSource 0 is the player's slot
 * value, 1 the current tier. compareOp: 0 ==, 1 !=, 2 &gt;, 3 &gt;=, 4 &lt;,
 * 5 &lt;=; any other op fails.
 */
public final class ComparisonCondition extends Trigger {

	public int compareOp;
	public int valueSource;
	public int compareValue;

	@Override
	public final boolean isReady() {

		int value;
		switch (valueSource) {
			case 0:
				value = AppUtil.getSlotValue(GameController.instance.playerState.mode);
				break;
			case 1:
				value = GameController.instance.getTier();
				break;
			// Any other source compares 0, so op 5 with compareValue 0 still passes.
			default:
				value = 0;
				break;
		}

		boolean result;
		switch (compareOp) {
			case 0:
				result = value == compareValue;
				break;
			case 1:
				result = value != compareValue;
				break;
			case 2:
				result = value > compareValue;
				break;
			case 3:
				result = value >= compareValue;
				break;
			case 4:
				result = value < compareValue;
				break;
			case 5:
				result = value <= compareValue;
				break;
			default:
				result = false;
				break;
		}

		return result;
	}

	@Override
	public final void readDatum(BitStreamReader reader) {
		// The op and source are bytes and the constant a full int, read in this order.
		compareOp = reader.readByte();
		valueSource = reader.readByte();
		compareValue = reader.readInt();
	}
}
