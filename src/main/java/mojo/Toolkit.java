/*
 * Runs the Android side of the game loop: it owns the EGL display, context and window surface,
 * performs one-time engine setup and drives frames from Choreographer callbacks. start records the
 * display and asks the game loop to start. gameloopStart then runs startDeferred and prepares a
 * Looper, and gameloopRun posts the first frame callback and blocks in Looper.loop until doFrame
 * sees the loop stopped. Pausing destroys only the window surface and resuming recreates it;
 * configureSurface also recreates it when the packed swapchain size changes. With a frame interval
 * above one, doFrame sets explicit presentation times derived from vsync timing.
 */
package mojo;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.opengl.EGL14;
import android.opengl.EGL15;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.EGLSync;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

import app.signin.GoogleSignInHelper;
import app.util.AppUtil;

import mojo.audio.SoundSystem;

import net.hexage.reaper.MainActivity;

public final class Toolkit extends GameToolkit implements Choreographer.FrameCallback {
   private static final int MSG_TRANSITION = 1;
   /**
    * Bound to the Looper prepared in gameloopStart; gameloopTransition sends it MSG_TRANSITION's
    * value.
    */
   private Handler looperHandler;
   private Choreographer choreographer;
   private Display display;
   private GameSurfaceView drawableCanvas;
   private EGLDisplay eglDisplay;
   private EGLConfig eglConfig;
   private EGLContext eglContext;
   private EGLSurface eglSurface;
   /**
    * Swapchain size packed as width << 16 | height when the window surface was made, and 0 while
    * none exists; configureSurface compares against it.
    */
   private int eglSurfaceSize;
   /**
    * EGL version packed as major << 8 | minor, e.g. 1.4 gives 260 and 1.5 gives 261.
    */
   private int eglVersion;
   /**
    * Display latency from getPresentationDeadlineNanos; doFrame subtracts 1 ms to get the lead a
    * presentation time needs.
    */
   private long displayPresentationDeadline;
   /**
    * Presentation time chosen for the previous paced frame, the base for the next one.
    */
   private long vsyncPresentationTime;
   private static final int EGL_OPENGL_ES3_BIT = 64;
   private static final boolean DEBUG_PACING = false;
   private static final long ONE_MS_IN_NS = 1000000L;
   private static final long ONE_S_IN_NS = 1000000000L;
   /**
    * Holds only the terminator value that also ends the int attribute arrays in this class.
    */
   private static final long[] EMPTY_ATTRIB_LIST = new long[]{12344L};

