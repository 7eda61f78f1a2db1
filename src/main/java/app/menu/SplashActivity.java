/*
 * Runs the startup splash as a phase machine driven by update. A splash image fades in, holds
 * while loading advances, and fades out. A logo then fades in while loading runs to completion,
 * and after a pause the main menu replaces this activity. startFade enters phase 1, which ramps
 * the sprite's alpha and then jumps to nextPhase. layoutSprite places the current sprite through
 * transform, which render applies.
 */
package app.menu;

import app.game.MainMenuScreen2;
import app.game.UiTheme;
import app.util.AppUtil;
import game.render.Transform2D;
import mojo.Activity;
import mojo.Actor;
import mojo.Assets;
import mojo.Drawable;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.Platform;
import net.hexage.reaper.MainActivity;

public final class SplashActivity
  extends Activity
{
  // alignment for layout mode 2: 0x10 centers horizontally, 0x20 centers vertically, 0x8 aligns to the bottom
  public static int defaultLayout = 48;
  public int drawFlags;
  public int frame;
  public int layoutMode;
  public int maxProgress;
  public Actor sprite;
  public int nextPhase;
  public int offsetX;
  public int offsetY;
  public int phase;
  public int progress = 1;
  public final Transform2D transform = new Transform2D();
  public int startMillis;
  
  public final void layoutSprite()
  {
    Actor spriteFrame = this.sprite;
    if (spriteFrame == null) {
      return;
    }
    float spriteWidth = spriteFrame.width;
    float spriteHeight = spriteFrame.height;
    float viewWidth = GameHost.viewportWidth;
    float viewHeight = GameHost.viewportHeight;
    int mode = this.layoutMode;
    float scaleX = 1.0F;
    float scaleY;
    float x;
    float y;
    // Mode 0 centers the sprite at natural size, 1 stretches each axis to the viewport, 2 covers
    // the viewport with one scale, and 3 scales to a third of the viewport width and centers. Any
    // other mode draws unscaled at the origin.
    if (mode != 0)
    {
      x = 0.0F;
      if (mode != 1)
      {
        if (mode == 2)
        {
          // Taking the larger ratio fills both axes and crops one. Example: an 800x480 view and a
          // 400x400 sprite give scale max(2, 1.2) = 2. With the default 48, x = 0 and y = (480 -
          // 800) / 2 = -160.
          scaleX = Math.max(viewWidth / spriteWidth, viewHeight / spriteHeight);
          float scaledHeight = spriteHeight * scaleX;
          int align = defaultLayout;
          x = (align & 0x10) != 0 ? (viewWidth - spriteWidth * scaleX) / 2.0F : 0.0F;
          if ((align & 0x20) != 0) {
            y = (viewHeight - scaledHeight) / 2.0F;
          } else if ((align & 0x8) != 0) {
            y = viewHeight - scaledHeight;
          } else {
            y = 0.0F;
          }
          scaleY = scaleX;
        }
        else if (mode == 3)
        {
          // Example: a 900-wide view and a 100-wide sprite give scale 3, so the sprite is 300 wide
          // at x = 300.
          scaleX = viewWidth / (3.0F * spriteWidth);
          x = (viewWidth - spriteWidth * scaleX) / 2.0F;
          y = (viewHeight - spriteHeight * scaleX) / 2.0F;
          scaleY = scaleX;
        }
        else
        {
          scaleY = 1.0F;
          y = 0.0F;
        }
      }
      else
      {
        scaleX = viewWidth / spriteWidth;
        scaleY = viewHeight / spriteHeight;
        y = 0.0F;
      }
    }
    else
    {
      x = (viewWidth - spriteWidth) / 2.0F;
      y = (viewHeight - spriteHeight) / 2.0F;
      scaleY = scaleX;
    }
    Transform2D localTransform2D = this.transform;
    localTransform2D.setScale(scaleX, scaleY);
    localTransform2D.m02 = x;
    localTransform2D.m12 = y;
  }
  
  public final void loadSprite(int i, int j, int k)
  {
    Actor localActor = this.sprite;
    if (localActor != null)
    {
      localActor.dispose();
      this.sprite = null;
    }
    this.layoutMode = j;
    this.drawFlags = k;
    this.sprite = Assets.load(i);
    layoutSprite();
  }
  
  // fades the sprite alpha from offsetX to offsetY, then switches to nextPhase
  public final void startFade(int offsetX, int offsetY, int nextPhase)
  {
    this.phase = 1;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.progress = 0;
    this.maxProgress = 3960;
    this.nextPhase = nextPhase;
  }
  
  public final void onEnter()
  {
    this.phase = 2;
    loadSprite(UiTheme.splashSprite, 0, UiTheme.splashBackground);
    startFade(0, 255, 3);
    // Phase 3 times from this startMillis, so the fade-in counts toward its 2000 ms.
    this.startMillis = ((int)System.currentTimeMillis());
  }
  
  public final void onExit()
  {
    Actor localActor = this.sprite;
    if (localActor != null)
    {
      localActor.dispose();
      this.sprite = null;
    }
    MainActivity localMainActivity = Platform.activity;
  }
  
  public final void onSizeChanged()
  {
    layoutSprite();
  }
  
  public final void render()
  {
    GameRegistry.clear(this.drawFlags);
    if (this.sprite == null) {
      return;
    }
    Transform2D localTransform2D = this.transform;
    // Filtering is on only while the transform's m00 differs from 1, and the previous setting is
    // restored after drawing.
    boolean bool = GameRegistry.setFiltering(localTransform2D.m00 != 1.0F);
    Actor localActor = this.sprite;
    GameRegistry.setTransform(localTransform2D);
    localActor.draw();
    GameRegistry.setFiltering(bool);
  }
  
  public final void update()
  {
    MainActivity localMainActivity = Platform.activity;
    int i = (int)System.currentTimeMillis() - this.startMillis;
    switch (this.phase)
    {
    default: 
      return;
    case 6: 
      // The 3500 ms count from the logo load, so loading time is included. Phase 0 makes later
      // updates do nothing.
      if (i > 3500)
      {
        this.phase = 0;
        GameHost localGameHost1 = GameHost.instance;
        MainMenuScreen2 menuScreen = new MainMenuScreen2();
        menuScreen.needsReload = true;
        MainMenuScreen2.current = menuScreen;
        localGameHost1.setActivity(menuScreen);
      }
      break;
    case 1: 
      // Example: progress 3900 with touchCounter 100 is capped at 3960, so the fade ends. The
      // recursive update then runs the next phase in the same frame, before the final alpha is
      // set.
      if ((this.progress = Math.min(this.progress + GameHost.touchCounter, this.maxProgress)) >= this.maxProgress)
      {
        this.phase = this.nextPhase;
        update();
      }
      if (this.sprite != null) {
        this.sprite.color = Drawable.withAlpha(0xFFFFFF, AppUtil.lerpInt(this.offsetX, this.offsetY, this.progress, this.maxProgress), 0);
      }
      break;
    case 5: 
      if (GameHost.instance.advanceLoading()) {
        this.phase = 6;
      }
      break;
    case 4: 
      i = this.frame + 1;
      this.frame = i;
      // frame starts at 0 and becomes 1 here on the first visit, which takes the else branch: the
      // logo in mode 2, fading toward phase 5.
      if (i < 1)
      {
        loadSprite(UiTheme.splashSprite + i, 0, this.drawFlags);
        startFade(10, 255, 3);
      }
      else
      {
        loadSprite(UiTheme.logoSprite, 2, this.drawFlags);
        startFade(10, 255, 5);
      }
      this.startMillis = ((int)System.currentTimeMillis());
      break;
    case 3: 
      // While under 1000 ms have passed, loading gets an extra step per update. After 2000 ms, the
      // image fades out toward phase 4.
      if (2000 - i > 1000)
      {
        GameHost.instance.advanceLoading();
        i = (int)System.currentTimeMillis() - this.startMillis;
      }
      if (i > 2000) {
        startFade(255, 0, 4);
      }
      break;
    case 2: 
      this.phase = 3;
    }
  }
}
