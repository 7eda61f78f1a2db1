package app.signin;

/**
 * A cloud snapshot read back: kind is its slot (1 or 2) and payload its bytes.
 */
public final class SignInEvent {
   public final int kind;
   public final byte[] payload;

   public SignInEvent(int kind, byte[] payload) {
      this.kind = kind;
      this.payload = payload;
   }
}
