package r0;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.HashMap;

/**
 * Stand-in for Play services' lifecycle fragment (not rebuilt here): one activity's callbacks by
 * tag.
 */
public final class f_2 {
   public final HashMap callbacks = new HashMap<>();

   public final LifecycleCallback h(Class type, String tag) {
      return (LifecycleCallback)type.cast(this.callbacks.get(tag));
   }
}
