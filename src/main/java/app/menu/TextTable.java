/*
 * Holds the game's UI strings in groups loaded from a packed asset, passing each string through
 * NLS the first time it is read. load must run before getString or getStrings. When both a
 * language file named after AppUtil.logTag and the key file res/nls open, load also fills
 * AppUtil.primaryHelper with translations keyed by 64-bit ids.
 */
package app.menu;

import app.util.AppUtil;
import app.util2.LongObjectMap;
import mojo.AssetFile;
import mojo.Assets;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.Platform;

public abstract class TextTable
  extends Base
{
  // per group: string count in the high 16 bits, index of the first string in the low 16 bits
  public static int[] offsets;
  
  public static String[] strings;
  
  // one bit per string, set once the string has been passed through NLS
  public static int[] loaded;
  
  public static String getString(int i, int j)
  {
    // j is not checked against the group's count, so it must stay below it. Example: index 37 uses
    // word 1, bit 5.
    int index = (offsets[i] & 0xFFFF) + j;
    String str = strings[index];
    int bit = index & 0x1F;
    int word = index / 32;
    if ((loaded[word] >> bit & 0x1) == 0)
    {
      str = NLS(str);
      strings[index] = str;
      loaded[word] = 1 << bit | loaded[word];
    }
    return str;
  }
  
  public static String[] getStrings(int i)
  {
    // Counts were read as unsigned bytes in load, so a group holds at most 255 strings.
    int count = offsets[i] >> 16 & 0xFF;
    String[] arrayOfString = new String[count];
    for (int j = 0; j < count; j++)
    {
      arrayOfString[j] = getString(i, j);
    }
    return arrayOfString;
  }
  
  public static void load()
  {
    BitStreamReader localDecoderHelper = null;
    AssetFile assetFile = Assets.openAsset("res/nls_" + AppUtil.logTag);
    BitStreamReader translationReader;
    if (assetFile == null) {
      translationReader = null;
    } else {
      translationReader = Platform.openReader(assetFile);
    }
    int i = 0;
    if (translationReader != null)
    {
      AssetFile assetFile1 = Assets.openAsset("res/nls");
      if (assetFile1 != null) {
        localDecoderHelper = Platform.openReader(assetFile1);
      }
      if (localDecoderHelper != null)
      {
        // Both files start with a fixed magic number, and a mismatch throws IllegalStateException.
        if (localDecoderHelper.readInt() != 1313624881) {
          throw new IllegalStateException();
        }
        localDecoderHelper.readInt();
        int count = localDecoderHelper.readShort();
        long[] arrayOfLong = new long[count];
        // The keys are read from the backing array directly, so position is moved past count*8
        // bytes by hand.
        int start = localDecoderHelper.position;
        byte[] data = localDecoderHelper.data;
        localDecoderHelper.position = count * 8 + start;
        // keys are stored as big-endian 64-bit values
        for (int k = 0; k < count; k++)
        {
          int m = k * 8 + start;
          arrayOfLong[k] = (long)(data[m] & 0xFF) << 56 | (long)(data[(m + 1)] & 0xFF) << 48
                  | (long)(data[(m + 2)] & 0xFF) << 40 | (long)(data[(m + 3)] & 0xFF) << 32
                  | (long)(data[(m + 4)] & 0xFF) << 24 | (long)(data[(m + 5)] & 0xFF) << 16
                  | (long)(data[(m + 6)] & 0xFF) << 8 | data[(m + 7)] & 0xFF;
        }
        LongObjectMap map = AppUtil.primaryHelper = new LongObjectMap(count);
        if (translationReader.readInt() != 1313624952) {
          throw new IllegalStateException();
        }
        translationReader.readInt();
        int translationCount = translationReader.readShort();
        // The k-th translation belongs to the k-th key, so translationCount must not exceed the
        // key count. Empty entries are not put in the map.
        for (int k = 0; k < translationCount; k++)
        {
          String value = translationReader.readUtf8();
          if (value.length() != 0) {
            map.put(arrayOfLong[k], value);
          }
        }
      }
    }
    BitStreamReader reader = Platform.openReader(Assets.openAsset(4100));
    int groupCount = reader.readShort();
    int[] arrayOfInt = new int[groupCount];
    int j = 0;
    // Example: counts 3 and 2 give offsets[0] = 3<<16 | 0 and offsets[1] = 2<<16 | 3, with 5
    // strings in all.
    for (int k = 0; k < groupCount; k++)
    {
      int m = reader.readUnsignedByte();
      arrayOfInt[k] = (m << 16 | j);
      j += m;
    }
    String[] arrayOfString = new String[j];
    for (; i < j; i++)
    {
      arrayOfString[i] = reader.readAscii();
    }
    offsets = arrayOfInt;
    strings = arrayOfString;
    // Rounds up to whole 32-bit words: 5 strings need 1 word, and 33 need 2.
    j += 31;
    loaded = new int[j / 32];
  }
}
