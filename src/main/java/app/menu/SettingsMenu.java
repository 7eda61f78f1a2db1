/*
 * Builds a screen from a stream: a header with title, credits and a version line, then a list of
 * labelled entries, some of which open a URL when chosen. readDatum reads the header strings and
 * calls readEntries, which fills three parallel arrays. buildMenu turns these into widgets, and
 * handleMenuAction decodes a link panel's event id back into its entry index.
 */
package app.menu;

import android.content.Intent;
import android.net.Uri;

import app.game.UiTheme;

import app.util2.StringUtil;
import app.util2.TextBuilder;

import game.assets.TextLayout;

import mojo.Actor;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.Platform;

import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.Icon;
import ui.widget.LayoutParams;
import ui.widget.Panel;
import ui.widget.TextLabel;

public class SettingsMenu
  extends MenuScreen
{
  /**
   * Set to the most recently read instance in readDatum.
   */
  public static SettingsMenu current;
  /**
   * Bit 0, read in readDatum, selects alignment 2 instead of 1 for the entries.
   */
  public int flags;
  public String title;
  public String version;
  public String credits;
  public String[] labels;
  public String[] links;
  /**
   * Per entry: the low 8 bits are the indent level, and 0x100 marks an entry shown even when links
   * are disabled.
   */
  public int[] linkFlags;

  @Override
  public void addExtras(FocusContainer container)
  {
    addTitleBar(container);
  }

  @Override
  public final void buildMenu(Container container)
  {
    int barHeight = UiTheme.barHeight;
    int barGap = percentOfWidth(UiTheme.barGap);
    setGridLayout(container, barHeight, barGap, barHeight, barGap);
    container.layout = new BoxLayout2(UiTheme.iconSize, 2);
    LayoutParams itemParams = new LayoutParams();
    itemParams.marginLeft = 0;
    itemParams.marginTop = 0;
    itemParams.marginRight = 0;
    itemParams.marginBottom = 0;
    int align;
    if ((this.flags & 0x1) != 0) {
      align = 2;
    } else {
      align = 1;
    }
    itemParams.alignX = align;
    LayoutParams indentedParams = new LayoutParams();
    indentedParams.marginLeft = 12;
    indentedParams.marginTop = 0;
    indentedParams.marginRight = 0;
    indentedParams.marginBottom = 0;
    indentedParams.alignX = itemParams.alignX;
    LayoutParams linkTextParams = getLayout(1, 4);
    LayoutParams linkIconParams = getLayout(1, 3);
    TextLayout bodyFont = UiTheme.bodyFont;
    TextLayout titleFont = UiTheme.titleFont;
    TextLayout captionFont = UiTheme.captionFont;
    Container header = new Panel();
    header.layout = new BoxLayout2(0, 2);
    container.add(header);
    TextLabel titleLabel = addText(header, this.title, titleFont, UiTheme.outlineColor, itemParams);
    titleLabel.alignFlags = 128;
    titleLabel.onShow();
    addText(header, this.credits, captionFont, UiTheme.highlightColor, itemParams);
    TextBuilder versionText = new TextBuilder();
    versionText.appendObject(Base.NLS("Version"));
    versionText.appendChar(' ');
    versionText.appendObject(this.version);
    addText(header, versionText.toString(), captionFont, UiTheme.highlightColor, itemParams);
    boolean focusable = Platform.hasFeature(3);
    boolean showLinks = Platform.hasFeature(14);
    // One icon image shared by every link panel.
    Actor linkIcon = Actor.imageSet.getFrame(UiTheme.padding);
    for (int index = 0; index < this.labels.length; index++)
    {
      int entryFlags = this.linkFlags[index];
      String link = this.links[index];
      // Entries with a link only show when links are enabled, unless flagged with 0x100
      if ((link == null) || (showLinks) || ((entryFlags & 0x100) != 0))
      {
        String label = this.labels[index];
        if (!StringUtil.isBlank(label))
        {
          // Level 0 uses zero margins and the hover colour; any other level gets a left margin of
          // 12 and the fill colour.
          int level = entryFlags & 0xFF;
          LayoutParams params;
          if (level == 0) {
            params = itemParams;
          } else {
            params = indentedParams;
          }
          if (link == null)
          {
            int color;
            if (level == 0) {
              color = UiTheme.hoverColor;
            } else {
              color = UiTheme.fillColor;
            }
            addFixedText(container, label, bodyFont, color, params);
          }
          else
          {
            Panel linkPanel = new Panel();
            linkPanel.layout = new BoxLayout2(8, 1);
            linkPanel.style = params;
            // The event id packs the entry index above action 2: entry 3 gives 0x302, which
            // handleMenuAction splits back with & 0xFF and >> 8.
            linkPanel.eventId = (index << 8 | 0x2);
            container.add(linkPanel);
            addText(linkPanel, label, bodyFont, UiTheme.borderColor, linkTextParams);
            // Only non-empty links shown while links are enabled get the icon and this menu as
            // listener, plus focus when feature 3 is present; other link panels show text alone.
            if ((showLinks) && (link.length() != 0))
            {
              Icon icon = new Icon();
              icon.image = linkIcon;
              icon.frame = UiTheme.borderColor;
              icon.style = linkIconParams;
              linkPanel.add(icon);
              linkPanel.addListener(this);
              if (focusable) {
                addFocusable(linkPanel);
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void handleMenuAction(int action)
  {
    // Action 1 closes; action 2 opens the entry's link with a VIEW intent; other ids are ignored.
    int id = action & 0xFF;
    if (id != 1)
    {
      if (id == 2)
      {
        String url = this.links[(action >> 8)];
        playClick();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        Platform.activity.startActivity(intent);
      }
    }
    else {
      close();
    }
  }

  public final void readEntries(BitStreamReader reader)
  {
    int count = reader.readInt();
    this.labels = new String[count];
    this.links = new String[count];
    this.linkFlags = new int[count];
    for (int i = 0; i < count; i++)
    {
      // Bit 0 marks an entry that is always shown, bit 1 says a link follows
      int bits = reader.readBits(2) << 1;
      String label = reader.readAscii();
      int level = reader.readByte();
      // -(x & 1) & 0x100 yields 0x100 when the read bit is set and 0 otherwise, and this is ORed
      // onto the level byte.
      this.linkFlags[i] = level | -(bits >> 1 & 0x1) & 0x100;
      this.labels[i] = Base.NLS(label);
      // Entries without that bit keep a null link and show as plain text.
      if ((bits >> 2 & 0x1) != 0) {
        this.links[i] = reader.readAscii();
      }
    }
  }

  @Override
  public void readDatum(BitStreamReader reader)
  {
    current = this;
    this.dialogMode = true;
    // Reads one bit into bit 0 of flags; it can set the bit but never clears one left from an
    // earlier read.
    this.flags = (0x1 & -(reader.readBits(1) << 1 >> 1 & 0x1) | this.flags);
    // The stream must hold, in order: flag bit, title, version, credits, entries.
    this.title = reader.readAscii();
    this.version = reader.readAscii();
    this.credits = reader.readAscii();
    readEntries(reader);
  }
}
