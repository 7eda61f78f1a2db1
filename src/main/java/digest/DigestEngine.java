package digest;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 on the JDK's MessageDigest: a 64-byte block and a 32-byte digest.
 */
public final class DigestEngine {

	public final MessageDigest sha;

	public DigestEngine() {
		try {
			this.sha = MessageDigest.getInstance( "SHA-256" );
		} catch ( final NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
	}

	public final void reset() {
		this.sha.reset();
	}

	public final void update( final byte[] data, final int length ) {
		this.sha.update( data, 0, length );
	}

	/** Writes the 32-byte digest of what was fed at out[offset] and starts a new one. */
	public final void digestInto( final byte[] out, final int offset ) {
		try {
			this.sha.digest( out, offset, 32 );
		} catch ( final DigestException e ) {
			throw new IllegalStateException( e );
		}
	}
}
