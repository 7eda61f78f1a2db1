/*
 * Configures an actor that loops a run of consecutive mesh frames at an animator's position and
 * draws it into bucket 1 of GameScreen2. setup must run before update or draw. It fills the frame
 * arrays, copies position and scale from the given Animator into movement, startX2 and startY2,
 * and derives heightOffset from the shape's bounds. Each update steps movement with
 * GameHost.touchCounter, hands idleFrames to playRandom when the step returns false, and then
 * calls drawFrame.
 */
package app.game;

import app.mesh.AnimatedMesh;
import game.render.Region;
import mojo.Datum;
import mojo.GameHost;

public class AnimatedSprite extends Actor {
    public static final AnimatedSprite BLANK = new AnimatedSprite();
    public int startX2;
    public int startY2;

    @Override
    public final boolean isNotPlayer() {
        return false;
    }

    /**
     * The upper 16 bits of AnimatedMesh.lookup[frameCount] give the number of frames, and
     * lookupIndex gives the first. For example, an entry of 0x00040000 with a start of 10 yields
     * {10, 11, 12, 13}.
     */
    public final void setup(Animator animator, int frameCount, int speed, boolean flag) {
        this.flags = 0;
        // 1 << 16 is 1.0 in 16.16 fixed point, which is also the value health gets below.
        this.speed = 1 << 16;
        this.direction = 1;
        this.speedScale = 1;
        this.initialSpeed = speed;

        int uvW = AnimatedMesh.lookup[frameCount] >> 16;
        int startFrame = AnimatedMesh.lookupIndex(frameCount);

        short[] frames = new short[uvW];
        for (int i = 0; i < uvW; ++i) {
            frames[i] = (short) (startFrame + i);
        }

        // idleFrames and moveFrames share one array, so a write through either field shows in
        // both.
        this.idleFrames = frames;
        this.moveFrames = frames;

        if (flag) {
            this.flags |= 0x100;
        }

        // Bit 0x40 marks a speed below 1.0 in 16.16; for example, 32768 (0.5) sets it and 65536
        // does not.
        if (speed < 65536) {
            this.flags |= 0x40;
        }

        this.x = animator.posX;
        this.y = animator.posY;
        this.movement.assign(animator);

        this.startX2 = animator.scaleX;
        this.startY2 = animator.scaleY;

        this.nextEffectTime = -1;
        this.active = true;

        // setPosition gets 16 when flag is set and 32 otherwise.
        int input = flag ? 16 : 32;
        this.setPosition(input, 0);

        this.health = 1 << 16;
        this.resetAll();

        this.getShape().computeBounds();
        // Region.scratchBox is read after getShape().computeBounds(), so that order matters.
        // heightOffset is -(box height * 2 / 3) in 16.16, so 9 gives -6 << 16.
        int verts = (int) (Region.scratchBox.bottom - Region.scratchBox.top);
        int negScale = -verts * 2 / 3 << 16;
        this.heightOffset = negScale;
    }

    @Override
    public Datum newInstance() {
        return new AnimatedSprite();
    }

    @Override
    public final void draw() {
        Animator anim = this.movement;
        GameScreen2.addToBucket(anim, 1);
    }

    @Override
    public final void update() {
        int timer = GameHost.touchCounter;
        Animator anim = this.movement;
        boolean stepResult = anim.step(timer);

        if (!stepResult) {
            anim.playRandom(this.idleFrames);
        }

        drawFrame(this.effectId, this.effectOffset, this.nextEffectTime, this.startX2, this.startY2);
    }

    @Override
    public final int advance(int dir1, int dir2, int dir3, int p4, int p5) {
        // Ignores all five arguments and always returns 0; onEvent below likewise ignores every
        // code.
        return 0;
    }

    @Override
    public final void onEvent(int eventCode) {
    }
}
