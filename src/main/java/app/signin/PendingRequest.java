/*
 * Plain data holder pairing a one-byte kind with a string key and a timestamp.
 */
package app.signin;

import mojo.Base;

public final class PendingRequest extends Base {
   public byte kind;
   public String key;
   public long timestamp;
}
