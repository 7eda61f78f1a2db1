/*
 * Static helpers for 16.16 fixed-point math (multiply, divide, sine, cosine, atan2, square root,
 * interpolation), two pseudo-random generators, an in-place comparator sort, a handle-to-slot
 * table that stores integers XORed with a key, Base64 decoding and system-property parsing. Other
 * helpers read device features, the installer and the signing certificate, and estimate GPU speed
 * from a renderer name. Shared state lives in static fields: randomState and randomSeedA/B drive
 * the generators, and slotCount, slotValues, handleToSlot, freeSlots and xorKey back the slot
 * functions. The Base64 tables, the feature flags and gpuScore are filled on first use and then
 * reused, while the abstract instance methods form a separate contract for subclasses.
 */
package app.util;

import a3.i_2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.u_2;

import d0.o_2;

import app.util2.LongObjectMap;
import app.util2.h_2;
import app.util2.j_2;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mojo.Base;
import mojo.Platform;

import net.hexage.reaper.MainActivity;

import q0.f_2;
import q0.g_2;

import r0.p_2;

import s2.c_2;

public abstract class AppUtil {
  public static Context appContext;
  public static Boolean globalFlag;
  /**
   * Null until hasCnGoogleFeature first runs; then it caches the package manager's answer.
   */
  public static Boolean hasWatchFeature;
  public static Boolean hasCnFeature;
  public static Boolean sampleEnabled;
  public static Boolean testEnabled;
  /**
   * Filled lazily by base64Decode on its first call, together with base64DecodeTable.
   */
  public static char[] base64Alphabet;
  /**
   * Maps a character code to its 6-bit value: the two dash and underscore codes also map to 62 and
   * 63, while tab, newline, carriage return and space are marked -2.
   */
  public static byte[] base64DecodeTable;
  public static int[] iBuf;
  /** The CRC-32 lookup table, built by AnimatedMesh on first use. */
  public static int[] crcTable;
  /**
   * 48-bit state of the linear congruential generator advanced by nextBits.
   */
  public static long randomState;
  /**
   * Zero means not yet computed; gpuFrameTime fills it from the first renderer name it sees and
   * keeps it.
   */
  public static int gpuScore;
  /**
   * Every entry in slotValues is stored XORed with this key, so a stored value of xorKey decodes
   * to 0.
   */
  public static int xorKey;
  /**
   * Number of slots in use; slots 0..slotCount-1 are live, and freeSlots[slotCount..] holds
   * handles not yet given out.
   */
  public static int slotCount;
  public static int[] slotValues;
  /**
   * Indexed by handle; gives the slot holding that handle's value, or -1 after freeSlot.
   */
  public static short[] handleToSlot;
  /**
   * For live slots, freeSlots[slot] is the handle owning that slot; past slotCount it lists free
   * handles.
   */
  public static short[] freeSlots;
  public static int randomSeedA;
  public static int randomSeedB;
  public static int globalValue;
  /**
   * Set by verifyInstallation, as are installerPackage and signatureHash.
   */
  public static boolean trialValid;
  public static String installerPackage;
  public static String signatureHash;
  public static String logTag;
  public static LongObjectMap primaryHelper;
  // bit 2: textures of any size (set once GL is up); else sizes are rounded to powers of two
  public static int counter;
  public static u_2 fragmentState;

  static {
    // Both seeds must be nonzero: a multiply-with-carry state of 0 stays 0 and nextMwc would
    // return 0 forever.
    randomSeedA = 521288629;
    randomSeedB = 362436069;
  }

  // Scales a value given for a 1920x1080 screen to the given pixel count.
  public static int scaleByFullHd(int value, int pixels) {
    // The long product keeps large inputs from overflowing; for example 490 at 2592000 pixels
    // gives 490*2592000/2073600 = 612 after truncation.
    return (int) ((long) value * pixels / 2073600);
  }

  /**
   * Mixes each character into a 64-bit hash, using a different formula on even and odd indices so
   * swapped neighbours hash differently; an empty string returns the starting constant unchanged.
   */
  public static long hashString(String text) {
    int length = text.length();
    long hash = -1431655766L;
    for (int i = 0; i < length; i++) {
      char ch = text.charAt(i);
      hash ^= (i & 1) == 0 ? hash << 7 ^ ch * (hash >> 3) : ~((hash << 11) + ch ^ hash >> 5);
    }
    return hash;
  }

  // Linear interpolation in a table whose entries are spread evenly between start and end.
  public static int interpolateTable(short[] table, int start, int end, int value) {
    // Requires end > start, since range is used as a divisor.
    int range = end - start;
    int clamped = clampInt(value - start, 0, range);
    int last = table.length - 1;
    // For a 5-entry table (last 4), start 0, end 100 and value 30: scaled is 120, index 1, next 2,
    // remainder 20, so the result is 20% of the way from table[1] to table[2].
    int scaled = clamped * last;
    int index = scaled / range;
    // At value >= end the index reaches last, and next is clamped so it does not run past the
    // table.
    int next = Math.min(index + 1, last);
    return lerpInt(table[index], table[next], scaled % range, range);
  }