   private EGLConfig chooseEGLConfig() {
      // Key/value attribute pairs closed by the terminator; only one config is requested and the
      // first is used, and if none matches configs[0] stays null and null is returned.
      int[] attribs = new int[]{12339, 4, 12352, 64, 12324, 5, 12344};
      int[] numConfigs = new int[1];
      EGLConfig[] configs = new EGLConfig[1];
      EGL14.eglChooseConfig(this.eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
      return configs[0];
   }

   private void createEGL() {
      // Runs once per display: after destroyEGL clears eglDisplay, the next call builds a new
      // display, config and context.
      if (this.eglDisplay == null) {
         EGLDisplay display = this.eglDisplay = EGL14.eglGetDisplay(0);
         int[] major = new int[1];
         int[] minor = new int[1];
         EGL14.eglInitialize(display, major, 0, minor, 0);
         // packed as (major << 8 | minor)
         this.eglVersion = major[0] << 8 | minor[0];
         EGLConfig config = this.eglConfig = this.chooseEGLConfig();
         int[] contextAttribs = new int[]{12440, 3, 12344};
         // No share context is given, so this is the main context that createSharedContext later
         // shares with.
         this.eglContext = EGL14.eglCreateContext(this.eglDisplay, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
      }

   }

   private EGLContext createSharedContext() {
      int[] contextAttribs = new int[]{12440, 3, 12344};
      // Shares objects with eglContext, so createEGL must have run first; the new context is made
      // current without a surface on the calling thread.
      EGLContext context = EGL14.eglCreateContext(this.eglDisplay, this.eglConfig, this.eglContext, contextAttribs, 0);
      EGLDisplay display = this.eglDisplay;
      EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
      EGL14.eglMakeCurrent(display, noSurface, noSurface, context);
      return context;
   }

   private void destroyEGL() {
      EGLDisplay display = this.eglDisplay;
      EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
      // Unbinds before destroying the context and surface, then terminates the display; every
      // handle is nulled so createEGL starts over.
      EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
      if (this.eglSurface != null) {
         EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
      }

      EGL14.eglTerminate(this.eglDisplay);
      swapchainWidth = 0;
      this.eglSurface = null;
      this.eglContext = null;
      this.eglDisplay = null;
   }

   private void pauseEGL() {
      if (this.eglSurface != null) {
         // Zeroing the recorded size makes the next size comparison in configureSurface recreate
         // the surface.
         this.eglSurfaceSize = 0;
         EGLDisplay display = this.eglDisplay;
         EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
         // The context is unbound but kept, so its GL objects survive a pause.
         EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
         EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
         this.eglSurface = null;
      }

   }

   private void resetViewport() {
      GLES20.glViewport(0, 0, swapchainWidth, swapchainHeight);
   }

   private void resumeEGL() {
      SurfaceHolder holder = this.drawableCanvas.getHolder();
      if (this.eglSurface == null) {
         // Records the size the surface is made for, e.g. 1280x720 packs to 83886800.
         this.eglSurfaceSize = swapchainWidth << 16 | swapchainHeight;
         int[] surfaceAttribs = new int[]{12344};
         EGLSurface surface = EGL14.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, holder, surfaceAttribs, 0);
         this.eglSurface = surface;
         EGL14.eglMakeCurrent(this.eglDisplay, surface, surface, this.eglContext);
         // The viewport follows the swapchain size, not the window size.
         this.resetViewport();
      }

   }

   private void startDeferred() {
      // Order matters: configureSurface creates the window surface and makes the context current
      // when the packed size is non-zero, which the glGetString and GL state calls below need.
      this.createEGL();
      this.configureSurface();
      displayAdapter = GLES20.glGetString(7937);
      this.configurePacing();
      MainActivity activity = Platform.activity;
      String previousRenderer = GameRegistry.rendererName;
      GameRegistry.rendererName = GLES20.glGetString(7937);
      AppUtil.counter = 2;
      GLES20.glPixelStorei(3333, 1);
      GLES20.glPixelStorei(3317, 1);
      GLES20.glEnable(3042);
      GameRegistry.enableFeature(3);
      AssetFile file = Assets.openAsset("res/shaders");
      // Parsed only while Motion.motions is null, so the blob is decoded once and later starts
      // reuse the static tables.
      if (Motion.motions == null) {
         BitStreamReader reader = Platform.openReader(file);
         int count = reader.readUnsignedShort();
         int[] offsets = Motion.offsets = new int[count];
         int offset = 0;

         // each entry packs (size << 16 | offset into the blob)
         for(int i = 0; i < count; ++i) {
            int size = reader.readInt();
            // Size and offset must each fit in 16 bits, e.g. sizes 100 then 40 give 100 << 16 | 0
            // and 40 << 16 | 100.
            offsets[i] = size << 16 | offset;
            offset += size;
            reader.skip(size);
         }

         // Rewinds to just after the 2-byte count for a second pass that copies each entry's bytes
         // back to back into Motion.data in offset order.
         reader.position = 2;
         Motion.data = new byte[offset];
         int i = 0;

         for(int i2 = 0; i2 < count; ++i2) {
            int size = reader.readInt();
            byte[] target = Motion.data;
            byte[] source = reader.data;
            int sourcePosition = reader.position;
            MainActivity platformActivity = Platform.activity;
            System.arraycopy(source, sourcePosition, target, i, size);
            reader.position += size;
            i += size;
         }

         int motionCount = reader.readShort();
         Motion.motions = new Motion[motionCount];
         // Skips motionCount * 2 + 2 bytes unread before the motion records.
         reader.skip(motionCount * 2 + 2);

         for(int motionIndex = 0; motionIndex < motionCount; ++motionIndex) {
            Motion motion = new Motion();
            String s = reader.readAscii();
            int v1 = reader.readShort();
            int v2 = reader.readShort();
            motion.name = s;
            motion.primaryIndex = v1;
            motion.secondaryIndex = v2;
            int keyCount = reader.readShort();
            motion.keyNames = new String[keyCount];
            motion.keyValues = new int[keyCount];

            for(int i4 = 0; i4 < keyCount; ++i4) {
               String keySymbol = reader.readAscii();
               int keyAddr = reader.readUnsignedByte();
               v2 = reader.readUnsignedByte();
               motion.keyNames[i4] = keySymbol;
               // The two unsigned bytes combine high byte first, e.g. 0x01 and 0x2C give 300;
               // events and tags below use the same packing.
               motion.keyValues[i4] = keyAddr << 8 | v2;
            }

            int eventCount = reader.readShort();
            motion.eventNames = new String[eventCount];
            motion.eventValues = new int[eventCount];

            for(int eventIndex = 0; eventIndex < eventCount; ++eventIndex) {
               s = reader.readAscii();
               int eventHigh = reader.readUnsignedByte();
               int eventLow = reader.readUnsignedByte();
               motion.eventNames[eventIndex] = s;
               motion.eventValues[eventIndex] = eventHigh << 8 | eventLow;
            }

            int tagCount = reader.readShort();
            motion.tagNames = new String[tagCount];
            motion.tagValues = new int[tagCount];

            for(int tagIndex = 0; tagIndex < tagCount; ++tagIndex) {
               String tagName = reader.readAscii();
               int tagHigh = reader.readUnsignedByte();
               int tagLow = reader.readUnsignedByte();
               motion.tagNames[tagIndex] = tagName;
               motion.tagValues[tagIndex] = tagHigh << 8 | tagLow;
            }

            Motion.motions[motionIndex] = motion;
         }

         // Drops the reader's buffer once every record has been read.
         reader.data = null;
      }

      RenderScene scene = new RenderScene();
      RenderScene.instance = scene;
      String[] labels = RenderScene.defaultLabels;
      // Six empty program slots; the scene becomes the default, bound and current program
      // together.
      Motion[] motions = new Motion[6];
      scene.programs = motions;
      scene.programNames = labels;
      GameRegistry.defaultProgram = scene;
      RenderScene.identity.m00 = 0.0F;
      RenderScene.identity.m10 = 0.0F;
      RenderScene.identity.m01 = 1.0F;
      RenderScene.identity.m11 = 0.0F;
      scene.dirtyFlags = 46137479;
      GameRegistry.boundProgram = scene;
      GameRegistry.currentProgram = scene;
      IntRect clipRect = Sprites.clipRect;
      GeometryData data = new GeometryData();
      // Room for 44 two-component vertices: 12 fixed ones, 31 circle points and one closing point.
      data.allocate(44, 2);
      // Indices 0 to 3 are the unit-square corners that drawSprite draws as quad 0; 4 to 7 go
      // around the square's edge.
      data.setVertex(0.0F, 0.0F, 0);
      data.setVertex(1.0F, 0.0F, 1);
      data.setVertex(0.0F, 1.0F, 2);
      data.setVertex(1.0F, 1.0F, 3);
      data.setVertex(0.0F, 0.0F, 4);
      data.setVertex(1.0F, 0.0F, 5);
      data.setVertex(1.0F, 1.0F, 6);
      data.setVertex(0.0F, 1.0F, 7);
      data.setVertex(0.0F, 0.0F, 8);
      data.setVertex(0.0F, 0.0F, 9);
      data.setVertex(1.0F, 0.0F, 10);
      data.setVertex(1.0F, 0.0F, 11);
      int segments = 32;
      int index = 12;

      // unit circle outline
      for(int i = 1; i < segments; ++i) {
         // Angles step by 2π/32, e.g. i = 8 gives π/2 and the point (0, 1); the angle-0 point is
         // vertex 11 and the circle closes at vertex 43.
         double angle = i * 2 * 3.1415927F / segments;
         data.setVertex((float)Math.cos(angle), (float)Math.sin(angle), index);
         ++index;
      }

      data.setVertex(1.0F, 0.0F, index);
      ++index;
      // index is 44 here; the buffer becomes Sprites.clipState, which drawSprite binds.
      Texture clipState = GameRegistry.createBuffer(index, 2);
      Sprites.clipState = clipState;
      clipState.upload(data, 0, 0, index);
      data.release();
      data.allocate(8, 8338);
      data.setQuad(0, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, -1);
      // Same as the first quad except that the second group of four values changes from 0,0,1,1 to
      // 0,1,1,0.
      data.setQuad(4, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, -1);
      (Actor.quad = GameRegistry.createBuffer(8, 8338)).upload(data, 0, 0, 8);
      data.release();
      MainActivity main = Platform.activity;
      String pkgName = main.getPackageName();
      PackageManager pm = main.getPackageManager();

      try {
         // A failure here is ignored and leaves installTime as it was; the check further down
         // falls back to the settings file when it is 0.
         PackageInfo info = pm.getPackageInfo(pkgName, 64);
         Platform.installTime = info.firstInstallTime;
         String sourceDir = pm.getApplicationInfo(pkgName, 0).sourceDir;
         AppUtil.verifyInstallation(main, pm, info);
      } catch (Exception e) {
      }

      HashMap<String, String> settings = Platform.settingsMap = new HashMap();
      FileInputStream inputStream = null;

      try {
         // The file is a short count followed by UTF key and value pairs; a missing or truncated
         // file leaves whatever was read in the map.
         inputStream = main.openFileInput("settings");
         DataInputStream input = new DataInputStream(inputStream);
         int settingCount = input.readShort();

         for(int settingIndex = 0; settingIndex < settingCount; ++settingIndex) {
            String key = input.readUTF();
            String value = input.readUTF();
            settings.put(key, value);
         }
      } catch (Exception e) {
      } finally {
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (Exception closeError) {
            }
         }

      }

      String udid = (String)Platform.settingsMap.get("net.hexage.udid");
      if (udid == null) {
         // First run: a random UUID becomes the device id and the whole map is written back in the
         // same format; write errors are ignored, so a new id is made next start if the write
         // fails.
         udid = UUID.randomUUID().toString();
         Platform.settingsMap.put("net.hexage.udid", udid);
         HashMap<String, String> _settings = Platform.settingsMap;
         FileOutputStream outputStream = null;

         try {
            outputStream = main.openFileOutput("settings", 0);
            DataOutputStream output = new DataOutputStream(outputStream);
            output.writeShort(_settings.size());

            for(String key : _settings.keySet()) {
               String value = _settings.get(key);
               output.writeUTF(key);
               output.writeUTF(value);
            }

            output.flush();
         } catch (Exception e) {
         } finally {
            if (outputStream != null) {
               try {
                  outputStream.close();
               } catch (Exception closeError) {
               }
            }

         }
      }

      if (Platform.installTime == 0L) {
         // Without a package install time, the settings file's modification time is used, which is
         // this start if the id was just written.
         File file2 = main.getFileStreamPath("settings");
         if (file2.exists()) {
            Platform.installTime = file2.lastModified();
         }
      }

      Platform.deviceId = udid;
      Platform.deviceModel = Build.MODEL;
      // A signature mismatch finishes the activity. Otherwise, unless the trial flag is set, a
      // null installer or one that starts with neither prefix gets a non-cancelable dialog. Setup
      // continues below in every case.
      if (!"719ed6613f886cd052eb298dac3d80be".equals(AppUtil.signatureHash)) {
         main.finish();
      } else if (!AppUtil.trialValid) {
         String installer = AppUtil.installerPackage;
         if (installer == null || !installer.startsWith("com.android") && !AppUtil.installerPackage.startsWith("com.google")) {
            DialogCancelListener cancelListener = new DialogCancelListener();
            DialogDismissListener dismissListener = new DialogDismissListener(main);
            AlertDialog.Builder builder = new AlertDialog.Builder(main, 4);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Reaper");
            builder.setMessage("This app requires installation from Google Play.");
            builder.setCancelable(false);
            builder.setOnDismissListener(dismissListener);
            builder.setPositiveButton("OK", cancelListener);
            Platform.activity.runOnUiThread(new androidx.activity.DialogRunnable(3, builder));
         }
      }

      main.setVolumeControlStream(3);
      if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", pkgName) == 0) {
         ConnectivityManager manager = (ConnectivityManager)main.getSystemService("connectivity");
      }

