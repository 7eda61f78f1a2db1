/*
 * Shared UI settings held in static fields. applyTheme() recomputes metrics, colours, fonts and
 * paddings from platform features and the viewport, then picks a key map from the gamepad mask.
 * Constructed instances with flagBits other than 1 become the shared instance; flagBits 1 marks a
 * record whose readDatum loads an owner and an array of BaseRecord references.
 */
package app.game;

import game.assets.TextLayout;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;
import mojo.GamepadState;
import mojo.Platform;
import ui.widget.LayoutParams;

public final class UiTheme extends Datum {
  public static boolean wideLayout;
  public static boolean compact;
  public static int menuTop;
  public static int itemHeight;
  public static int itemGap;
  public static int rowHeight;
  public static int itemWidth;
  public static int margin;
  public static int selectedIndex;
  public static int barHeight;
  public static int barGap;
  public static int iconSize;
  public static int fillColor;
  public static int hoverColor;
  public static int borderColor;
  public static int highlightColor;
  public static TextLayout smallFont;
  public static TextLayout titleFont;
  public static TextLayout bodyFont;
  public static TextLayout captionFont;
  public static int splashBackground;
  public static int splashSprite;
  public static int logoSprite;
  public static int indent;
  public static int spacing;
  public static int alphaMask;
  public static UiTheme instance;
  public static int outlineColor;
  public static LayoutParams layout;
  public static TextLayout baseFont;
  public static TextLayout altFont;
  public static TextLayout footerFont;
  public static TextLayout hintFont;
  public static TextLayout accentFont;
  public static int padding;
  public static TextLayout labelFont;
  public static TextLayout boldFont;
  public static TextLayout iconFont;
  public static TextLayout buttonFont;
  /** On-screen controls are offered unless a d-pad or gamepad can navigate. */
  public static boolean touchUi;
  /**
   * Both maps have 18 entries; they match in the second entry and the last eight.
   */
  public static final int[] defaultKeys = {40, 9, 2, 3, 15, 16, 36, 38, 37, 39, 5, 7, 8, 6, 11, 13, 14, 12};
  public static final int[] alternateKeys = {28, 9, 29, 27, 34, 35, 30, 32, 31, 33, 5, 7, 8, 6, 11, 13, 14, 12};
  public static int[] keyMap;
  public final int flagBits;
  public Object payload;
  public Datum owner;

  public UiTheme(int flagBits) {
    this.flagBits = flagBits;
    // Records with flagBits 1 leave the shared instance unchanged.
    if (flagBits != 1)
      instance = this;
  }

  public static void applyTheme() {
    // Nothing is applied until a layout has been assigned.
    if (layout == null)
      return;
    boolean isJPN = Platform.hasFeature(12);
    boolean isJP = compact = Platform.hasFeature(5);
    // Either platform feature 5 or 12 switches to taller items (35 rather than 20), a 10-pixel gap
    // and wider paddings.
    int langMask = (isJP || isJPN) ? 1 : 0;

    // Wide means an aspect of at least 2:1, e.g. 1920x1080 gives 177 (false) and 2400x1080 gives
    // 222 (true).
    wideLayout = ((100 * GameHost.viewportWidth) / GameHost.viewportHeight) < 200 ? false : true;
    menuTop = -1;
    itemHeight = langMask != 0 ? 35 : 20;
    itemGap = langMask != 0 ? 10 : 0;
    rowHeight = 20;
    itemWidth = 120;
    margin = 10;
    selectedIndex = -1;
    barHeight = 40;
    barGap = 8;
    iconSize = 28;
    outlineColor = 0xFFFF5200;
    fillColor = 0xFFFFFFFF;
    hoverColor = 0xFFFFFFFF;
    borderColor = 0xFFCCCCCC;
    highlightColor = 0xFFFF9920;
    titleFont = baseFont;
    bodyFont = baseFont;
    captionFont = altFont;
    padding = 0x33;
    accentFont = smallFont;
    labelFont = baseFont;
    spacing = 8;
    alphaMask = 0xAAAAAAAA;
    layout.paddingLeft = 60;
    layout.paddingRight = 70;
    if (langMask != 0) {
      layout.paddingLeft = 90;
      layout.paddingRight = 100;
    }

    int[] keys = defaultKeys;
    // Pad flags are bits 16 to 19 of the gamepad mask.
    int pad = Platform.gamepadMask >> 16 & 0xF;
    int mask = 0;
    // Collect the button bits of every set pad flag.
    while (pad != 0) {
      // Isolates and clears the lowest set bit, whose index selects the button flags; e.g. pad
      // 0b0101 visits indices 0 and 2.
      int lsb = pad & -pad;
      pad &= pad - 1;
      int index = Integer.numberOfTrailingZeros(lsb);
      mask |= GamepadState.buttonFlags[index];
    }
    // Any collected flag in bits 8 or 9 selects the alternate key map.
    if ((mask & 0x300) != 0)
      keys = alternateKeys;

    keyMap = keys;
    touchUi = !Platform.hasFeature(4);
  }

  @Override
  public final void readDatum(BitStreamReader in) {
    // Only flagBits 1 records carry data; all others read nothing.
    switch (flagBits) {
      default:
        return;
      case 1:
        owner = (EntityDef) in.readDatumRef();
        BaseRecord[] arr = new BaseRecord[in.readShort()];
        for (int i = 0; i < arr.length; i++)
          arr[i] = (BaseRecord) in.readDatumRef();
        payload = arr;
    }
  }
}
