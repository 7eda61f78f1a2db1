/*
 * Treats the triggers read from the stream as one AND condition: it is ready only when every child
 * is ready, and an empty list counts as ready.
 */
package app.game;

import mojo.BitStreamReader;

public final class CompositeCondition extends Trigger {

	public Trigger[] children;

	@Override
	public final boolean isReady() {

		for (int i = 0; i < children.length; i++) {

			if (!children[i].isReady()) {
				// Stops at the first child that is not ready, so isReady is not called on later
				// children.
				return false;
			}
		}
		return true;
	}

	@Override
	public final void readDatum(BitStreamReader reader) {

		int count = reader.readShort();
		Trigger[] children = new Trigger[count];

		for (int i = 0; i < count; i++) {
			children[i] = (Trigger)reader.readDatumRef();
		}
		this.children = children;
	}
}