  /**
   * The left and top edges are inside and the right and bottom edges are outside.
   */
  public static boolean isInsideRect(int x, int y, int left, int top, int width, int height) {
    return x >= left && x < left + width && y >= top && y < top + height;
  }

  /**
   * Caches both feature lookups in static Booleans so the package manager is asked once per
   * process; the result is true only when the cn.google feature is present and the API level is 30
   * or higher.
   */
  public static boolean hasCnGoogleFeature(Context context) {
    PackageManager packageManager = context.getPackageManager();
    if (hasWatchFeature == null)
      hasWatchFeature = Boolean.valueOf(packageManager.hasSystemFeature("android.hardware.type.watch"));
    hasWatchFeature.booleanValue();
    if (hasCnFeature == null)
      hasCnFeature = Boolean.valueOf(context.getPackageManager().hasSystemFeature("cn.google"));
    return hasCnFeature && Build.VERSION.SDK_INT >= 30;
  }

  // Integer square root, one bit at a time.
  public static int isqrt(int value) {
    int root = 0;
    if (value <= 0)
      return 0;
    int shift = 15;
    int bit = 32768;
    while (true) {
      // Parsed as (2*root + bit) << shift, which equals (root + bit)^2 - root^2 because bit is 1
      // << shift, so the test checks whether adding bit keeps the square within the original
      // value.
      int trial = root + root + bit << shift;
      if (value >= trial) {
        root += bit;
        value -= trial;
      }
      bit >>= 1;
      int nextShift = shift - 1;
      // Sixteen passes, shift 15 down to 0, cover every bit of a root of a 31-bit input.
      if (shift == 0)
        return root;
      shift = nextShift;
    }
  }

  /**
   * Integer division truncates the fraction; steps must not be zero.
   */
  public static int lerpInt(int from, int to, int step, int steps) {
    return (to - from) * step / steps + from;
  }

  public static float lerpFloat(float from, float to, float t) {
    return (to - from) * t + from;
  }

  public static long lerpLong(long from, long to, long step, long steps) {
    return (to - from) * step / steps + from;
  }

  /**
   * t is 16.16 fixed point, so 65536 returns to and 32768 returns the midpoint.
   */
  public static int lerpFixed(int from, int to, int t) {
    return fixedMultiply(t, to - from) + from;
  }

  /**
   * Returns the index (a, b or c) whose item is the median under base.compare, using at most three
   * comparisons.
   */
  public static int medianOfThree(Base base, Object[] items, int a, int b, int c) {
    Object first = items[a];
    Object second = items[b];
    Object third = items[c];
    if (base.compare(first, second) < 0) {
      if (base.compare(second, third) < 0)
        return b;
      if (base.compare(first, third) >= 0)
        return a;
    } else {
      if (base.compare(second, third) > 0)
        return b;
      if (base.compare(first, third) <= 0)
        return a;
    }
    return c;
  }

  // 16.16 fixed-point multiply.
  public static int fixedMultiply(int a, int b) {
    return (int) ((long) a * b >> 16);
  }

  /**
   * Smears the highest set bit of value - 1 into all lower bits, then adds one: 5 gives 8 and 8
   * stays 8, while 0 gives 0 because -1 is all ones and wraps to 0.
   */
  public static int nextPowerOfTwo(int value) {
    int bits = value - 1;
    bits |= bits >> 16;
    bits |= bits >> 8;
    bits |= bits >> 4;
    bits |= bits >> 2;
    return (bits | bits >> 1) + 1;
  }

  // Multiply-with-carry generator.
  public static int nextMwc() {
    // Two 16-bit multiply-with-carry generators run side by side: the low half of each seed is
    // multiplied and its high half is the carry; the result is seed B's new state shifted up plus
    // seed A's new state.
    int seedB = randomSeedB;
    int high = randomSeedB = (seedB & 0xffff) * 36969 + (seedB >> 16 & 0xffff);
    int seedA = randomSeedA;
    return (high << 16) + (randomSeedA = (seedA & 0xffff) * 18000 + (seedA >> 16 & 0xffff));
  }

