package hmac;

import digest.DigestEngine;

/**
 * HMAC over a DigestEngine. The owner XORs the key into innerPad (0x36) and outerPad (0x5c) and
 * primes hasher with innerPad; each message is then fed to hasher and finished by hashInto.
 */
public final class HmacState {

	public DigestEngine hasher;
	// 32 bytes; holds the inner digest while hashInto runs
	public byte[] keyHash;
	public byte[] innerPad;
	public byte[] outerPad;

	/**
	 * Writes the 32-byte HMAC of what was fed since priming at out[offset], then primes hasher
	 * with innerPad again for the next message.
	 */
	public final void hashInto( final byte[] out, final int offset ) {
		final DigestEngine hasher = this.hasher;
		final byte[] inner = this.keyHash;
		hasher.digestInto( inner, 0 );
		hasher.update( this.outerPad, this.outerPad.length );
		hasher.update( inner, 32 );
		hasher.digestInto( out, offset );
		hasher.update( this.innerPad, this.innerPad.length );
	}
}
