/*
 * Shows a horizontally scrolling carousel of images, each with a title and subtitle; choosing the
 * centred item opens its URL in an external viewer. readDatum fills parallel per-item arrays and
 * the start position, initRoot picks the scale and text renderers, onEnter loads the images and
 * sets a pixel-space projection, and onExit releases them. The position is kept in 16.16 fixed
 * point in scroll, and update eases it toward target on each call; keys, taps and drags only move
 * target. refreshLayout maps each item's offset from scroll onto the five slots of layoutTable and
 * draws it, with a reflection, through drawItem.
 */
package app.menu;

import android.content.Intent;
import android.net.Uri;

import app.game.UiTheme;

import app.util.AppUtil;

import game.assets.TextBlock;
import game.assets.TextLayout;

import game.render.ColorValue;
import game.render.Matrix4;

import mojo.Actor;
import mojo.Assets;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.GameHost;
import mojo.GameRegistry;
import mojo.Platform;
import mojo.ShaderState;

import ui.widget.Container;
import ui.widget.FocusContainer;

public final class CarouselMenu
  extends MenuScreen
{
  /**
   * Set to the most recently read carousel in readDatum.
   */
  public static CarouselMenu instance;
  // Five values per slot: x, y, rotation in degrees, scale in percent, brightness
  public static final int[] layoutTable = { -400, -80, 100, 50, 100, -280, -40, 75, 60, 180, 0, 0, 0, 100, 255, 280, -40, -75, 60, 180, 400, -80, -100, 50, 100 };
  /**
   * Display multiplier, 2 or 3 as chosen in initRoot; drawItem uses half of it as the sprite
   * scale, and the pixel sizes of the baseline, wrapping, dragging and hit tests are multiplied by
   * it.
   */
  public static int scale = 2;
  /**
   * Shared transform that drawItem rebuilds from identity before each of its two draws, so nothing
   * carries over between items or passes.
   */
  public static final ColorValue matrix = new ColorValue();
  public TextBlock titleSprite;
  public TextBlock subtitleSprite;
  public Actor[] images;
  /**
   * Vertical gap from title to subtitle: the sum of both fonts' line heights.
   */
  public int lineOffset;
  public int pressX;
  public int pressY;
  /**
   * Scroll value at the moment of the press, or -1 when no drag is in progress; pointer moves are
   * ignored while it is -1.
   */
  public int dragOrigin;
  /**
   * Becomes true once the pointer has moved more than 6 pixels from the press, turning the release
   * from a tap into a drag.
   */
  public boolean dragged;
  public String selectedKey;
  /**
   * Parallel arrays indexed by item, all sized from the count read in readDatum.
   */
  public String[] keys;
  public String[] titles;
  public String[] subtitles;
  public String[] urls;
  public int[] imageIds;
  /**
   * Current position in 16.16 fixed point: the integer part is the item index, so 0x28000 lies
   * halfway between items 2 and 3.
   */
  public int scroll;
  /**
   * Position that scroll eases toward; it stays on whole items except during a drag, and within 0
   * to (count-1)<<16.
   */
  public int target;
  /**
   * Index whose texts the sprites currently hold.
   */
  public int shownIndex = -1;
  /**
   * Receives the view transform built in updateMatrices.
   */
  public final Matrix4 identity = new Matrix4();
  /**
   * Receives the projection and then the combined projection-times-view built in updateMatrices.
   */
  public final Matrix4 projection = new Matrix4();

  /**
   * Draws one image and its reflection at a fractional position where 0 to 4<<16 spans the five
   * layout slots and 2<<16 is the centre. Each value is blended between the slot below and the
   * next slot by the low 16 bits; for example 0x18000 gives slot 1, next slot 2 and fraction
   * 0x8000, so x lands halfway between -280 and 0.
   */
  public static void drawItem(int centerX, int baseY, int position, Actor image)
  {
    int slot = position >> 16;
    // Clamped so position 4<<16 reads slot 4 twice instead of running past the end of the table.
    int nextSlot = Math.min(slot + 1, 4);
    int from = slot * 5;
    int to = nextSlot * 5;
    int fraction = position & 0xFFFF;
    // Half the scale turns table units into pixels: at scale 2 they are used as they are, at scale
    // 3 they are multiplied by 1.5.
    float half = scale / 2.0F;
    int[] table = layoutTable;
    float x = AppUtil.lerpFixed(table[from], table[to], fraction) * half + centerX;
    float y = AppUtil.lerpFixed(table[(from + 1)], table[(to + 1)], fraction) * half + baseY;
    // Degrees to radians.
    float angle = AppUtil.lerpFixed(table[(from + 2)], table[(to + 2)], fraction) * 3.1415927F / 180.0F;
    // Percent of the image's own size times half the scale, so 100 at scale 2 draws it at native
    // size.
    float size = half * AppUtil.lerpFixed(table[(from + 3)], table[(to + 3)], fraction) / 100.0F;
    int brightness = AppUtil.lerpFixed(table[(from + 4)], table[(to + 4)], fraction);
    // Anchors the image at its bottom centre, so the slot's y is the baseline the image stands on
    // and the reflection hangs from.
    float offsetX = -image.width / 2;
    float offsetY = -image.height;
    ColorValue localColorValue = matrix;
    localColorValue.setIdentity();
    localColorValue.rotateZ(angle);
    localColorValue.m03 = x;
    localColorValue.m13 = y;
    localColorValue.m23 = 0.0F;
    localColorValue.scale(size, size, size);
    localColorValue.translate(offsetX, offsetY);
    // Opaque grey tint with equal red, green and blue taken from the slot brightness.
    image.color = (brightness << 16 | 0xFF000000 | brightness << 8 | brightness);
    image.draw();
    // Mirrored, dimmed reflection
    localColorValue.setIdentity();
    localColorValue.rotateZ(angle);
    localColorValue.m03 = x;
    localColorValue.m13 = y;
    localColorValue.m23 = 0.0F;
    // Negative y scale mirrors the image below the baseline.
    localColorValue.scale(size, -size, size);
    localColorValue.translate(offsetX, offsetY);
    // 15 percent of the brightness; 255 becomes 38.
    int dimmed = brightness * 15 / 100;
    image.color = (dimmed | (dimmed << 16 | 0xFF000000 | dimmed << 8));
    image.draw();
  }

  @Override
  public final void onEnter()
  {
    super.onEnter();
    updateMatrices();
    // Images are loaded on every entry because onExit disposes of them.
    int count = this.keys.length;
    for (int i = 0; i < count; i++) {
      this.images[i] = Assets.load(this.imageIds[i]);
    }
    // Runs one step at once so the sprites hold the current item's text before the first draw.
    update();
  }

  @Override
  public final void update()
  {
    super.update();
    int limit = scale;
    // Moves at most scale*4096 per call, so at scale 2 the carousel travels an eighth of an item
    // per update and stops exactly on target.
    int step = AppUtil.clampInt(this.target - this.scroll, -limit * 4096, limit * 4096);
    this.scroll += step;
    // Rounds to the nearest item by adding 0x8000 before the shift: 0x18000 gives 2, 0x17FFF gives
    // 1.
    int index = this.scroll + 32768 >> 16;
    // Text is reset only when the nearest item changes, not on every step.
    if (this.shownIndex != index)
    {
      this.shownIndex = index;
      String title = this.titles[index];
      String subtitle = this.subtitles[index];
      this.titleSprite.setText(0, title);
      this.subtitleSprite.setText(16, subtitle);
    }
  }

  @Override
  public final void addExtras(FocusContainer container)
  {
    addTitleBar(container);
  }

  @Override
  public final void buildMenu(Container container) {}

  @Override
  public final void refreshLayout()
  {
    GameRegistry.clear(0);
    int centerX = GameHost.viewportWidth / 2;
    int baseY = scale * 180;
    int count = this.keys.length;
    // Items are placed relative to scroll so that the item at scroll sits on centre slot 2<<16.
    int current = this.scroll + 32768 >> 16;
    // Left neighbours are drawn from the farthest inward, then right neighbours likewise, and the
    // centre item last, so nearer images overlap farther ones.
    int index = Math.max(current - 2, 0);
    while (index < current)
    {
      // Example: with scroll 0x34000, item 1 gets position -0x4000, past slot 0, and is skipped,
      // while item 2 gets 0xC000.
      int position = (index << 16) + 131072 - this.scroll;
      if (position >= 0) {
        drawItem(centerX, baseY, position, this.images[index]);
      }
      index++;
    }
    index = Math.min(current + 2, count - 1);
    while (index > current)
    {
      int position = (index << 16) + 131072 - this.scroll;
      // Positions past slot 4 lie beyond the table and are skipped.
      if (position <= 262144) {
        drawItem(centerX, baseY, position, this.images[index]);
      }
      index--;
    }
    drawItem(centerX, baseY, (current << 16) + 131072 - this.scroll, this.images[current]);
    float textX = GameHost.viewportWidth / 2;
    // Text sits scale*30 below the baseline the images stand on.
    int textY = scale * 30 + baseY;
    this.titleSprite.draw(textX, textY, 20);
    this.subtitleSprite.draw(textX, textY + this.lineOffset, 20);
  }

  @Override
  public final void handleMenuAction(int action)
  {
    // Action 1 closes; action 2 plays the click and opens the centred item; other actions do
    // nothing.
    if (action != 1)
    {
      if (action == 2)
      {
        playClick();
        run();
      }
    }
    else {
      close();
    }
  }

  @Override
  public final void initRoot()
  {
    super.initRoot();
    // Reset before each build; viewports at least 1920 pixels wide use 3.
    scale = 2;
    if (GameHost.viewportWidth >= 1920) {
      scale = 3;
    }
    TextLayout titleFont = UiTheme.accentFont;
    TextLayout subtitleFont = UiTheme.labelFont;
    for (int i = 0; i < this.keys.length; i++)
    {
      String[] subtitleTexts = this.subtitles;
      // Subtitles are wrapped in place to scale*400 pixels, so the array then holds the wrapped
      // text.
      subtitleTexts[i] = subtitleFont.wrapText(scale * 400, subtitleTexts[i]);
    }
    // No drag until a press lands in the carousel area.
    this.dragOrigin = -1;
    this.titleSprite = titleFont.createRenderer();
    this.subtitleSprite = subtitleFont.createRenderer();
    this.subtitleSprite.setColor(-2039584);
    this.lineOffset = (titleFont.lineHeight() + subtitleFont.lineHeight());
  }

  @Override
  public final void onSizeChanged()
  {
    super.onSizeChanged();
    updateMatrices();
  }

  @Override
  public final void keyPressed(int source, int key)
  {
    // Key 11 steps target one item back and key 12 one forward, each with a click and only while
    // another item remains that way; key 13 opens the centred item; other keys go to the base
    // menu.
    if (key != 11)
    {
      if (key != 12)
      {
        if (key != 13)
        {
          super.keyPressed(source, key);
          return;
        }
        handleMenuAction(2);
        return;
      }
      int count = this.keys.length;
      // Compares the whole-item part of target with the last index, so presses at the end are
      // ignored silently.
      if (this.target >> 16 < count - 1)
      {
        playClick();
        this.target += 65536;
      }
      return;
    }
    if (this.target > 0)
    {
      playClick();
      this.target -= 65536;
    }
  }

  // Fixed-point perspective projection multiplied by the view transform, handed to the renderer as floats
  public final void updateMatrices()
  {
    // Viewport sizes become 16.16 values, which fit in an int only while each is below 32768
    // pixels.
    int width = GameHost.viewportWidth << 16;
    int height = GameHost.viewportHeight << 16;
    // Frustum with half-width w/4 and half-height h/4 at near distance h/2, and far at 3*near. For
    // 1280x720, m00 = near/right = 1.125, m11 = 2, m22 = -(far+near)/(far-near) = -2 and m23 =
    // -2*near*far/(far-near) = -1080.
    int top = height / 4;
    int right = width / 4;
    int near = height / 2;
    int far = near * 3;
    Matrix4 proj = this.projection;
    int depth = far - near;
    proj.m00 = AppUtil.fixedDivide(near, right);
    proj.m01 = 0;
    proj.m02 = 0;
    proj.m03 = 0;
    proj.m10 = 0;
    proj.m11 = AppUtil.fixedDivide(near, top);
    proj.m12 = 0;
    proj.m13 = 0;
    proj.m20 = 0;
    proj.m21 = 0;
    proj.m22 = -AppUtil.fixedDivide(far + near, depth);
    proj.m23 = AppUtil.fixedMultiply(near, AppUtil.fixedDivide(far, depth)) * -2;
    proj.m30 = 0;
    proj.m31 = 0;
    // Copies -z into w for the perspective divide.
    proj.m32 = -65536;
    proj.m33 = 0;
    Matrix4 view = this.identity;
    view.m00 = 65536;
    view.m01 = 0;
    view.m02 = 0;
    view.m03 = 0;
    view.m10 = 0;
    view.m11 = 65536;
    view.m12 = 0;
    view.m13 = 0;
    view.m20 = 0;
    view.m21 = 0;
    view.m22 = 65536;
    view.m23 = 0;
    view.m30 = 0;
    view.m31 = 0;
    view.m32 = 0;
    view.m33 = 65536;
    // Flip the y axis
    view.m00 = AppUtil.fixedMultiply(65536, 65536);
    view.m01 = AppUtil.fixedMultiply(view.m01, 65536);
    view.m02 = AppUtil.fixedMultiply(view.m02, 65536);
    view.m03 = AppUtil.fixedMultiply(view.m03, 65536);
    view.m10 = AppUtil.fixedMultiply(view.m10, -65536);
    view.m11 = AppUtil.fixedMultiply(view.m11, -65536);
    view.m12 = AppUtil.fixedMultiply(view.m12, -65536);
    view.m13 = AppUtil.fixedMultiply(view.m13, -65536);
    view.m20 = AppUtil.fixedMultiply(view.m20, 65536);
    view.m21 = AppUtil.fixedMultiply(view.m21, 65536);
    view.m22 = AppUtil.fixedMultiply(view.m22, 65536);
    view.m23 = AppUtil.fixedMultiply(view.m23, 65536);
    // Move the camera to the screen center and back from the items
    int moveX = -(width / 2);
    int moveY = -near;
    int moveZ = near * -2;
    // The translation is the rotation part applied to the move; the flipped y turns -near into
    // +near.
    int translateX = AppUtil.fixedMultiply(view.m00, moveX) + AppUtil.fixedMultiply(view.m01, moveY)
        + AppUtil.fixedMultiply(view.m02, moveZ) + view.m03;
    int translateY = AppUtil.fixedMultiply(view.m10, moveX) + AppUtil.fixedMultiply(view.m11, moveY)
        + AppUtil.fixedMultiply(view.m12, moveZ) + view.m13;
    int translateZ = AppUtil.fixedMultiply(view.m20, moveX) + AppUtil.fixedMultiply(view.m21, moveY)
        + AppUtil.fixedMultiply(view.m22, moveZ) + view.m23;
    view.m03 = translateX;
    view.m13 = translateY;
    view.m23 = translateZ;
    // Multiplies projection by view entry by entry in fixed point, writing into temporaries first
    // because proj is still read until all sixteen are computed.
    int r00 = AppUtil.fixedMultiply(proj.m00, view.m00) + AppUtil.fixedMultiply(proj.m01, view.m10)
        + AppUtil.fixedMultiply(proj.m02, view.m20) + AppUtil.fixedMultiply(proj.m03, view.m30);
    int r01 = AppUtil.fixedMultiply(proj.m00, view.m01) + AppUtil.fixedMultiply(proj.m01, view.m11)
        + AppUtil.fixedMultiply(proj.m02, view.m21) + AppUtil.fixedMultiply(proj.m03, view.m31);
    int r02 = AppUtil.fixedMultiply(proj.m00, view.m02) + AppUtil.fixedMultiply(proj.m01, view.m12)
        + AppUtil.fixedMultiply(proj.m02, view.m22) + AppUtil.fixedMultiply(proj.m03, view.m32);
    int r03 = AppUtil.fixedMultiply(proj.m00, view.m03) + AppUtil.fixedMultiply(proj.m01, view.m13)
        + AppUtil.fixedMultiply(proj.m02, view.m23) + AppUtil.fixedMultiply(proj.m03, view.m33);
    int r10 = AppUtil.fixedMultiply(proj.m10, view.m00) + AppUtil.fixedMultiply(proj.m11, view.m10)
        + AppUtil.fixedMultiply(proj.m12, view.m20) + AppUtil.fixedMultiply(proj.m13, view.m30);
    int r11 = AppUtil.fixedMultiply(proj.m10, view.m01) + AppUtil.fixedMultiply(proj.m11, view.m11)
        + AppUtil.fixedMultiply(proj.m12, view.m21) + AppUtil.fixedMultiply(proj.m13, view.m31);
    int r12 = AppUtil.fixedMultiply(proj.m10, view.m02) + AppUtil.fixedMultiply(proj.m11, view.m12)
        + AppUtil.fixedMultiply(proj.m12, view.m22) + AppUtil.fixedMultiply(proj.m13, view.m32);
    int r13 = AppUtil.fixedMultiply(proj.m10, view.m03) + AppUtil.fixedMultiply(proj.m11, view.m13)
        + AppUtil.fixedMultiply(proj.m12, view.m23) + AppUtil.fixedMultiply(proj.m13, view.m33);
    int r20 = AppUtil.fixedMultiply(proj.m20, view.m00) + AppUtil.fixedMultiply(proj.m21, view.m10)
        + AppUtil.fixedMultiply(proj.m22, view.m20) + AppUtil.fixedMultiply(proj.m23, view.m30);
    int r21 = AppUtil.fixedMultiply(proj.m20, view.m01) + AppUtil.fixedMultiply(proj.m21, view.m11)
        + AppUtil.fixedMultiply(proj.m22, view.m21) + AppUtil.fixedMultiply(proj.m23, view.m31);
    int r22 = AppUtil.fixedMultiply(proj.m20, view.m02) + AppUtil.fixedMultiply(proj.m21, view.m12)
        + AppUtil.fixedMultiply(proj.m22, view.m22) + AppUtil.fixedMultiply(proj.m23, view.m32);
    int r23 = AppUtil.fixedMultiply(proj.m20, view.m03) + AppUtil.fixedMultiply(proj.m21, view.m13)
        + AppUtil.fixedMultiply(proj.m22, view.m23) + AppUtil.fixedMultiply(proj.m23, view.m33);
    int r30 = AppUtil.fixedMultiply(proj.m30, view.m00) + AppUtil.fixedMultiply(proj.m31, view.m10)
        + AppUtil.fixedMultiply(proj.m32, view.m20) + AppUtil.fixedMultiply(proj.m33, view.m30);
    int r31 = AppUtil.fixedMultiply(proj.m30, view.m01) + AppUtil.fixedMultiply(proj.m31, view.m11)
        + AppUtil.fixedMultiply(proj.m32, view.m21) + AppUtil.fixedMultiply(proj.m33, view.m31);
    int r32 = AppUtil.fixedMultiply(proj.m30, view.m02) + AppUtil.fixedMultiply(proj.m31, view.m12)
        + AppUtil.fixedMultiply(proj.m32, view.m22) + AppUtil.fixedMultiply(proj.m33, view.m32);
    int r33 = AppUtil.fixedMultiply(proj.m30, view.m03) + AppUtil.fixedMultiply(proj.m31, view.m13)
        + AppUtil.fixedMultiply(proj.m32, view.m23) + AppUtil.fixedMultiply(proj.m33, view.m33);
    proj.m00 = r00;
    proj.m01 = r01;
    proj.m02 = r02;
    proj.m03 = r03;
    proj.m10 = r10;
    proj.m11 = r11;
    proj.m12 = r12;
    proj.m13 = r13;
    proj.m20 = r20;
    proj.m21 = r21;
    proj.m22 = r22;
    proj.m23 = r23;
    proj.m30 = r30;
    proj.m31 = r31;
    proj.m32 = r32;
    proj.m33 = r33;
    // Bit 0 marks the shader projection as changed; the fixed values become floats by dividing by
    // 65536.
    ShaderState.dirtyFlags |= 0x1;
    ColorValue transform = ShaderState.projection;
    transform.m00 = (proj.m00 / 65536.0F);
    transform.m01 = (proj.m01 / 65536.0F);
    transform.m02 = (proj.m02 / 65536.0F);
    transform.m03 = (proj.m03 / 65536.0F);
    transform.m10 = (proj.m10 / 65536.0F);
    transform.m11 = (proj.m11 / 65536.0F);
    transform.m12 = (proj.m12 / 65536.0F);
    transform.m13 = (proj.m13 / 65536.0F);
    transform.m20 = (proj.m20 / 65536.0F);
    transform.m21 = (proj.m21 / 65536.0F);
    transform.m22 = (proj.m22 / 65536.0F);
    transform.m23 = (proj.m23 / 65536.0F);
    transform.m30 = (proj.m30 / 65536.0F);
    transform.m31 = (proj.m31 / 65536.0F);
    transform.m32 = (proj.m32 / 65536.0F);
    transform.m33 = (proj.m33 / 65536.0F);
  }

  @Override
  public final void onExit()
  {
    super.onExit();
    // Called because updateMatrices wrote its own matrix into ShaderState.projection.
    GameHost.updateProjection();
    int count = this.keys.length;
    for (int i = 0; i < count; i++)
    {
      Actor image = this.images[i];
      // Null entries are skipped and disposed ones cleared, so nothing is disposed of twice and
      // onEnter loads fresh images.
      if (image != null)
      {
        image.dispose();
        this.images[i] = null;
      }
    }
    // Forces update to set the text again after the next load.
    this.shownIndex = -1;
    this.titleSprite.dispose();
    this.subtitleSprite.dispose();
  }

  @Override
  public final void readDatum(BitStreamReader reader)
  {
    instance = this;
    // The first string is read and discarded to keep the stream in step.
    reader.readAscii();
    this.selectedKey = reader.readAscii();
    int count = reader.readInt();
    // Default selection is the middle item: 5 items give index 2, 4 give index 1.
    int selected = (count + 1) / 2 - 1;
    this.keys = new String[count];
    this.titles = new String[count];
    this.subtitles = new String[count];
    this.urls = new String[count];
    this.imageIds = new int[count];
    this.images = new Actor[count];
    for (int i = 0; i < count; i++)
    {
      String key = reader.readAscii();
      int imageId = reader.readInt();
      String title = Base.NLS(reader.readAscii());
      String subtitle = Base.NLS(reader.readAscii());
      String url = reader.readAscii();
      this.keys[i] = key;
      this.titles[i] = title;
      this.subtitles[i] = subtitle;
      this.urls[i] = url;
      this.imageIds[i] = imageId;
      // A key equal to selectedKey overrides the default; with duplicates the last match wins.
      if (Platform.stringsEqual(this.selectedKey, key)) {
        selected = i;
      }
    }
    // Both start equal so the carousel opens on the item without animating.
    this.target = this.scroll = selected << 16;
  }

  @Override
  public final void run()
  {
    // Opens the nearest item's URL with a VIEW intent, then restores the root menu.
    int index = this.scroll + 32768 >> 16;
    String url = this.urls[index];
    Uri uri = Uri.parse(url);
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setData(uri);
    Platform.activity.startActivity(intent);
    restoreRoot();
  }

  @Override
  public final void onPointerMove(int x, int y)
  {
    if (this.dragOrigin == -1) {
      return;
    }
    int dx = this.pressX - x;
    int dy = this.pressY - y;
    if (!this.dragged) {
      // Manhattan distance from the press.
      if (Math.abs(dx) + Math.abs(dy) > 6) {
        this.dragged = true;
      }
    }
    // Every scale*200 pixels of drag moves one item: at scale 2, dragging 200 pixels to the left
    // (dx 200) adds 0x8000, half an item, and dragging right goes back.
    int shift = 65536 * dx / (scale * 200);
    int count = this.keys.length;
    // Clamped to the first and last items; count - 1 << 16 parses as (count - 1) << 16.
    this.target = AppUtil.clampInt(this.dragOrigin + shift, 0, count - 1 << 16);
  }

  @Override
  public final void onPointerDown(int x, int y)
  {
    // The root panel sees the press first; if it takes focus, the carousel ignores the press.
    this.rootPanel.onPointerDown(x, y);
    if (this.rootPanel.hasFocus()) {
      return;
    }
    // Presses in the bottom scale*64 pixels go to the base menu and cancel any drag.
    if (y > GameHost.viewportHeight - scale * 64)
    {
      this.dragOrigin = -1;
      super.onPointerDown(x, y);
      return;
    }
    this.pressX = x;
    this.pressY = y;
    this.dragged = false;
    // Drag offsets are measured from the scroll position at press time, not from target.
    this.dragOrigin = this.scroll;
  }

  @Override
  public final void onPointerUp(int x, int y)
  {
    // A release the focused root panel owns goes only to it, and focus is dropped.
    if (this.rootPanel.hasFocus())
    {
      this.rootPanel.onPointerUp(x, y);
      this.rootPanel.setFocused(null);
      return;
    }
    if (this.dragOrigin == -1)
    {
      super.onPointerUp(x, y);
      return;
    }
    // Applies the final pointer position, then snaps target to the nearest item: 0x1C000 becomes
    // 0x20000.
    onPointerMove(x, y);
    this.target = this.target + 32768 >> 16 << 16;
    if (!this.dragged)
    {
      // Without a drag the release is a tap, tested against the centred item.
      int index = this.scroll + 32768 >> 16;
      Actor image = this.images[index];
      // Half the scale matches the centre slot's 100 percent size in drawItem.
      int width = image.width * scale / 2;
      int height = image.height * scale / 2;
      // Hit box of the center image at its drawn size, standing on the baseline at scale*180.
      int top = scale * 180 - height;
      int side = (GameHost.viewportWidth - width) / 2;
      // A tap on the center item opens it, a tap beside it scrolls
      int key;
      if (AppUtil.isInsideRect(x, y, side, top, width, height)) {
        key = 13;
      } else if (AppUtil.isInsideRect(x, y, 0, top, side, height)) {
        key = 11;
      } else if (AppUtil.isInsideRect(x, y, GameHost.viewportWidth - side, top, side, height)) {
        key = 12;
      } else {
        key = -1;
      }
      if (key != -1) {
        // Routed through keyPressed so taps get the same bounds checks and click as keys.
        keyPressed(1, key);
      }
    }
    this.dragged = false;
    this.dragOrigin = -1;
  }
}