  // XORs the bytes with a key stream from a multiply-with-carry generator seeded by seed.
  public static void xorWithRandomStream(int seed, byte[] data, int offset, int length) {
    int low = seed & 0xffff;
    int high = seed >> 16 & 0xffff;
    int words = length / 4;
    int index = 0;
    for (int word = 0; word < words; word++) {
      // On the first word the key equals seed itself, since high and low start as its two halves.
      int key = (high << 16) + low;
      data[offset] ^= (byte) key;
      data[offset + 1] ^= (byte) (key >> 8);
      int fourth = offset + 3;
      data[offset + 2] ^= (byte) (key >> 16);
      offset += 4;
      // Bytes of each key go out little-endian: bits 0-7 to the first byte and bits 24-31 to the
      // fourth.
      data[fourth] = (byte) ((byte) (key >> 24) ^ data[fourth]);
      high = (high >> 16 & 0xffff) + (high & 0xffff) * 36969;
      low = (low >> 16 & 0xffff) + (low & 0xffff) * 18000;
    }
    // The 0 to 3 trailing bytes take the low bytes of the next key, again lowest first.
    int rest = length & 3;
    int key = (high << 16) + low;
    while (index < rest) {
      data[offset] ^= (byte) (key >> index * 8);
      index++;
      offset++;
    }
  }

  // Reads up to three digits at start; a following non-blank character is stored above bit 16.
  public static int parseVersion(int start, String text) {
    // At most three characters are read as digits: "640" gives 640 and "77 MC9" gives 77, because
    // a space does not count as a suffix.
    int end = Math.min(start + 3, text.length());
    int number = 0;
    for (; start < end; start++) {
      int digit = text.charAt(start) - 48;
      if (digit < 0 || digit > 9)
        break;
      number = number * 10 + digit;
    }
    if (start < end) {
      char suffix = text.charAt(start);
      if (suffix > ' ')
        number |= suffix << 16;
    }
    return number;
  }

  public static int nextBits(int bits) {
    // The same 48-bit multiplier, increment and mask as java.util.Random; the top bits of the new
    // state are returned, so nextBits(31) is never negative.
    return (int) ((randomState = randomState * 25214903917L + 11L & 0xffffffffffffL) >> 48 - bits);
  }

  public static int randomWithinPercent(int value, int percent) {
    // Value 200 with percent 10 gives a spread of 20, so the result lies in 180..220 inclusive.
    int spread = Math.abs(percent * value / 100);
    return randomInRange(value - spread, value + spread);
  }

  public static int randomUpTo(int max) {
    // Returns 0..max inclusive by taking a remainder, which slightly favours small results when
    // max + 1 does not divide 2^31.
    return nextBits(31) % (max + 1);
  }

  public static int randomInRange(int min, int max) {
    return nextBits(31) % (max - min + 1) + min;
  }

  public static boolean rollPercent(int percent) {
    // randomUpTo(99) yields 0..99, so the chance of true is percent in 100; 0 never and 100 always
    // succeeds.
    return randomUpTo(99) < percent;
  }

  /**
   * total should be the sum of the weights; a total of zero or less returns fallback without
   * drawing a number.
   */
  public static int weightedPick(int count, int total, int fallback, int[] weights) {
    if (total <= 0)
      return fallback;
    // With weights {2, 0, 5}, total 7 and count 3: rolls 0-1 return 0, index 1 is skipped for its
    // zero weight, and rolls 2-6 reach the last index and return 2.
    int roll = randomUpTo(total - 1);
    int index = 0;
    int sum = 0;
    while (true) {
      int last = count - 1;
      // The last index is the default, so weights[count - 1] is never read.
      if (index >= last)
        return last;
      int weight = weights[index];
      if (weight != 0) {
        sum += weight;
        if (roll < sum)
          return index;
      }
      index++;
    }
  }

  public static void setSlotValue(int handle, int value) {
    short slot = handleToSlot[handle];
    // Requires a handle currently given out by allocateSlot; a freed handle maps to -1 and indexes
    // out of bounds.
    slotValues[slot] = value ^ xorKey;
  }

  public static int addToSlot(int handle, int delta) {
    short slot = handleToSlot[handle];
    int[] values = slotValues;
    int stored = values[slot];
    int key = xorKey;
    // Decodes, adds, re-encodes and returns the decoded sum, so callers never see the XORed form.
    int result = (stored ^ key) + delta;
    values[slot] = result ^ key;
    return result;
  }

  // Sine of a 16.16 fixed-point angle; 411776 is 2*pi and 102944 is pi/2.
  public static int fixedSin(int angle) {
    // Folds the angle into one turn; a negative remainder gets 411776 added through the sign mask.
    int wrapped = angle % 411776;
    int positive = wrapped + (wrapped >> 31 & 0x64880);
    // Quadrant 0 is used directly; quadrants 1 to 3 are mapped onto it by symmetry, for example
    // 3*pi/2 (308832) becomes -sinFirstQuadrant(102944) = -65536.
    int quadrant = positive / 102944;
    if (quadrant != 0) {
      if (quadrant != 1) {
        if (quadrant != 2)
          return -sinFirstQuadrant(411776 - positive);
        return -sinFirstQuadrant(positive - 205888);
      }
      return sinFirstQuadrant(205888 - positive);
    }
    return sinFirstQuadrant(positive);
  }

