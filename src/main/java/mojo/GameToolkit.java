/*
 * Keeps the surface sizes and frame pacing settings of a game loop and mirrors derived values into
 * GameHost statics, leaving the platform loop hooks to subclasses. create must run first: it
 * publishes the instance, takes Manifest.resolutionTable and creates the loop. The seven-argument
 * configureSurface records the window, swapchain and canvas sizes that configurePacing needs,
 * since it scores the swapchain pixel count, maps that score to a target rate and picks a swap
 * interval. initFramePacing turns the chosen rates into nanosecond durations and input counter
 * steps.
 */
package mojo;

import app.util.AppUtil;

public abstract class GameToolkit {
    /**
     * Pixel count at which the adapter's frame time is measured; getPerformance rescales that
     * measurement to the actual surface area.
     */
    private static final int NORMALIZED_RESOLUTION = 2073600;

    public static GameToolkit instance;
    /**
     * Static, so timings from every instance feed one running sum, reset after each rate
     * computation.
     */
    private static long perfFrameRateTime;
    private static int perfFrameRateCount;

    protected final GameLoop gameLoop = new GameLoop();
    protected int windowWidth;
    protected int windowHeight;
    protected float windowDensity;
    protected int swapchainWidth;
    protected int swapchainHeight;
    protected int canvasWidth;
    protected int canvasHeight;
    protected short[] screenConfigurationData;
    protected String displayAdapter;
    protected int pacingFrameRate;
    protected int frameRateDisplay;
    protected int displayRefreshRate;
    protected int vsyncDuration;
    protected int frameDuration;
    protected int frameGuardThreshold;
    protected int frameRateTarget;
    protected int pacingSwapInterval;
    protected int frameRateInterval;
    protected int performanceNormalized;
    private int perfFrameRate;

    public abstract void updateConfiguration();

    public abstract void configureSurface();

    public void configurePacing() {
        // Needs the swapchain size from configureSurface, since a zero area makes getPerformance
        // divide by zero; the score is also published as GameHost.apiLevel.
        int apiLevel = GameHost.apiLevel = getPerformance(swapchainWidth * swapchainHeight);
        configurePacing(displayRefreshRate, findTargetPacing(apiLevel));
    }

    public abstract void gameloopPause();

    public abstract void gameloopResume();

    public abstract void gameloopStart();

    public void gameloopDestroy() {}

    public int getPerformance(int pixelCount) {
        // Measured once and cached; zero means not yet measured, so a measurement of zero is
        // repeated on every call.
        if (performanceNormalized == 0) {
            performanceNormalized = AppUtil.gpuFrameTime(NORMALIZED_RESOLUTION, displayAdapter);
        }
        // Scales inversely with area: a cached 100 and half the reference pixel count give 200.
        // The long product keeps the int from overflowing once the cached value exceeds 1035.
        return (int) ((long) performanceNormalized * NORMALIZED_RESOLUTION / pixelCount);
    }

    public void configurePacing(int refreshRate, int targetRate) {
        displayRefreshRate = refreshRate;
        // Takes the first swap interval whose divided refresh rate does not exceed the target:
        // refresh 120 with target 50 rejects 120 and 60, then takes 40 at interval 3.
        for (int swapInterval = 1; ; swapInterval++) {
            int effectiveRate = refreshRate / swapInterval;
            if (targetRate >= effectiveRate) {
                pacingFrameRate = effectiveRate;
                pacingSwapInterval = swapInterval;
                initFramePacing(refreshRate, effectiveRate);
                return;
            }
        }
    }

    public void configureSurface(int windowWidth, int windowHeight, float windowDensity, int swapchainWidth, int swapchainHeight, int canvasWidth, int canvasHeight) {
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.windowDensity = windowDensity;
        this.swapchainWidth = swapchainWidth;
        this.swapchainHeight = swapchainHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        GameHost.previousHeight = windowHeight;
        GameHost.width = swapchainWidth;
        GameHost.height = swapchainHeight;
        // Swapchain pixels per window unit times window density: a 1000-wide window at 2.0 with a
        // 1500-wide swapchain gives 3.0; a 750-wide canvas gives a scale of 1.5.
        GameHost.density = (float) swapchainWidth * windowDensity / (float) windowWidth;
        GameHost.viewportWidth = canvasWidth;
        GameHost.viewportHeight = canvasHeight;
        GameHost.scale = (float) canvasWidth * windowDensity / (float) windowWidth;
    }

    public void create() {
        instance = this;
        screenConfigurationData = Manifest.resolutionTable;
        gameLoop.create(this);
    }

    public abstract void gameloopRun();

    public void doAuxFrame(long currentTime) { }

    public void gameloopTransition(int frameRateDisplay, int frameRateTarget){}

    public void initFramePacing(int frameRateDisplay, int frameRateTarget) {
        this.frameRateTarget = frameRateTarget;
        this.frameRateDisplay = frameRateDisplay;
        this.frameRateInterval = frameRateDisplay / frameRateTarget;
        // Display 60 with target 30 gives 33,333,333 ns per frame and 16,666,666 ns per vsync, so
        // the guard is 25,000,000; equal rates set it to 0.
        this.frameDuration = 1000000000 / frameRateTarget;
        this.vsyncDuration = 1000000000 / frameRateDisplay;
        this.frameGuardThreshold = this.frameDuration - this.vsyncDuration / 2;
        if (frameRateTarget == frameRateDisplay) {
            this.frameGuardThreshold = 0;
        }

        // Rounded quotient of 7920 by the target: 30 gives (15 + 7920) / 30 = 264.
        int touchInterval = (frameRateTarget / 2 + 7920) / frameRateTarget;
        GameHost.touchCounter = touchInterval;
        if (GameHost.inputCounter > 0) {
            // A pending counter rounds up to a multiple of the interval: 300 with 264 becomes 528.
            GameHost.inputCounter = (GameHost.inputCounter + touchInterval - 1) / touchInterval * touchInterval;
        }
    }

    /**
     * Reads (rate, threshold) pairs and returns the rate of the first pair whose threshold the
     * score reaches, so row order sets priority; no table or no match yields 30.
     */
    public int findTargetPacing(int performance) {
        short[] table = Manifest.pacingTable;
        if (table == null) {
            return 30;
        }

        int count = table.length / 2;
        for (int i = 0; i < count; i++) {
            if (performance >= table[i * 2 + 1]) {
                return table[i * 2];
            }
        }
        return 30;
    }

    public void updatePerfFrameRate(int frameDelta) {
        perfFrameRateTime += frameDelta;
        perfFrameRateCount++;
        // Recomputes after 65 frames: with deltas in nanoseconds, 65 frames over 1,083,333,333 ns
        // give 60.
        if (perfFrameRateCount > 64) {
            perfFrameRate = (int) ((long) perfFrameRateCount * 1000000000L / perfFrameRateTime);
            perfFrameRateTime = 0L;
            perfFrameRateCount = 0;
        }
    }

    public String getRenderer() {
        return displayAdapter;
    }
}
