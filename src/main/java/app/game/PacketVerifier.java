package app.game;

import app.util.AppUtil;
import app.util2.ByteBuffer2;
import digest.DigestEngine;
import hmac.HmacState;
import mojo.Platform;
import net.hexage.reaper.MainActivity;

/**
 * Packet framing: a 2-byte header and 2-byte payload end, the payload, a
 * 32-byte digest of everything before it, all obfuscated with a keyed
 * stream.
 */
public final class PacketVerifier {

	// digest scratch reused across calls
	public static final byte[] hashBuffer = new byte[32];

	public HmacState hasher;
	public byte[] buffer;
	public ByteBuffer2 stream;

	/** Writes the header over the start of the buffer, appends the digest
	 *  after the written data and obfuscates the packet in place. */
	public final void seal() {

		ByteBuffer2 stream = this.stream;
		int length = stream.position;

		// The payload must already start at offset 4. The header overwrites the first four bytes,
		// and length counts them.
		stream.clear();
		stream.writeShort(64206);
		stream.writeShort(length);

		HmacState hasher = this.hasher;
		byte[] buffer = this.buffer;

		hasher.hasher.update(buffer, length);
		// The digest of buffer[0..length) goes right after it, so the buffer needs 32 spare bytes.
		hasher.hashInto(buffer, length);

		int end = length + 32;
		// Covers header, payload and digest; unseal applies the same seed to undo it.
		AppUtil.xorWithRandomStream(1962359733, buffer, 0, end);

		stream.position = end;
	}

	/** Verifies data and returns {@link #stream} positioned at the payload
	 *  and limited to its end, or null if verification failed. */
	public final ByteBuffer2 unseal(byte[] data) {

		if (data == null) {
			return null;
		}

		int length = data.length;
		if (length < 4 || length > buffer.length) {
			return null;
		}

		byte[] buffer = this.buffer;
		MainActivity activity = Platform.activity;

		// Works on a copy, leaving data unchanged. Bytes after the digest are ignored.
		System.arraycopy(data, 0, buffer, 0, length);
		AppUtil.xorWithRandomStream(1962359733, buffer, 0, length);

		ByteBuffer2 stream = this.stream;

		stream.data = buffer;
		stream.position = 0;
		stream.limit = length;

		int header = stream.readShort() & 0xffff;
		if (header != 64206) {
			return null;
		}

		int payloadEnd = stream.readShort() & 0xffff;

		if (length < payloadEnd + 32) {
			return null;
		}

		HmacState hasher = this.hasher;
		hasher.hasher.update(buffer, payloadEnd);

		// This is shared static scratch, so calls must not overlap.
		byte[] hash = hashBuffer;
		hasher.hashInto(hash, 0);

		for (int i = 0; i < 32; i++) {

			if (hash[i] != buffer[payloadEnd + i]) {
				return null;
			}
		}

		// only the payload is left readable
		stream.limit = payloadEnd;

		// The stream belongs to this verifier and is reused by the next call.
		return stream;
	}
}