  /**
   * Accepts 0..102944 (0 to pi/2) in 16.16 and returns sin in 16.16 from an odd polynomial x*(1 -
   * c1*x^2 + c2*x^4) with c1 = 10890/65536 and c2 = 499/65536.
   */
  public static int sinFirstQuadrant(int angle) {
    // Exactly pi/2 returns exactly 1.0 instead of the polynomial's approximation.
    if (angle == 102944)
      return 65536;
    long x = angle;
    int square = (int) (x * x >> 16);
    return (int) (x * ((((square * 499 >> 16) - 10890) * square >> 16) + 65536) >> 16);
  }

  // Three-way quicksort with insertion sort for short ranges.
  public static void sort(Base base, Object[] items, int from, int count) {
    if (count <= 7) {
      for (int i = from + 1; i < from + count; i++) {
        for (int j = i; j > from; j--) {
          int prev = j - 1;
          if (base.compare(items[prev], items[j]) <= 0)
            break;
          Object tmp = items[j];
          items[j] = items[prev];
          items[prev] = tmp;
        }
      }
      return;
    }
    int mid = count / 2 + from;
    int end = from + count;
    int right = end - 1;
    int lowCandidate;
    int highCandidate;
    // Ranges above 40 items take the median of three medians spread across the range; smaller
    // ranges use the first, middle and last items.
    if (count > 40) {
      int step = count / 8;
      int doubleStep = step * 2;
      lowCandidate = medianOfThree(base, items, from, from + step, from + doubleStep);
      mid = medianOfThree(base, items, mid - step, mid, mid + step);
      highCandidate = medianOfThree(base, items, right - doubleStep, right - step, right);
    } else {
      lowCandidate = from;
      highCandidate = right;
    }
    int pivot = medianOfThree(base, items, lowCandidate, mid, highCandidate);
    // The pivot is parked at items[from] and every comparison below is made against that position.
    Object tmp = items[from];
    items[from] = items[pivot];
    items[pivot] = tmp;
    int left = from;
    int leftEqual = left;
    int rightEqual = right;
    while (true) {
      if (left <= right) {
        int compare = base.compare(items[left], items[from]);
        if (compare <= 0) {
          // Items equal to the pivot are swapped to the front block ending at leftEqual, and from
          // the right side to the back block starting after rightEqual, so equal keys are left out
          // of recursion.
          if (compare == 0) {
            Object swap = items[leftEqual];
            items[leftEqual] = items[left];
            items[left] = swap;
            leftEqual++;
          }
          left++;
          continue;
        }
      }
      for (; right >= left; right--) {
        int compare = base.compare(items[right], items[from]);
        if (compare < 0)
          break;
        if (compare == 0) {
          Object swap = items[right];
          items[right] = items[rightEqual];
          items[rightEqual] = swap;
          rightEqual--;
        }
      }
      // Once the scans cross, the equal blocks at both ends are swapped into the middle, leaving
      // smaller items first, then equal ones, then larger ones; only the smaller and larger runs
      // are sorted again.
      if (left > right) {
        int lessCount = left - leftEqual;
        int swapCount = Math.min(leftEqual - from, lessCount);
        int source = left - swapCount;
        int target = from;
        for (; swapCount > 0; swapCount--) {
          Object swap = items[target];
          items[target] = items[source];
          items[source] = swap;
          target++;
          source++;
        }
        int greaterCount = rightEqual - right;
        int tailCount = Math.min(greaterCount, end - rightEqual - 1);
        int tail = end - tailCount;
        for (; tailCount > 0; tailCount--) {
          Object swap = items[left];
          items[left] = items[tail];
          items[tail] = swap;
          left++;
          tail++;
        }
        if (lessCount > 1)
          sort(base, items, from, lessCount);
        if (greaterCount > 1)
          sort(base, items, end - greaterCount, greaterCount);
        return;
      }
      Object swap = items[left];
      items[left] = items[right];
      items[right] = swap;
      left++;
      right--;
    }
  }

  /**
   * Checks both throwables through c_2.d before handing them to n2.c_2.a.a, and does nothing when
   * both are the same object.
   */
  public static void addSuppressed(Throwable throwable, Throwable exception) {
    c_2.d(throwable, "<this>");
    c_2.d(exception, "exception");
    if (throwable != exception)
      n2.c_2.a.a(throwable, exception);
  }

