/*
 * Builds two static lookup tables when the class loads: fieldsByName maps each field's name to the
 * field, and cleanersByKey maps each cleaner's getKey() to the cleaner. The static block registers
 * the listed fields from three holder classes and two cleaners. Any duplicate name or key throws
 * during class initialization, so the class cannot be used.
 */
package app.metadata;

import com.google.android.gms.internal.drive.c0_2;
import com.google.android.gms.internal.drive.e0_2;
import com.google.android.gms.internal.drive.j0_2;
import com.google.android.gms.internal.drive.m0_2;

import app.named.NamedField;

import java.util.HashMap;

public abstract class FieldRegistry {
  public static final HashMap fieldsByName = new HashMap();
  public static final HashMap cleanersByKey = new HashMap();

  static {
    registerField(c0_2.a);
    registerField(c0_2.G);
    registerField(c0_2.x);
    registerField(c0_2.E);
    registerField(c0_2.H);
    registerField(c0_2.n);
    registerField(c0_2.m);
    registerField(c0_2.o);
    registerField(c0_2.p);
    registerField(c0_2.q);
    registerField(c0_2.k);
    registerField(c0_2.s);
    registerField(c0_2.t);
    registerField(c0_2.u);
    registerField(c0_2.C);
    registerField(c0_2.b);
    registerField(c0_2.z);
    registerField(c0_2.d);
    registerField(c0_2.l);
    registerField(c0_2.e);
    registerField(c0_2.f);
    registerField(c0_2.g);
    registerField(c0_2.h);
    registerField(c0_2.w);
    registerField(c0_2.r);
    registerField(c0_2.y);
    registerField(c0_2.A);
    registerField(c0_2.B);
    registerField(c0_2.D);
    registerField(c0_2.I);
    registerField(c0_2.J);
    registerField(c0_2.j);
    registerField(c0_2.i);
    registerField(c0_2.F);
    registerField(c0_2.v);
    registerField(c0_2.c);
    registerField(c0_2.K);
    registerField(c0_2.L);
    registerField(c0_2.M);
    registerField(c0_2.N);
    registerField(c0_2.O);
    registerField(c0_2.P);
    registerField(c0_2.Q);
    registerField(j0_2.a);
    registerField(j0_2.c);
    registerField(j0_2.d);
    registerField(j0_2.e);
    registerField(j0_2.b);
    registerField(j0_2.f);
    registerField(m0_2.a);
    registerField(m0_2.b);
    registerCleaner(SortedListField.pool);
    registerCleaner(e0_2.b);
  }

  /**
   * put stores the new cleaner before the duplicate check, so the replacement is already in the
   * map when the exception is thrown.
   */
  public static void registerCleaner(AchievementConfig fields) {
    String key = fields.getKey();
    if (cleanersByKey.put(key, fields) != null) {
      String str = fields.getKey();
      // 46 is the length of the fixed text, 18 plus 28 characters, so the builder needs no
      // regrowth.
      throw new IllegalStateException(
          new StringBuilder(str.length() + 46)
              .append("A cleaner for key ")
              .append(str)
              .append(" has already been registered")
              .toString());
    }
  }

  /**
   * The check comes before put, so on a duplicate the first field stays registered. An empty name
   * yields only the bare message prefix.
   */
  public static void registerField(NamedField value) {
    String key = value.name;
    if (!fieldsByName.containsKey(key)) {
      fieldsByName.put(key, value);
      return;
    }
    throw new IllegalArgumentException(
        String.valueOf(key).length() != 0
            ? "Duplicate field name registered: ".concat(String.valueOf(key))
            : new String("Duplicate field name registered: "));
  }
}
