package b2;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.ArrayList;
import java.util.List;

import r0.f_2;

/**
 * Stand-in for Play services' task stop callback (not rebuilt here): registers with the activity's
 * holder and keeps weak references (b) to the listeners tied to that activity.
 */
public final class m_2 extends LifecycleCallback {
   public final List b = new ArrayList<>();

   public m_2(f_2 holder) {
      holder.callbacks.put("TaskOnStopCallback", this);
   }
}