  /**
   * Reads a long system property: an unset property, or one the security manager refuses to read,
   * returns value, while text that does not parse or falls outside min..max throws
   * IllegalStateException.
   */
  public static final long systemPropLong(String name, long value, long min, long max) {
    int token = i_2.a;
    String property = null;
    try {
      property = System.getProperty(name);
    } catch (SecurityException e) {}
    if (property != null) {
      int length = property.length();
      Long parsed;
      done: {
        invalid: {
          if (length != 0) {
            int index = 0;
            char first = property.charAt(0);
            long limit = -9223372036854775807L;
            int negative;
            // A leading character below '0' must be a sign followed by more characters: a lone "+"
            // or "-" and any other prefix are rejected.
            if (first < '0') {
              if (length == 1)
                break invalid;
              if (first != '-') {
                if (first != '+')
                  break invalid;
                negative = 0;
                index = 1;
              } else {
                // Only a negative number may reach Long.MIN_VALUE, so its limit is one lower than
                // the positive case.
                limit = Long.MIN_VALUE;
                index = 1;
                negative = index;
              }
            } else {
              negative = index;
            }
            // Digits are accumulated as a negative number to cover Long.MIN_VALUE.
            long result = 0L;
            // Starts as a coarse bound and is tightened to limit / 10 the first time result falls
            // below it; falling below again means the next multiply would overflow.
            long limitBeforeMul = -256204778801521550L;
            while (true) {
              if (index >= length) {
                // For "12" result goes 0, -1, -12 and is negated to 12; for "-5" it stays -5.
                parsed = negative == 0 ? -result : result;
                break done;
              }
              int digit = Character.digit((int) property.charAt(index), 10);
              if (digit < 0)
                break;
              if (result < limitBeforeMul) {
                if (limitBeforeMul != -256204778801521550L)
                  break;
                limitBeforeMul = limit / 10;
                if (result < limitBeforeMul)
                  break;
              }
              long times10 = result * 10;
              long digitValue = digit;
              // Rejects a digit that would push result past the limit, for example a trailing 8
              // after 922337203685477580 without a minus sign.
              if (times10 < limit + digitValue)
                break;
              result = times10 - digitValue;
              index++;
            }
          }
        }
        // Reached from an empty string, a bad sign, a non-digit or an overflow.
        parsed = null;
      }
      if (parsed == null)
        throw new IllegalStateException(("System property '" + name + "' has unrecognized value '" + property + "'")
            .toString());
      value = parsed;
      if (min > value || value > max)
        throw new IllegalStateException(("System property '" + name + "' should be in range " + min + ".." + max
            + ", but is '" + value + "'").toString());
    }
    return value;
  }

  /**
   * Takes the next free handle, maps it to the first unused slot and stores xorKey, so its value
   * reads as 0; handleToSlot, slotValues and freeSlots must be allocated and slotCount must stay
   * below their length.
   */
  public static int allocateSlot() {
    int slot = slotCount;
    slotCount = slot + 1;
    short handle = freeSlots[slot];
    handleToSlot[handle] = (short) slot;
    slotValues[slot] = xorKey;
    return handle;
  }

  public static int systemPropInt(String name, int value, int min, int max, int defaults) {
    // Bit 4 of defaults raises the minimum to 1 and bit 8 lifts the maximum to Integer.MAX_VALUE;
    // when both bounds fit in an int, the long result does too.
    return (int) systemPropLong(name, value, (defaults & 4) != 0 ? 1 : min, (defaults & 8) != 0 ? Integer.MAX_VALUE : max);
  }

  // Releases a handle and moves the last used slot into its place.
  public static void freeSlot(int handle) {
    int last = slotCount - 1;
    slotCount = last;
    short[] slots = handleToSlot;
    short slot = slots[handle];
    // Keeps the live slots packed: the value and handle of the last slot move into the freed one,
    // and that handle's mapping is updated.
    if (slot != last) {
      short[] free = freeSlots;
      short movedHandle = free[last];
      int[] values = slotValues;
      values[slot] = values[last];
      free[slot] = movedHandle;
      slots[movedHandle] = slot;
    }
    // Marks the handle as not mapped; its slot number is then invalid until allocateSlot hands it out
    // again.
    slots[handle] = -1;
    // The released handle is placed just past the live slots, so the next allocateSlot reuses it
    // first.
    freeSlots[last] = (short) handle;
  }

  /**
   * Returns the signed shortest turn from one angle to another in radians, in -pi..pi, computed as
   * atan2(sin(to - from), cos(to - from)) from the expanded sine and cosine; from 3.0 to -3.0 it
   * gives about 0.283, not -6.0.
   */
  public static float angleDelta(float from, float to) {
    double fromAngle = from;
    float cosFrom = (float) Math.cos(fromAngle);
    float sinFrom = (float) Math.sin(fromAngle);
    double toAngle = to;
    float cosTo = (float) Math.cos(toAngle);
    float sinTo = (float) Math.sin(toAngle);
    return (float) Math.atan2(cosFrom * sinTo + -sinFrom * cosTo, sinFrom * sinTo + cosFrom * cosTo);
  }

  /**
   * Writes a flat JSON object of string values in the map's iteration order; keys and values are
   * copied between quotes as they are, a null value becomes the literal null, and an empty map
   * gives {}.
   */
  public static void appendJson(StringBuilder builder, HashMap map) {
    builder.append("{");
    int first = 1;
    for (String key : (Set<String>) map.keySet()) {
      if (first == 0)
        builder.append(",");
      String value = (String) map.get(key);
      builder.append("\"");
      builder.append(key);
      builder.append("\":");
      if (value == null) {
        builder.append("null");
      } else {
        builder.append("\"");
        builder.append(value);
        builder.append("\"");
      }
      first = 0;
    }
    builder.append("}");
  }