      Platform.flags = 59970;
      UiModeManager uiManager = (UiModeManager)main.getSystemService("uimode");
      if (uiManager != null && uiManager.getCurrentModeType() == 4) {
         // Sets bit 3 and clears bits 13 to 15: (59970 | 8) & ~57344 gives 2634.
         Platform.flags = (Platform.flags | 8) & -57345;
      }

      if (MainActivity.isTv) {
         Platform.flags |= 4096;
      }

      if (pm.hasSystemFeature("android.hardware.touchscreen")) {
         Platform.flags |= 32;
      }

      // Called once, after every flag above is set.
      Platform.updateFlags();
      ImageLoader.nativeInit();
      Platform.imageLoader = new ImageLoader();
      SoundSystem.startup();
      // Play Games offers sign-in (bit 0), leaderboards (2), achievements (3), cloud saves (4) and
      // sign-out (7).
      GoogleSignInHelper signIn = new GoogleSignInHelper();
      signIn.flags = 157;
      GoogleSignInHelper.instance = signIn;
   }

   public boolean checkContextLost() {
      // True only when the calling thread's last EGL error equals this one code.
      return EGL14.eglGetError() == 12302;
   }

   @Override
   public void configurePacing() {
      // Rounds to the nearest whole rate, e.g. 59.94 Hz gives 60.
      displayRefreshRate = (int)Math.floor(this.display.getRefreshRate() + 0.5F);
      this.displayPresentationDeadline = this.display.getPresentationDeadlineNanos();
      super.configurePacing();
   }

   @Override
   public void configureSurface() {
      int finalW = this.swapchainWidth;
      int finalH = this.swapchainHeight;
      // A non-zero result packs the chosen size as width << 16 | height, e.g. 1920 << 16 | 1080; 0
      // keeps the current swapchain size.
      int resolution = Manifest.selectResolution(windowWidth, windowHeight, windowDensity);
      if (resolution != 0) {
         finalW = resolution >> 16;
         finalH = resolution & '\uffff';
      }

      super.configureSurface(windowWidth, windowHeight, windowDensity, this.swapchainWidth, this.swapchainHeight, finalW, finalH);
      GameSurfaceView canvas = this.drawableCanvas;
      // Ratio of rendered size to window size, e.g. 1280 over 1920 gives about 0.667.
      canvas.scaleX = (float)finalW / (float)windowWidth;
      canvas.scaleY = (float)finalH / (float)windowHeight;
      // Read after the super call and compared with the size the current surface was made for; any
      // difference recreates the surface and resets the viewport.
      int newSurfaceSize = this.swapchainWidth << 16 | this.swapchainHeight;
      if (this.eglSurfaceSize != newSurfaceSize) {
         this.pauseEGL();
         this.resumeEGL();
      }

   }

   public void create(GameSurfaceView canvas) {
      this.drawableCanvas = canvas;
      super.create();
   }

   public void destroy() {
      this.gameLoop.requestDestroy();
      SoundSystem.shutdown();
   }

   @Override
   public void doFrame(long frameTimeNanos) {
      if (!this.gameLoop.isRunning()) {
         // Quitting lets Looper.loop in gameloopRun return; no further callback is posted.
         Looper.myLooper().quit();
      } else {
         if (this.frameRateInterval == 1) {
            // Interval 1 renders every vsync with the callback's frame time and swaps without a
            // presentation time.
            this.gameLoop.nextFrame(frameTimeNanos);
            EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
            this.choreographer.postFrameCallback(this);
         } else {
            long desiredPresentationTime;
            long minimumPresentationTime = this.frameDuration;
            long vsyncInterval = this.vsyncDuration;
            long presentationMargin = this.displayPresentationDeadline - 1000000L;
            long lastPresentationTime = this.vsyncPresentationTime;
            // Skips this vsync while the last frame is still more than one frame duration ahead,
            // e.g. 40 ms ahead with a 33.3 ms frame duration.
            if (lastPresentationTime - frameTimeNanos > minimumPresentationTime) {
               this.choreographer.postFrameCallback(this);
            } else {
               // Aims one frame duration after the last frame, or at the next vsync if that time
               // has already passed.
               desiredPresentationTime = lastPresentationTime + minimumPresentationTime;
               if (desiredPresentationTime < frameTimeNanos) {
                  desiredPresentationTime = vsyncInterval + frameTimeNanos;
               }

               this.gameLoop.nextFrame(desiredPresentationTime);
               // EGL 1.5+: wait for the GPU before measuring the time
               if (this.eglVersion >= 261) {
                  EGLSync sync = EGL15.eglCreateSync(this.eglDisplay, EGL15.EGL_SYNC_FENCE, EMPTY_ATTRIB_LIST, 0);
                  EGL15.eglClientWaitSync(this.eglDisplay, sync, EGL15.EGL_SYNC_FLUSH_COMMANDS_BIT, -1L);
                  EGL15.eglDestroySync(this.eglDisplay, sync);
               }

               long acquiredBufferTime = System.nanoTime();
               // e.g. with a 16.67 ms vsync and rendering done 20 ms after the frame time, the
               // target moves to the frame time plus 33.3 ms.
               if (acquiredBufferTime > desiredPresentationTime) {
                  // round up to the next vsync after the frame time
                  desiredPresentationTime = (acquiredBufferTime - frameTimeNanos + vsyncInterval - 1L) / vsyncInterval * vsyncInterval + frameTimeNanos;
               }

               // The presentation time is set only when it lies more than the margin ahead; either
               // way it becomes the base for the next frame.
               if (desiredPresentationTime - acquiredBufferTime > presentationMargin) {
                  EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, desiredPresentationTime);
               }

               this.vsyncPresentationTime = desiredPresentationTime;
               EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
               this.choreographer.postFrameCallback(this);
            }
         }

      }
   }

   public String ensureRenderer() {
      // Lazily creates EGL and makes the context current without a surface just long enough to
      // read the renderer string, then unbinds it; later calls return the cached value.
      if (displayAdapter == null) {
         this.createEGL();
         EGLDisplay display = this.eglDisplay;
         EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
         EGL14.eglMakeCurrent(display, noSurface, noSurface, this.eglContext);
         displayAdapter = GLES20.glGetString(7937);
         display = this.eglDisplay;
         noSurface = EGL14.EGL_NO_SURFACE;
         EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
      }

      return displayAdapter;
   }

   @Override
   public void gameloopPause() {
      this.pauseEGL();
   }

   @Override
   public void gameloopResume() {
      this.resumeEGL();
   }

   @Override
   public void gameloopRun() {
      this.choreographer = Choreographer.getInstance();
      this.choreographer.postFrameCallback(this);
      Looper.loop();
   }

   @Override
   public void gameloopStart() {
      // Raises the calling thread's priority before the one-time setup; Looper.prepare must run
      // before the handler below binds to the thread's Looper.
      android.os.Process.setThreadPriority(-4);
      this.startDeferred();
      Looper.prepare();
      this.looperHandler = new LooperHandler(this, Looper.myLooper());
   }

   @Override
   public void gameloopTransition(int oldState, int newState) {
      // Posts only when leaving state 1 or entering state 2.
      if (oldState == 1 || newState == 2) {
         this.looperHandler.sendEmptyMessage(1);
      }

   }

   public void handleLooperMessage(Message message) {
      this.gameLoop.running();
   }

   public void pause() {
      // Waits for the loop to have started before requesting the pause; restoreBlocked copies
      // whether an activity result is awaited.
      this.gameLoop.waitStarted();
      GameHost.restoreBlocked = MainActivity.awaitingActivityResult;
      this.gameLoop.requestPause();
      SoundSystem.pause();
   }

   public void resume() {
      SoundSystem.resume();
      this.gameLoop.requestResume();
   }

   public void sizeChanged(int windowWidth, int windowHeight, float screenDensity, int swapchainWidth, int swapchainHeight) {
      // Only a change of window size counts: a new density or swapchain size with the same window
      // size is ignored, and before startup the values wait for configureSurface.
      if (this.windowWidth != windowWidth || this.windowHeight != windowHeight) {
         this.windowWidth = windowWidth;
         this.windowHeight = windowHeight;
         this.windowDensity = screenDensity;
         this.swapchainWidth = swapchainWidth;
         this.swapchainHeight = swapchainHeight;
         if (this.gameLoop.isStarted()) {
            this.gameLoop.screenChanged();
         }

      }
   }

   public void start() {
      // Taken before the loop starts, because configurePacing in startDeferred reads it.
      this.display = this.drawableCanvas.getDisplay();
      this.gameLoop.requestStart("gameloop", 5, false);
   }

   @Override
   public void updateConfiguration() {
      Platform.updateFlags();
   }
}
