/*
 * Spawn emitter that reads its settings and a timeline of spawn frames from a bit stream, then
 * plays them on an Animator. phase holds its state: 0 idle, 1 intro, 2 running. start binds the
 * owner and animator. activateFrame plays the intro frames (phase 1) or begins a loop (phase 2),
 * stamping GameScreen2.cycle. update, while in phase 2, creates one Entity for each timeline frame
 * whose time has passed. stop plays the outro frames and returns to phase 0. shouldTrigger tells
 * the caller whether another loop may begin, using elapsed (loops run so far) against loops and
 * delay.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

public final class Emitter {
    public static final Layout POOL;
    public int[] frameData;
    public short kind;
    public short frameIndex;
    public int speed;
    public int angle;
    public short loops;
    public short delay;
    public short startDelay;
    public short endDelay;
    public short frameCount;
    public short soundId;
    public Actor source;
    public Hero target;
    public Animator canvas;
    public int phase;
    public int elapsed;
    public int startStamp;
    public int cursorIndex;

    static {
        POOL = new Layout();
    }

    /**
     * A zero or negative loops value never triggers. While fewer than loops runs have happened, it
     * triggers at once. After that, it waits delay cycles from the last startStamp and then resets
     * elapsed. Example: loops 2, elapsed 2, delay 30, startStamp 100: cycle 125 gives false, and
     * cycle 130 resets elapsed and gives true.
     */
    public final boolean shouldTrigger() {
        int n = loops;
        if (n <= 0) {
            return false;
        }
        if (n > elapsed) {
            return true;
        }
        int dt = GameScreen2.cycle - startStamp;
        if (dt < delay) {
            return false;
        }
        elapsed = 0;
        return true;
    }

    /**
     * Copies only the definition fields. speed and all runtime state are left alone, and the
     * frameData array reference is shared, not duplicated.
     */
    public final void copyFrom(Emitter other) {
        kind = other.kind;
        frameIndex = other.frameIndex;
        angle = other.angle;
        loops = other.loops;
        delay = other.delay;
        startDelay = other.startDelay;
        endDelay = other.endDelay;
        frameCount = other.frameCount;
        soundId = other.soundId;
        frameData = other.frameData;
    }

    public final void start(Actor owner, Animator out, int speedScale) {
        source = owner;
        canvas = out;
        phase = 0;
        elapsed = 0;
        target = null;
        // speedScale is a 16.16 factor, and delay is rewritten in place. Example: delay 40 with
        // speedScale 0x8000 gives 20, plus frameCount 12 gives 32. Because shouldTrigger measures
        // from the start of the main range, this counts the main frames in the gap.
        int scaled = (delay * speedScale) >> 16;
        delay = (short)scaled;
        if (delay > 0) {
        	delay = (short)(delay +  frameCount);
        }
    }

    public final void activateFrame() {
        int current = phase;
        // The intro runs only from idle when startDelay is positive. It plays frames
        // 0..startDelay-1 and returns without counting a loop, so the caller must call again to
        // enter phase 2.
        if (current == 0) {
            int st = this.startDelay;
            if (st > 0) {
                phase = 1;
                Animator o = this.canvas;
                o.clipIndex = frameIndex;
                o.clip = AnimatedMesh.instances[frameIndex];
                o.setRange(0, st - 1, 1, false);
                return;
            }
        }
        // Coming from phase 0 or 1 restarts the loop count. Calling again while already running
        // adds one loop, and cursorIndex 0 replays the whole timeline.
        if (current != 2) {
            this.elapsed = 0;
        }
        ++elapsed;
        this.startStamp = GameScreen2.cycle;
        this.cursorIndex = 0;
        this.phase = 2;
        if (soundId != -1) {
            int s = soundId;
            SoundEffect.playRandomVariant(s);
        }
        Animator anim = this.canvas;
        anim.clipIndex = frameIndex;
        anim.clip = AnimatedMesh.instances[frameIndex];
        // The main range follows the intro. Example: startDelay 5 and frameCount 10 play frames
        // 5..14.
        int r1 = this.startDelay;
        int r2 = this.frameCount + r1 - 1;
        anim.setRange(r1, r2, 1, false);
    }

    public final void readFrames(BitStreamReader reader) {
        // Each bit of the flag byte gates one optional field, read in the order checked below.
        // Fields left unflagged keep their defaults (angle 11438, loops 1, soundId -1 meaning
        // silent) or their previous values.
        int flags = reader.readBits(8);
        if ((flags & 1) != 0) {
            this.kind = (short) reader.readByte();
        }
        this.frameIndex = (short) reader.readShort();
        if ((flags & 2) != 0) {
            this.speed = reader.readShort();
        }
        this.angle = 11438;
        if ((flags & 4) != 0) {
            // degrees to 16.16 fixed-point radians
            this.angle = reader.readShort() * 205888 / 180;
        }
        this.loops = 1;
        if ((flags & 8) != 0) {
            this.loops = (short) reader.readShort();
        }
        if ((flags & 16) != 0) {
            this.delay = (short) reader.readShort();
        }
        if ((flags & 32) != 0) {
            this.startDelay = (short) reader.readByte();
        }
        if ((flags & 64) != 0) {
            this.endDelay = (short) reader.readByte();
        }
        this.frameCount = (short) reader.readShort();
        this.soundId = -1;
        if ((flags & 128) != 0) {
            this.soundId = (short) reader.readShort();
        }
        int frames = reader.readShort();
        // Each frame takes 8 ints: time, posX, posY, unitX, unitY, heading, length, spawnId.
        // update relies on this stride.
        this.frameData = new int[frames * 8];
        int offset = 0;
        for (int f = 0; f < frames; f++) {
            int time = reader.readByte();
            int posX = reader.readInt();
            int posY = reader.readInt();
            int dirX = reader.readInt();
            int dirY = reader.readInt();
            int spawnId = reader.readShort();
            long dx = dirX;
            long dy = dirY;
            long remainder = dy * dy + dx * dx;
            int length;
            if (remainder > 0L) {
                // bitwise square root of the direction's squared length
                int shift = 30;
                int bit = 1073741824;
                length = 0;
                while (true) {
                    long root = length;
                    // bit is always 2^shift, so trial equals (2*length+bit)*bit. This is the
                    // restoring square-root step, and length ends as floor(sqrt(dx²+dy²)) in the
                    // same units as dirX. Example: (3,4) gives 5.
                    long trial = root + root + bit << shift;
                    if (remainder >= trial) {
                        length += bit;
                        remainder -= trial;
                    }
                    bit >>= 1;
                    int nextShift = shift - 1;
                    if (shift == 0) {
                        break;
                    }
                    shift = nextShift;
                }
            } else {
                length = 0;
            }
            // The Y component is negated before the angle is taken.
            int heading = AppUtil.fixedAtan2(-dirY, dirX);
            int unitX = AppUtil.fixedDivide(dirX, length);
            int unitY = AppUtil.fixedDivide(dirY, length);
            int[] data = this.frameData;
            data[offset] = time;
            data[offset + 1] = posX;
            data[offset + 2] = posY;
            data[offset + 3] = unitX;
            data[offset + 4] = unitY;
            data[offset + 5] = heading;
            data[offset + 6] = length;
            data[offset + 7] = spawnId;
            offset += 8;
        }
    }

    public final void stop() {
        Animator anim = this.canvas;
        // The animator is reset even when already idle. The outro is played only if the emitter
        // was active.
        anim.elapsed = 1;
        anim.currentFrame = 0;
        anim.endFrame = 0;
        if (phase == 0) {
            return;
        }
        phase = 0;
        int n = endDelay;
        if (n > 0) {
            int r1 = this.frameCount;
            int r5 = this.startDelay + r1;
            anim.clipIndex = frameIndex;
            anim.clip = AnimatedMesh.instances[frameIndex];
			// The outro follows the main range. Example: startDelay 5, frameCount 10 and endDelay
			// 4 play frames 15..18.
			anim.setRange(r5, n + r5 - 1, 1, false);
        }
    }

    public final void update(Hero player) {
        if (phase != 2) {
            return;
        }
        // Kind 3 spawns only during its first loop and only when a player is given.
        if (this.kind == 3) {
            if (this.elapsed > 1) {
                return;
            }
            if (player == null) {
                return;
            }
        }
        this.target = player;
        int elapsedTime = GameScreen2.cycle - this.startStamp;
        int count = this.frameData.length / 8;
        int index = this.cursorIndex;
        int next = index;
        // Frames are taken in stored order from cursorIndex, each once per loop, stopping at the
        // first one still in the future. Example: times 0, 5, 10 at elapsedTime 6 from cursor 0
        // spawn frames 0 and 1 and leave the cursor at 2.
        for (; index < count; index++) {
            int base = index * 8;
            int[] data = this.frameData;
            if (elapsedTime < data[base]) {
                break;
            }
            next++;
            int spawnId = data[base + 7];
            // Each spawn is a copy of the table datum, told which emitter and frame index it came
            // from.
            Entity spawned = (Entity) Datum.table[spawnId].copy();
            spawned.attach(this, index);
            GameScreen2.instance.addNode(spawned);
        }
        this.cursorIndex = next;
        // The emitter goes idle only after the timeline is finished and every loop has run.
        if (next >= count && this.elapsed >= this.loops) {
            this.phase = 0;
        }
    }
}