  public static int fixedAtan2(int y, int x) {
    int pi = 205888;
    // A zero y gives 0 for x >= 0 and pi otherwise.
    if (y == 0)
      return x >= 0 ? 0 : pi;
    int negativeHalfPi = -102944;
    // A divisor within about 0.001 of zero is treated as a vertical direction, which keeps
    // fixedDivide from overflowing.
    if (x >= -65 && x <= 65)
      return y > 0 ? 102944 : negativeHalfPi;
    int ratio = fixedDivide(y, x);
    int sign = ratio >> 31;
    // These two steps take the absolute value; it stays negative only when the ratio is
    // Integer.MIN_VALUE, which the next branch handles.
    int absRatio = (ratio ^ sign) - sign;
    int absSign = absRatio >> 31;
    int angle;
    // Ratios up to 1.0 use the polynomial directly; larger ones use atan(r) = pi/2 - atan(1/r) so
    // the polynomial only ever sees |value| <= 1.
    if ((absRatio ^ absSign) - absSign <= 65536) {
      angle = atanSmall(absRatio);
    } else if (absRatio < 0) {
      angle = -102944 - atanSmall(fixedDivide(65536, absRatio));
    } else {
      angle = 102944 - atanSmall(fixedDivide(65536, absRatio));
    }
    // Restores the quadrant: for x > 0 the sign follows y, and for x < 0 the angle is measured
    // from pi, giving results in -pi..pi.
    if (x > 0)
      return y <= 0 ? -angle : angle;
    return y > 0 ? 205888 - angle : angle - 205888;
  }

  // Arctangent polynomial for |value| <= 1 in 16.16 fixed point.
  public static int atanSmall(int value) {
    int square = fixedMultiply(value, value);
    // Horner evaluation of a fifth-degree polynomial in value^2 times value; at value 65536 (1.0)
    // it gives 1365 - 5579 + 11805 - 21646 + 65527 = 51472, which is pi/4 in 16.16.
    return fixedMultiply(fixedMultiply(fixedMultiply(fixedMultiply(fixedMultiply(1365, square) - 5579, square) + 11805, square) - 21646, square) + 65527, value);
  }

  // Branch-free clamp of value into [min, max].
  public static int clampInt(int value, int min, int max) {
    int belowMin = min - value;
    int aboveMax = max - value;
    // Each mask keeps a correction only when it applies: value 12 with range 0..10 leaves belowMin
    // -12 masked to 0 and aboveMax -2 kept, returning 10; min must not exceed max.
    return value + (belowMin & ~(belowMin >> 31)) + (aboveMax & aboveMax >> 31);
  }

  public static float clampFloat(float value, float min, float max) {
    return Math.min(Math.max(value, min), max);
  }

  // Speed needed to reach the target point when launched at the given angle.
  public static int computeDistanceScale(int startX, int startY, int targetX, int targetY, int angle) {
    // All inputs are 16.16 fixed point; only the horizontal distance is used as an absolute value.
    float distance = Math.abs(targetX - startX) / 65536.0F;
    double radians = angle / 65536.0F;
    float tan = (float) Math.tan(radians);
    float cos = (float) Math.cos(radians);
    // Solves the ballistic arc with gravity 1.0 for the launch speed, d / (cos * sqrt(2 * (tan * d
    // + targetY - startY))); a term of zero or less means no speed reaches the target at this
    // angle, and 0 is returned.
    float term = (tan * distance + -(startY - targetY) / 65536.0F) * 2.0F / (65536 / 65536.0F);
    return (int) ((!(term <= 0.0F) ? distance / ((float) Math.sqrt(term) * cos) : 0.0F) * 65536.0F);
  }

  public static int fixedCosine(int angle) {
    // Uses cos(a) = sin(pi/2 - a).
    return fixedSin(102944 - angle);
  }

  public static void verifyInstallation(MainActivity activity, PackageManager manager, PackageInfo info) {
    // Adds five or three days in milliseconds, depending on MainActivity.extendedTrial, to a fixed
    // epoch-millisecond instant, and compares the sum with the current clock.
    long period = MainActivity.extendedTrial ? 432000000L : 259200000L;
    trialValid = System.currentTimeMillis() < period + 1735323032572L;
    installerPackage = manager.getInstallerPackageName(activity.getPackageName());
    Signature[] signatures = info.signatures;
    // Only the first signature is hashed; with no signatures signatureHash keeps its previous
    // value.
    if (signatures != null && signatures.length > 0) {
      byte[] certificate = signatures[0].toByteArray();
      byte[] digest = Platform.digest(certificate, certificate.length);
      int token = h_2.a;
      char[] hexDigits = j_2.a;
      int hexLength = digest.length * 2;
      char[] chars = new char[hexLength];
      for (int index = 0; index < digest.length; index++) {
        byte value = digest[index];
        int position = index * 2;
        // Each digest byte becomes two characters from j_2.a, high nibble first; masking with 0xf
        // keeps negative bytes in range.
        chars[position] = hexDigits[value >> 4 & 0xf];
        chars[position + 1] = hexDigits[value & 0xf];
      }
      MainActivity current = Platform.activity;
      signatureHash = new String(chars, 0, hexLength);
    }
  }

