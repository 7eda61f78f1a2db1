package r0;

import common.ObjectUtils;

/**
 * Stand-in for Play services' task API call builder (not rebuilt here): the call's arguments and
 * its method key, which tells q0.NetworkClient what to do.
 */
public final class RequestBuilder {
   public Object call;
   public int methodKey;

   public static RequestBuilder create() {
      return new RequestBuilder();
   }

   public final RequestBuilder build() {
      ObjectUtils.checkNotNull(this.call, "execute parameter required");
      return this;
   }
}