  public static void logDebug(String tag, String format, Object argument) {
    String fullTag = "TRuntime.".concat(tag);
    // Level 3 is Log.DEBUG, so the message is formatted only when that level is enabled for the
    // prefixed tag.
    if (Log.isLoggable(fullTag, 3))
      Log.d(fullTag, String.format(format, argument));
  }

  public static byte[] base64Decode(String text) {
    byte[] table = base64DecodeTable;
    int index = 0;
    if (table == null) {
      base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
      base64DecodeTable = new byte[256];
      for (int i = 0; i < 255; i++)
        base64DecodeTable[i] = -1;
      for (int i = 0; i < 64; i++)
        base64DecodeTable[base64Alphabet[i]] = (byte) i;
      char[] urlAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
      urlAlphabet[62] = '-';
      urlAlphabet[63] = '_';
      byte[] decode = base64DecodeTable;
      decode[45] = 62;
      decode[95] = 63;
      decode[32] = -2;
      decode[10] = -2;
      decode[13] = -2;
      decode[9] = -2;
    }
    byte[] decode = base64DecodeTable;
    int length;
    // Trailing '=' padding is stripped before counting, and the remaining length decides how many
    // bytes the partial last group adds.
    for (length = text.length(); length > 0 && text.charAt(length - 1) == '='; length--) {}
    // Remainders 0, 1, 2 and 3 of length mod 4 give 3, 3, 2 and 1 missing bytes, so the tail adds
    // 0, 0, 1 or 2 bytes; "TWE=" has length 3, no full group and a 2-byte result.
    int missing = Math.min(3, 4 - (length & 3));
    int groups = length / 4;
    byte[] result = new byte[3 - missing + groups * 3];
    int out = 0;
    for (; groups > 0; groups--) {
      byte first = decode[text.charAt(index) & 0xff];
      byte second = decode[text.charAt(index + 1) & 0xff];
      int fourthIndex = index + 3;
      byte third = decode[text.charAt(index + 2) & 0xff];
      index += 4;
      byte fourth = decode[text.charAt(fourthIndex) & 0xff];
      // Four 6-bit values are repacked into three bytes, most significant bits first.
      result[out] = (byte) (first << 2 & 0xfc | second >> 4 & 3);
      int thirdOut = out + 2;
      result[out + 1] = (byte) (second << 4 & 0xf0 | third >> 2 & 0xf);
      out += 3;
      result[thirdOut] = (byte) (third << 6 & 0xc0 | fourth & 0x3f);
    }
    if (missing == 1) {
      byte first = decode[text.charAt(index) & 0xff];
      byte second = decode[text.charAt(index + 1) & 0xff];
      byte third = decode[text.charAt(index + 2) & 0xff];
      result[out] = (byte) (first << 2 & 0xfc | second >> 4 & 3);
      result[out + 1] = (byte) (third >> 2 & 0xf | second << 4 & 0xf0);
    } else if (missing == 2) {
      byte first = decode[text.charAt(index) & 0xff];
      result[out] = (byte) (decode[text.charAt(index + 1) & 0xff] >> 4 & 3 | first << 2 & 0xfc);
    }
    return result;
  }

  // 16.16 fixed-point divide.
  public static int fixedDivide(int a, int b) {
    // Shifting by 32 and back by 16 equals a * 65536 / b with the long holding the intermediate:
    // 1.0 / 2.0 is 2^48 / 2^17 >> 16 = 32768, which is 0.5; b of 0 throws ArithmeticException.
    return (int) (((long) a << 32) / b >> 16);
  }

  public static void logError(String tag, String message, Exception exception) {
    String fullTag = "TRuntime.".concat(tag);
    // Level 6 is Log.ERROR.
    if (Log.isLoggable(fullTag, 6))
      Log.e(fullTag, message, exception);
  }

  public static int getSlotValue(int handle) {
    short slot = handleToSlot[handle];
    // Undoes the XOR applied by setSlotValue and addToSlot.
    return slotValues[slot] ^ xorKey;
  }

  public static String normalizeLanguage(String language, String country) {
    if (language.startsWith("zh")) {
      // Chinese collapses to two codes: Traditional when the language ends in Hant or the country
      // is TW, HK or MO, otherwise Simplified; other languages pass through unchanged.
      if (!language.endsWith("Hant") && !"TW".equals(country) && !"HK".equals(country) && !"MO".equals(country)) {
        language = "zh_Hans";
      } else {
        language = "zh_Hant";
      }
    }
    return language;
  }

  // Estimates GPU throughput from the renderer name once and scales it to the given pixel count.
  public static int gpuFrameTime(int pixels, String renderer) {
    // The score is computed once; later calls reuse it even if a different renderer name is
    // passed.
    if (gpuScore == 0) {
      int length = renderer.length();
      StringBuilder builder = new StringBuilder(length);
      int index;
      // Leading blanks and control characters are skipped, characters outside 32..127 are dropped
      // and ASCII letters are upper-cased, so "Adreno (TM) 640" becomes "ADRENO (TM) 640".
      for (index = 0; index < length && renderer.charAt(index) <= ' '; index++) {}
      int next;
      for (; index < length; index = next) {
        next = index + 1;
        int ch = renderer.charAt(index);
        if (ch >= 32 && ch <= 127) {
          if (ch >= 97 && ch <= 122) {
            ch -= 32;
            ch = (char) ch;
          }
          builder.append((char) ch);
        }
      }
      String name = builder.toString();
      int score;
      if (name.startsWith("ADRENO (TM) ")) {
        // The model number starts after the 12-character prefix: 640 selects 410 scaled to 2592000
        // pixels, 410 * 2592000 / 2073600 = 512.
        int model = parseVersion(12, name);
        score = model >= 740 ? scaleByFullHd(1090, 2592000)
            : model >= 730 ? scaleByFullHd(720, 2592000)
            : model >= 725 ? scaleByFullHd(660, 2592000)
            : model >= 650 ? scaleByFullHd(490, 2592000)
            : name.startsWith("642L", 12) ? scaleByFullHd(280, 2592000)
            : model == 642 ? scaleByFullHd(350, 2592000)
            : model >= 640 ? scaleByFullHd(410, 2592000)
            : model >= 630 ? scaleByFullHd(330, 2592000)
            : model >= 619 ? scaleByFullHd(170, 2592000)
            : model >= 618 ? scaleByFullHd(150, 2527200)
            : model >= 616 ? scaleByFullHd(120, 2527200)
            : model >= 610 ? scaleByFullHd(60, 2592000)
            : model >= 512 ? scaleByFullHd(75, 2527200) : model >= 509 ? scaleByFullHd(59, 2462400) : scaleByFullHd(30, 2073600);
      } else if (name.startsWith("MALI-G")) {
        // "MALI-G68 MC4" parses as 68 and lands in the 68..69 band: 230 * 2527200 / 2073600 = 280.
        int model = parseVersion(6, name);
        score = model >= 715 ? scaleByFullHd(730, 2592000)
            : model >= 710 ? scaleByFullHd(590, 2592000)
            : model >= 610 ? scaleByFullHd(460, 2592000)
            : model >= 78 ? scaleByFullHd(570, 2592000)
            : model >= 77 ? scaleByFullHd(440, 2592000)
            : model >= 76 ? scaleByFullHd(160, 2527200)
            : model >= 68 && model < 70 ? scaleByFullHd(230, 2527200)
            : model >= 72 ? scaleByFullHd(140, 2592000)
            : model >= 57 ? scaleByFullHd(120, 2592000) : model >= 52 ? scaleByFullHd(90, 2592000) : scaleByFullHd(30, 2073600);
      } else {
        // Unrecognised renderers score 30 at 2073600 pixels, which is simply 30.
        score = scaleByFullHd(30, 2073600);
      }
      gpuScore = score;
    }
    // Rescales the cached score inversely to the pixel count: a score of 30 returns 30 at 2073600
    // pixels and 60 at 1036800; pixels must not be zero.
    return (int) (gpuScore * 2073600L / pixels);
  }

  public b.a_2 immediateResult(Context context, Parcelable input) {
    // The default returns null; subclasses may override it to return a result without the intent
    // from createIntent.
    return null;
  }

  public abstract View findView(int id);

  public abstract boolean hasView();

  public abstract Object parseResult(int resultCode, Intent data);

  public abstract q0.j_2 awaitResult(TimeUnit unit);

  public q0.b_2 buildClient(Context context, Looper looper, o_2 settings, Object options, f_2 callbacks, g_2 listener) {
    // Both callback objects are cast to p_2, so passing any other f_2 or g_2 throws
    // ClassCastException.
    return buildClientInternal(context, looper, settings, options, (p_2) callbacks, (p_2) listener);
  }

  public q0.b_2 buildClientInternal(Context context, Looper looper, o_2 settings, Object options, p_2 callbacks, p_2 listener) {
    // Throws unless a subclass overrides it, so buildClient works only in subclasses that provide
    // this method.
    throw new UnsupportedOperationException("buildClient must be implemented");
  }

  public abstract Intent createIntent(Context context, Parcelable input);
}
