/*
 * Runs the controlled hero: its stats, its touch input, its movement and its attacks. onActivate
 * resets a 44-entry stat array to map defaults, then applies perk levels and then equipped items.
 * It copies the results into fields, recolors equipment meshes when the gear changed, prepares the
 * HUD and respawns. Each update turns touch taps and swipes into latched bit flags, moves the hero
 * with gravity, landing and wall checks, and then runs a state machine keyed by actionType. The
 * start* methods enter attack states, and hits land on timed ticks through performAttackArea and
 * applyHit, while advance handles damage taken. Area queries share the nearbyCache and targetCache
 * stacks, so a returned list is valid only until the next query.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import app.util2.ObjectStack;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.assets.TextLayout;
import game.render.PiecewiseCurve;
import game.render.Region;
import mojo.Datum;
import mojo.GameRegistry;
import mojo.GeometryData;
import mojo.TextureTarget;
import mojo.Texture;

/**
 * Positions and velocities are 16.16 fixed point, so x >> 16 gives pixels and 65536 means 1.0. y
 * grows downward: gravity adds to verticalVelocity, so a negative vertical velocity means rising.
 */
public final class Hero extends GameEngine {

    /**
     * Item ids whose colors were last baked into the hero meshes. They are static and outlive each
     * activation, so onActivate rebuilds geometry only when saved slot 1 or slot 7 differs from
     * them.
     */
    public static int lastWeaponSet = 200;
    public static int lastArmorSet = 800;
    /**
     * Equipment slot indices in the order applyItemStats visits them. The order matters because a
     * replacing modifier (scale 0) erases anything earlier slots added to or multiplied into the
     * same stat.
     */
    public static final int[] slotOrder = new int[]{6, 3, 4, 1, 5, 2, 7, 0};

    public int blockChanceValue;
    public int runState;
    public int resetFlags;
    public int idleState;
    public int jumpState;
    /**
     * Idle clip ids; resetState and the idle state pick one of them at random through playRandom.
     */
    public short[] frameRows;
    public int guardState;
    /**
     * Windup clip ids indexed by attackIndex. The windup state steps attackIndex modulo 3, so
     * three entries are read.
     */
    public short[] frameCols;
    public int attackState;
    public int dashState;
    public int stompState;
    public int weaponEffect;
    public int armorEffect;
    public int bodyEffect;
    /**
     * Set when the revival roll in state 14 succeeds; only onActivate clears it.
     */
    public boolean dead;
    /**
     * ORed in by spawnHitParticles when a target with flag 0x200 drops particles; only onActivate
     * clears it.
     */
    public boolean invulnerable;
    public int hitCounter;
    public int killCounter;
    public int spawnCounter;
    public int fallState;
    /**
     * Fall-out line. Once y goes past it, update switches to state 12 and applies fall damage.
     */
    public int heavyState;
    /**
     * Limit on how far scrollX moves toward zero on the tick the hero lands, scaled by
     * GameScreen2.speed.
     */
    public int landingFriction;
    public MapData data;
    public int spawnX;
    public int spawnY;
    /**
     * Movement bits. Bit 2 means on the ground: it is set on landing and cleared on every other
     * tick. Bit 4 is set by enterRun, bit 8 by the airborne second jump, and bit 0x10 by the
     * whirlwind or a grounded uppercut. Bit 0x20 is set once the ground marker is placed.
     * resetState and respawn keep only bits 2 and 0x20.
     */
    public int flags;
    /**
     * Swipe threshold in pixels. A touch movement that reaches it on either axis is a swipe;
     * anything smaller is a tap.
     */
    public int armorLimit;
    /**
     * Holds up to two triplets (old cost, new cost, new rarity), one per changed equipment set.
     * The mesh recolor in onActivate reads them.
     */
    public final int[] weaponSlots;

    /**
     * Working array of 44 stats, filled by applyBaseStats, applyPerkStats and applyItemStats in
     * that order and then copied into the named fields.
     */
    public final int[] statArray;
    public int actionType;

    public int attackBonus;
    public int defenseBonus;
    public int hp;
    public int strengthBonus;
    public int powerBonus;
    /**
     * Fixed-point resource capped at 1769472 (27.0). Every 3 whole units show one HUD icon, which
     * matches the nine icon animators. Attacks spend their hitMask from it.
     */
    public int adrenalineLevel;
    public int comboTicks;
    public int tempBonus;
    public int rushBonus;
    public int moveSpeed;
    public int jumpHeight;
    public int jumpPower;
    public int doubleJumpPower;
    public int critChance;
    public int critDamageValue;
    public int critStunChance;
    public int critFocusChance;
    public int critBackstabChance;
    public int chargeDamage;
    public int chargeDistance;
    public int chargeStunChance;
    public int chargeStunDuration;
    public int uppercutDamage;
    public int armor;
    public int armorSkull;
    public int health;
    public int maxHealth;
    public int slamStunDuration;
    public int power;
    public int adrenaline;
    public int adrenalineHit;
    public int adrenalineKill;
    public int runSpeed;
    public int runSpeedBonus;
    public int jumpLimit;
    public int jumpSpeed;
    public int jumpSpeedDouble;
    public int blockSpeed;
    public int awarenessDamage;
    public int criticalChance;
    public int criticalDamage;
    public int damageFactor;
    public int damageBonus;
    public int maxHp;
    public int gravity;
    public int totalPower;
    public LevelProgress statBlock;
    public int attackIndex;
    /**
     * Code of the last recognised gesture: 2048, 4096, 1088, 544 or 8200. A held swipe repeats
     * only when its code changes, and two 8200 taps close together make a double tap.
     */
    public int lastFacing;
    public int lastFacingTime;
    /**
     * Touch position at the previous hold sample. update copies trackX into it after each sample,
     * so the next delta covers only new movement.
     */
    public int trackY;
    public int trackX;
    /**
     * Held-direction bits: 0x800 for left and 0x1000 for right. They are ORed with resetFlags
     * wherever movement input is read.
     */
    public int inputFlags;
    /**
     * Latched gestures: 0x2008 for a tap, 0x220 for an upward swipe and 0x440 for a downward
     * swipe. Each handler clears the bits it consumes.
     */
    public int pendingFlags;
    /**
     * Cycle stamp with two uses. Dashes and stomps copy it into each struck target's
     * lastAttackTime, so a target is hit once per move. isCooldownReady also compares the clock
     * with it after dash recovery moves it forward.
     */
    public int attackStamp;
    public SpriteFrame currentAttack;
    public int verticalTimer;
    public int cooldownTimer;
    /**
     * Cycle at which the fall-out, death and revival states (12 to 15) act next.
     */
    public int respawnTime;
    public int dashEndTick;
    /**
     * Effect id passed to drawFrame along with dashBoost and dashEndTick; advance sets all three
     * to play effect 210 when the hero is hurt.
     */
    public int movementTimer;
    public int dashBoost;
    /**
     * Latched horizontal swipes (0x800 left, 0x1000 right) that request a dash, plus 0x2008 for a
     * double tap.
     */
    public int pendingActions;
    public int dashStartX;
    /**
     * Cycle on which the current attack lands. Handlers test for equality and then decrement it,
     * so each hit fires once.
     */
    public int actionEndTick;
    /**
     * Scratch stack that every area query clears and refills, so a list read from it is
     * overwritten by the next query.
     */
    public final ObjectStack nearbyCache;
    public final ObjectStack targetCache;
    /**
     * Whirlwind spins left, loaded from the frame's yOffset.
     */
    public short hitsRemaining;
    /**
     * y at which a stomp started. It bounds the stomp's hit column and decides between a slam and
     * a stomp landing.
     */
    public int lastPosY;
    public int lastStatTick;
    /** x of the touch arrows (GameScreen2.render), set with the split x by Board.onActivate. */
    public int lastAction;
    public int fixedSpeed;
    public int lastLevel;
    public int tickCount;
    /**
     * Raw touch bits: 1 while the screen is touched, and 0x800 and 0x1000 for the left and right
     * zones.
     */
    public int lastHitFlags;
    /**
     * When both zones are held, update picks left if lastHitTick exceeds lastHitX and right
     * otherwise.
     */
    public int lastHitTick;
    public int lastHitX;
    /**
     * Time value compared with lastFacingTime. respawn sets it to -1 so update starts in its
     * hold-sampling branch.
     */
    public int lastHitY;

    static {
        new Hero();
    }

    /**
     * Allocates the per-instance arrays and the two 16-slot query stacks. Every stat field stays
     * zero until onActivate.
     */
    public Hero() {
        this.weaponSlots = new int[6];
        this.statArray = new int[44];
        this.nearbyCache = new ObjectStack(16);
        this.targetCache = new ObjectStack(16);
    }

    /**
     * Walks the eight equipment slots in slotOrder and skips slot id 0 as empty. Each item's parts
     * are modifiers whose power field names the stat index they change, applied in array order.
     */
    public static void applyItemStats(LevelProgress progress, int[] stats) {
        for (int i = 0; i < 8; ++i) {
            int slotId = progress.getSlot(slotOrder[i]);
            if (slotId == 0) continue;
            Modifier[] modifiers = ItemTable.byId(slotId).parts;
            for (int j = 0; j < modifiers.length; ++j) {
                Modifier modifier = modifiers[j];
                int index = modifier.power;
                stats[index] = Hero.applyModifier(modifier, stats[index]);
            }
        }
    }

    /**
     * Scale 0 replaces the value with offset, scale 1 adds offset, and scale 2 multiplies in fixed
     * point, so an offset of 98304 turns 65536 into 98304 (1.0 into 1.5). Any other scale leaves
     * the value as it is.
     */
    public static int applyModifier(Modifier modifier, int currentValue) {
        switch (modifier.scale) {
            case 0: {
                return modifier.offset;
            }
            case 1: {
                return currentValue + modifier.offset;
            }
            case 2: {
                return AppUtil.fixedMultiply(currentValue, modifier.offset);
            }
        }
        return currentValue;
    }

    /**
     * chance is out of 65536, because the low 16 random bits fall below it with probability chance
     * / 65536. So 16384 succeeds about a quarter of the time, 0 never succeeds and 65536 or more
     * always succeeds.
     */
    public static boolean rollChance(int chance) {
        return (AppUtil.nextBits(32) & 0xFFFF) < chance;
    }

    /**
     * Turns a stat stored as whole percent in fixed point into a chance out of 65536, rounding up
     * and capping at 65536. For 25.0 (1638400), (1638400 + 99) / 100 gives 16384, a quarter; 100.0
     * gives 65536.
     */
    public static int toPercent(int value) {
        return Math.min((value + 99) / 100, 0x10000);
    }

    /**
     * Fires status event effect1 on a successful roll. It is skipped when both arguments are zero,
     * when either armor side has bit 1, or when the target already carries status bit 4.
     */
    public static void applyHitEffect(Actor target, int chance, int effect1) {
        if ((chance | effect1) == 0) {
            return;
        }
        if (((target.armorFront | target.armorBack) & 1) != 0) {
            return;
        }
        if ((target.statusFlags & 4) != 0) {
            return;
        }
        if (Hero.rollChance(chance)) {
            target.onEvent(effect1);
        }
    }

    /**
     * Applies perk modifiers for 30 slots from the current map's enemyTypes, which must hold at
     * least 30 entries. A level of n applies every modifier whose duration has bit 2 << j for j
     * from 0 to n-1. So level 2 tests bits 2 and 4, and a modifier with both bits applies twice.
     */
    public static void applyPerkStats(LevelProgress progress, int[] stats) {
        ChapterData[] chapterList = MapData.current.enemyTypes;
        for (int i = 0; i < 30; ++i) {
            int level = progress.getSlotValue(i);
            if (level <= 0) continue;
            Modifier[] modifiers = chapterList[i].entries;
            for (int j = 0; j < level; ++j) {
                int bit = 2 << j;
                for (int k = 0; k < modifiers.length; ++k) {
                    Modifier modifier = modifiers[k];
                    if ((modifier.duration & bit) == 0) continue;
                    int index = modifier.power;
                    stats[index] = Hero.applyModifier(modifier, stats[index]);
                }
            }
        }
    }

    /**
     * Resets all 44 entries: additive stats to 0 and multipliers to 65536. Entries 2 and 4 come
     * from the map size, and 9 to 12 come from other map fields. Map triggers are then applied on
     * top, before perks and items.
     */
    public static void applyBaseStats(int[] stats) {
        MapData map = MapData.current;
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = map.width << 16;
        stats[3] = 0;
        stats[4] = map.height << 16;
        stats[5] = 0;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 65536;
        stats[9] = map.playerStartX;
        stats[10] = map.scrollSpeed;
        stats[11] = map.playerStartY;
        stats[12] = map.timeLimit;
        stats[13] = 0;
        stats[14] = 0;
        stats[15] = 65536;
        stats[16] = 65536;
        stats[17] = 65536;
        stats[18] = 65536;
        stats[19] = 65536;
        stats[20] = 65536;
        stats[21] = 0;
        stats[22] = 0;
        stats[23] = 65536;
        stats[24] = 0;
        stats[25] = 0;
        stats[26] = 65536;
        stats[27] = 0;
        stats[28] = 0;
        stats[29] = 65536;
        stats[30] = 65536;
        stats[31] = 65536;
        stats[34] = 65536;
        stats[35] = 65536;
        stats[32] = 0;
        stats[33] = 0;
        stats[36] = 0;
        stats[37] = 0;
        stats[38] = 65536;
        stats[39] = 65536;
        stats[40] = 0;
        stats[41] = 0;
        stats[42] = 65536;
        stats[43] = 65536;
        Modifier[] triggers = map.triggers;
        for (int i = 0; i < triggers.length; ++i) {
            Modifier modifier = triggers[i];
            int index = modifier.power;
            stats[index] = Hero.applyModifier(modifier, stats[index]);
        }
    }

    /**
     * Finds the nearest mask-98 target in a box ahead of the hero. The box spans 16 to
     * data.spawnRate pixels forward and reaches from 20 pixels above y up to frame.yOffset above.
     * An attack may start only if that target lacks bit 0x20 and is alive. A visible target also
     * counts only while the hero is on the ground.
     */
    public final boolean canStartAttack(SpriteFrame frame) {
        int range = this.data.spawnRate;
        int px = this.x >> 16;
        int py = this.y >> 16;
        int rightReach = direction * 16 + px;
        int leftReach = range * direction + px;
        int minX = Math.min(rightReach, leftReach);
        int maxX = Math.max(rightReach, leftReach);
        Actor rearTarget = this.findNearestTarget(minX, py - frame.yOffset, maxX, py - 20, 98, 0);
        if (rearTarget == null) {
            return false;
        }
        if ((rearTarget.getX() & 0x20) != 0) {
            return false;
        }
        if (rearTarget.isVisible() && (this.flags & 2) == 0) {
            return false;
        }
        return !rearTarget.isDead();
    }

    /**
     * respawn sets attackStamp to -1, so a dash is ready at once; dash recovery then moves it one
     * frameTime past its end.
     */
    public final boolean isCooldownReady() {
        return GameScreen2.cycle >= this.attackStamp;
    }

    /**
     * Checks the box ahead, frame.xOffset pixels wide in the facing direction and frame.yOffset
     * pixels tall above y. The path is clear when there is no target or the nearest one lacks bit
     * 0x20.
     */
    public final boolean isPathClear(SpriteFrame frame) {
        int dx = frame.xOffset;
        int dy = frame.yOffset;
        int px = this.x >> 16;
        int py = this.y >> 16;
        int minX = px;
        int maxX = px + dx;
        if (this.direction < 0) {
            minX = px - dx;
            maxX = px;
        }
        GameObject comparator = this.findNearestTarget(minX, py - dy, maxX, py, 98, 0);
        return comparator == null || (comparator.getX() & 0x20) == 0;
    }

    /**
     * Builds the critical chance for one target, starting from critChance. It multiplies in the
     * stunned factor when the target has status 4, and the focused factor for attacks that cost
     * adrenaline. It also multiplies in the backstab factor when both face the same way, and power
     * for a costed slam (state 8). Factors of 65536 are skipped. Example: 6554 with a backstab
     * factor of 131072 becomes 13108, about 10 percent doubled.
     */
    public final int computeDamage(Actor target) {
        int chance = this.critChance;
        if ((target.statusFlags & 4) != 0 && this.critStunChance != 65536) {
            chance = AppUtil.fixedMultiply(chance, this.critStunChance);
        }
        if (this.currentAttack.hitMask > 0 && this.critFocusChance != 65536) {
            chance = AppUtil.fixedMultiply(chance, this.critFocusChance);
        }
        if (this.direction == target.direction && this.critBackstabChance != 65536) {
            chance = AppUtil.fixedMultiply(chance, this.critBackstabChance);
        }
        if (this.actionType == 8 && this.power != 65536 && this.currentAttack.hitMask > 0) {
            chance = AppUtil.fixedMultiply(chance, this.power);
        }
        return chance;
    }

    /**
     * Spends delta adrenaline and hides HUD icons down to the new count, playing clip 1377 once
     * per removed icon; a rise removes nothing. It then re-centres the row: with screenWidth 800
     * and 3 icons, (800 - 180 + 60) / 2 gives 340 pixels, stored shifted to fixed point.
     */
    public final void adjustStamina(int delta) {
        this.adrenalineLevel -= delta;
        ScoreHud hud = GameScreen2.overlay;
        int newShown = (this.adrenalineLevel >> 16) / 3;
        int decrements = hud.shown - newShown;
        for (int i = 0; i < decrements; ++i) {
            int iconIndex = --hud.shown;
            Animator anim = hud.icons[iconIndex];
            anim.playFrom(1377, 1);
        }
        hud.scrollTarget = (GameScreen2.screenWidth - hud.shown * 60 + 60) / 2 << 16;
    }

    /**
     * Steps count columns from startX by dir and returns the first x that qualifies, or -1. A
     * column qualifies when it and the columns 64 pixels to each side have ground (block value 0
     * or more), and nothing of mask 40 overlaps the 128-pixel band above it. It reuses
     * nearbyCache.
     */
    public final int findGroundY(int startX, int dir, int count) {
        Board board = GameScreen2.world;
        int scanX = startX;
        for (int i = 0; i < count; ++i) {
            int groundIndex = board.getBlockValue(scanX);
            if (groundIndex >= 0) {
                int leftX = scanX - 64;
                int rightX = scanX + 64;
                int topY = -groundIndex;
                int checkTopY = topY - 128;
                if (board.getBlockValue(leftX) >= 0 && board.getBlockValue(rightX) >= 0) {
                    ObjectStack blockers = this.nearbyCache;
                    blockers.clear();
                    GameScreen2.instance.collectOverlaps(blockers, 40, leftX, checkTopY, rightX, topY);
                    if (blockers.isEmpty()) {
                        return scanX;
                    }
                }
            }
            scanX += dir;
        }
        return -1;
    }

    /**
     * Keeps only non-blocking objects whose shape truly intersects the box, not just those
     * overlapping it broadly. The returned stack is targetCache, so each call replaces the
     * previous result.
     */
    public final ObjectStack collectTargets(int minX, int minY, int maxX, int maxY) {
        ObjectStack nearby = this.nearbyCache;
        nearby.clear();
        GameScreen2.instance.collectOverlaps(nearby, 98, minX, minY, maxX, maxY);
        ObjectStack targets = this.targetCache;
        targets.clear();
        int count = nearby.size;
        for (int i = 0; i < count; ++i) {
            Actor target = (Actor) nearby.elements[i];
            if (target.isBlocking()) continue;
            Region shape = target.getShape();
            if (shape == null || !Region.intersectsBox(shape, minX, minY, maxX, maxY)) continue;
            targets.push(target);
        }
        return targets;
    }

    /**
     * Picks the non-blocking candidate with the smallest squared pixel distance to the hero among
     * shapes intersecting the box, or null. Candidates with any maskB bit get distance 0x7FFFFFFE,
     * so they win only when nothing else qualifies. Ties keep the earlier candidate.
     */
    public final Actor findNearestTarget(int minX, int minY, int maxX, int maxY, int mask, int maskB) {
        ObjectStack nearby = this.nearbyCache;
        nearby.clear();
        GameScreen2.instance.collectOverlaps(nearby, mask, minX, minY, maxX, maxY);
        int count = nearby.size;
        Actor related = null;
        int nearest = 0x7FFFFFFF;
        for (int i = 0; i < count; ++i) {
            Actor target = (Actor) nearby.elements[i];
            if (target.isBlocking()) continue;
            Region shape = target.getShape();
            if (shape == null || !Region.intersectsBox(shape, minX, minY, maxX, maxY)) continue;
            int dx = this.x - target.x >> 16;
            int dy = this.y - target.y >> 16;
            int distance = dy * dy + dx * dx;
            if ((target.getX() & maskB) != 0) {
                distance = 0x7FFFFFFE;
            }
            if (distance >= nearest) continue;
            related = target;
            nearest = distance;
        }
        return related;
    }

    /**
     * Collects a pickup unless fewer than 10 cycles have passed since the cycle in its sortKey.
     * Its kind is added to the armorEffect slot of GameScreen2.input and shown as the gold total
     * and a "+kind" label. The hero heals by jumpSpeed, up to maxHp, when that stat is nonzero.
     */
    public final void onProjectileHit(Vehicle projectile) {
        if (GameScreen2.cycle - projectile.sortKey < 10) {
            return;
        }
        PopupEffect.spawn(projectile.pickupEffect, projectile.x, projectile.y, 0, 65536);
        GameScreen2.instance.removeNode(projectile);
        Hero input = GameScreen2.input;
        int amount = projectile.kind;
        int total = AppUtil.addToSlot(input.armorEffect, amount);
        GameScreen2.overlay.setGoldLabel(total);
        GameScreen2 screen = GameScreen2.instance;
        int x = projectile.x;
        int y = projectile.y;
        int value = projectile.kind;
        TextBuilder label = GameHelpers.textureCache;
        label.length = 0;
        label.pushChar('+');
        label.appendInt(value);
        Particle pickupNode = (Particle) screen.labelZero.copy();
        pickupNode.body.sprite.setText(label, 48);
        pickupNode.body.animFrame = 0xFF6400;
        pickupNode.placeAt(x, y, 15);
        screen.addNode(pickupNode);
        ++this.killCounter;
        SoundEffect.playRandomVariant(1201);
        if (this.jumpSpeed != 0) {
            int recovered = this.hp + this.jumpSpeed;
            this.hp = Math.min(recovered, this.maxHp);
            GameScreen2.overlay.setBonusLabel(this.hp);
        }
    }

    /**
     * Strikes a box reaching horizontalSpread pixels ahead and verticalSpread behind, mirrored
     * when facing left, from topPad above to bottomPad below. For example, x 100 facing left with
     * 40 and 0 spans 60 to 100. Pickups (mask 128) in the box are collected first when asked.
     * Without sweep only the nearest mask-66 target is hit, preferring ones without bit 64. With
     * sweep every target with bit 2 or 64 is hit.
     */
    public final void performAttackArea(boolean useSweep, boolean collectProjectiles, int horizontalSpread, int verticalSpread, int topPad, int bottomPad, Modifier baseEffect, int damageScale, int effectChance, int effectId) {
        int cx = this.x >> 16;
        int cy = this.y >> 16;
        int leftReach = cx - verticalSpread;
        int rightReach = cx + horizontalSpread;
        if (this.direction < 0) {
            leftReach = cx - horizontalSpread;
            rightReach = cx + verticalSpread;
        }
        int minY = cy - topPad;
        int maxY = cy + bottomPad;
        if (collectProjectiles) {
            ObjectStack nearby = this.nearbyCache;
            nearby.clear();
            GameScreen2.instance.collectOverlaps(nearby, 128, leftReach, minY, rightReach, maxY);
            int projectileCount = nearby.size;
            for (int i = 0; i < projectileCount; ++i) {
                Vehicle projectile = (Vehicle) nearby.elements[i];
                this.onProjectileHit(projectile);
            }
        }
        if (!useSweep) {
            Actor primaryTarget = this.findNearestTarget(leftReach, minY, rightReach, maxY, 66, 64);
            if (primaryTarget != null) {
                int critChance = this.computeDamage(primaryTarget);
                // The random value becomes effectAngle, the spin of the popup effect that applyHit
                // spawns.
                this.applyHit(primaryTarget, baseEffect, damageScale, critChance, AppUtil.randomUpTo(411776));
                Hero.applyHitEffect(primaryTarget, effectChance, effectId);
            }
        } else {
            ObjectStack targets = this.collectTargets(leftReach, minY, rightReach, maxY);
            int targetCount = targets.size;
            for (int i = 0; i < targetCount; ++i) {
                Actor target = (Actor) targets.elements[i];
                if ((target.getX() & 0x42) == 0) continue;
                int critChance = this.computeDamage(target);
                this.applyHit(target, baseEffect, damageScale, critChance, AppUtil.randomUpTo(411776));
                Hero.applyHitEffect(target, effectChance, effectId);
            }
        }
    }

    /**
     * Damage is damageScale times totalPower times the effect's power, all in fixed point, times
     * critDamageValue on a critical roll. target.advance applies it and returns the change. The
     * whole units of that change drive the floating number: a critical label, the weak style for
     * free (mirrored) attacks, or a plain negative number. A negative return grants adrenaline and
     * loot and counts in spawnCounter.
     */
    public final void applyHit(Actor target, Modifier baseEffect, int damageScale, int critChance, int effectAngle) {
        int effectModifier = baseEffect.scale;
        int effectOffset = baseEffect.offset;
        int effectDuration = baseEffect.duration;
        int appliedDamage = AppUtil.fixedMultiply(damageScale, AppUtil.fixedMultiply(this.totalPower, baseEffect.power));
        boolean critical = Hero.rollChance(critChance);
        if (critical) {
            appliedDamage = AppUtil.fixedMultiply(appliedDamage, this.critDamageValue);
        }
        int hitDirection = GameEngine.directionOf(this.x, target.x);
        // hitDirection times the effect's scale gives the horizontal knockback, and the negated
        // offset gives the vertical kick.
        int actualShift = target.advance(hitDirection, hitDirection * effectModifier, -effectOffset, effectDuration, appliedDamage);
        int barDamage = Math.abs(actualShift) >> 16;
        if (barDamage > 0) {
            int textX = target.x;
            int textY = target.y - target.heightOffset;
            if (critical) {
                GameScreen2 screen = GameScreen2.instance;
                Particle critNode = (Particle) screen.labelCritical.copy();
                critNode.placeAt(textX, textY - screen.blockedWidth, 20);
                screen.addNode(critNode);
                screen.spawnLabel(screen.labelTwelve, textX, textY, barDamage, -11776, 20);
            } else if (this.currentAttack.mirrored) {
                GameScreen2 screen = GameScreen2.instance;
                Particle specialNode = (Particle) screen.labelWeak.copy();
                specialNode.placeAt(textX, textY - screen.weakWidth, 20);
                screen.addNode(specialNode);
                screen.spawnLabel(screen.labelZero, textX, textY, barDamage, -65281, 20);
                // Bit 4 of rowOffset makes event 7 fire only on the first free-attack hit; nothing
                // here clears it.
                int rowOffset = screen.rowOffset;
                if ((rowOffset & 4) == 0) {
                    screen.rowOffset = rowOffset | 4;
                    screen.triggerEvent(7);
                }
            } else {
                GameScreen2 screen = GameScreen2.instance;
                screen.spawnLabel(screen.labelZero, textX, textY, -barDamage, -334126, 15);
            }
            int effect = this.currentAttack.speed;
            if (effect != -1) {
                PopupEffect.spawn(effect, textX, textY, effectAngle, Math.abs(target.speed));
            }
        }
        if (actualShift < 0) {
            // Adrenaline caps at 27.0 here, as everywhere else.
            this.adrenalineLevel = Math.min(this.adrenalineLevel + this.tempBonus, 1769472);
            GameScreen2.overlay.growIcons(this.adrenalineLevel);
            // The loot added to weaponEffect is the target's extraFlags when positive, else the
            // whole part of curveE. bodyEffect always gets the full curveE.
            int absorbed = target.extraFlags;
            if (absorbed > 0) {
                AppUtil.addToSlot(this.weaponEffect, absorbed);
            } else {
                AppUtil.addToSlot(this.weaponEffect, target.curveE >> 16);
            }
            AppUtil.addToSlot(this.bodyEffect, target.curveE);
            ++this.spawnCounter;
        }
        SoundEffect.playRandomVariant(this.currentAttack.originZ);
    }

    /**
     * Enters state 3 with a random windup clip; the hit lands when the clock reaches
     * actionEndTick, frameTime cycles from now.
     */
    public final void startWindup(SpriteFrame attack) {
        this.actionType = 3;
        this.currentAttack = attack;
        this.attackIndex = AppUtil.randomUpTo(2);
        short clip = this.frameCols[this.attackIndex];
        this.movement.playFrom(clip, 1);
        this.actionEndTick = GameScreen2.cycle + this.currentAttack.frameTime;
        SoundEffect.playRandomVariant(attack.originY);
    }

    /**
     * Enters state 4 and spends the frame's hitMask. The speed is chosen so the dash covers
     * chargeDistance times xOffset over the clip's duration: 65536 * 120 / 20 gives 393216 per
     * tick. The duration must be nonzero. attackStamp becomes now and tags this dash's hits.
     */
    public final void startDash(SpriteFrame attack, int facing) {
        this.actionType = 4;
        this.currentAttack = attack;
        this.adjustStamina(attack.hitMask);
        Animator anim = this.movement;
        anim.playFrom(this.fallState, 1);
        this.dashStartX = this.x >> 16;
        this.attackStamp = GameScreen2.cycle;
        int duration = anim.computeDuration();
        this.pendingVelocity = this.chargeDistance * attack.xOffset / duration * facing;
        this.setFacing(facing);
        this.playEffect(attack.angle);
        SoundEffect.playRandomVariant(attack.originY);
    }

    /**
     * Returns to idle (state 0). Only the ground and marker flags are kept, horizontal movement
     * stops, and a random idle clip starts.
     */
    public final void resetState() {
        this.actionType = 0;
        this.flags &= 0x22;
        this.pendingVelocity = 0;
        this.movement.playRandom(this.frameRows);
    }

    /**
     * Enters state 2 with flag 4 and an upward impulse of jumpPower, limited by jumpHeight. The
     * clip restarts only if it is not already running.
     */
    public final void enterRun() {
        this.actionType = 2;
        this.flags |= 4;
        this.decayJumpSpeed(this.jumpPower, this.jumpHeight);
        int fallRate = this.runState;
        if (this.movement.clipIndex != fallRate) {
            this.movement.playClip(fallRate);
        }
    }

    /**
     * Enters state 8. A frame with hitMask 0 costs nothing, is marked mirrored and flashes the
     * HUD. All motion stops, so the hit lands in place at actionEndTick; the start effect plays
     * only on the ground.
     */
    public final void startSlam(SpriteFrame attack) {
        this.actionType = 8;
        this.currentAttack = attack;
        attack.mirrored = attack.hitMask == 0;
        if (attack.hitMask == 0) {
            GameScreen2.overlay.flash.playFrom(1381, 1);
        }
        this.adjustStamina(attack.hitMask);
        this.pendingVelocity = 0;
        this.verticalVelocity = 0;
        this.actionEndTick = GameScreen2.cycle + attack.frameTime;
        this.movement.playFrom(418, 1);
        if ((this.flags & 2) != 0) {
            this.playEffect(attack.angle);
        }
    }

    /**
     * Enters state 9, adding a downward push of 1.8 times jumpPower and recording the start y.
     * attackStamp tags targets so each is pushed once.
     */
    public final void startStompAttack(SpriteFrame attack) {
        this.actionType = 9;
        this.currentAttack = attack;
        attack.mirrored = attack.hitMask == 0;
        if (attack.hitMask == 0) {
            GameScreen2.overlay.flash.playFrom(1381, 1);
        }
        this.adjustStamina(attack.hitMask);
        this.pendingVelocity = 0;
        this.verticalVelocity += this.jumpPower * 180 / 100;
        this.lastPosY = this.y;
        this.movement.playFrom(419, 0);
        this.attackStamp = GameScreen2.cycle;
        this.playEffect(325);
    }

    /**
     * Enters state 6 with an upward impulse of gravity, limited by jumpHeight, and any fall is
     * cancelled. On the ground it sets flag 0x10, which also bars the whirlwind until those flags
     * clear.
     */
    public final void startUppercut(SpriteFrame attack) {
        this.actionType = 6;
        this.currentAttack = attack;
        attack.mirrored = attack.hitMask == 0;
        if (attack.hitMask == 0) {
            GameScreen2.overlay.flash.playFrom(1381, 1);
        }
        this.adjustStamina(attack.hitMask);
        this.decayJumpSpeed(this.gravity, this.jumpHeight);
        this.verticalVelocity = Math.min(this.verticalVelocity, 0);
        this.actionEndTick = GameScreen2.cycle + this.currentAttack.frameTime;
        this.movement.playFrom(this.attackState, 1);
        this.playEffect(attack.angle);
        if ((this.flags & 2) != 0) {
            this.flags |= 0x10;
        }
        SoundEffect.playRandomVariant(attack.originY);
    }

    /**
     * Enters state 7; the frame's yOffset sets how many spins play before it ends. It leaves the
     * frame's mirrored mark as it is.
     */
    public final void startWhirlwind(SpriteFrame attack) {
        this.actionType = 7;
        this.currentAttack = attack;
        if (attack.hitMask == 0) {
            GameScreen2.overlay.flash.playFrom(1381, 1);
        }
        this.adjustStamina(attack.hitMask);
        this.actionEndTick = GameScreen2.cycle + attack.frameTime;
        this.hitsRemaining = (short) attack.yOffset;
        this.movement.playFrom(this.guardState, 1);
        this.playEffect(attack.angle);
        SoundEffect.playRandomVariant(1211);
    }

    /**
     * Spawns debris from a struck target's collisionShape. It is skipped without one or when a
     * percentage roll of cost scaled by blockSpeed fails. The count is a random value between
     * duration and rarity plus jumpSpeedDouble. Each particle takes a weighted random wave entry
     * giving direction, spread, speed and a kind percentage.
     */
    public final void spawnHitParticles(Actor target) {
        ItemRecord material = target.collisionShape;
        if (material == null) {
            return;
        }
        if (!AppUtil.rollPercent(material.cost * this.blockSpeed >> 16)) {
            return;
        }
        int baseCount = this.jumpSpeedDouble;
        int particleCount = AppUtil.randomInRange(material.duration, material.rarity) + baseCount;
        WaveTable mapper = material.effect;
        int originX = target.x;
        int originY = target.y - target.heightOffset;
        boolean spawned = false;
        for (int i = 0; i < particleCount; ++i) {
            int[] ranges = mapper.counts;
            int mappedIndex = AppUtil.weightedPick(ranges.length, mapper.total, -1, ranges);
            SpawnRecord mapping = mapper.waves[mappedIndex];
            int spread = mapping.y;
            // Subtracting 90 makes an x of 90 point along angle 0. The degree value picked within
            // the spread is then converted to the angle unit that fixedCosine and fixedSin take.
            int angle = mapping.x - 90;
            int randomAngle = AppUtil.randomInRange(angle - spread, angle + spread) * 205888 / 180;
            int speed = mapping.kind;
            int vx = AppUtil.fixedMultiply(speed, AppUtil.fixedCosine(randomAngle));
            int vy = AppUtil.fixedMultiply(speed, AppUtil.fixedSin(randomAngle));
            Vehicle template = mapping.body;
            Vehicle particle = (Vehicle) Datum.copyOf(Vehicle.SHARED, template);
            int particleType = mapping.radius;
            particle.x = originX;
            particle.y = originY;
            particle.force = vx;
            particle.velocity = vy;
            // kind is scaled by the wave's radius as a percentage: 20 with radius 50 gives 10.
            particle.kind = particle.kind * particleType / 100;
            particle.hitCount = 0;
            particle.active = true;
            particle.setPosition(128, 0);
            int clip = particle.startY;
            Animator anim = particle.canvas;
            anim.playFrom(clip, 0);
            anim.setPosition(originX, originY);
            GameScreen2.instance.addNode(particle);
        }
        this.hitCounter += particleCount;
        if ((target.flags & 0x200) != 0) {
            spawned = true;
        }
        this.invulnerable |= spawned;
    }

    /**
     * Applies an upward impulse that never goes past -limit and never makes a fall faster. With
     * velocity 0, amount 10 and limit 6 the result is -6. With velocity -8 it stays -8, because -8
     * is already past the limit.
     */
    public final void decayJumpSpeed(int amount, int limit) {
        this.verticalVelocity = Math.min(this.verticalVelocity, Math.max(this.verticalVelocity - amount, -limit));
    }

    /**
     * Puts the hero back at spawnX/spawnY facing right, with motion, timers and gesture tracking
     * cleared, then idles. attackStamp -1 readies a dash at once. lastHitY -1 makes update start
     * in its hold-sampling branch. Only the ground and marker flags survive.
     */
    public final void respawn(boolean shouldFlash) {
        this.active = true;
        this.setPosition(1, 242);
        this.x = this.spawnX;
        this.y = this.spawnY;
        this.flags &= 0x22;
        this.pendingVelocity = 0;
        this.verticalVelocity = 0;
        this.pendingDeltaX = 0;
        this.pendingDeltaY = 0;
        this.scrollX = 0;
        this.direction = 1;
        this.movement.setPosition(this.x, this.y);
        this.movement.setScale(this.direction << 16, 65536);
        this.dashEndTick = -1;
        this.attackStamp = -1;
        this.inputFlags = 0;
        this.pendingFlags = 0;
        this.pendingActions = 0;
        this.verticalTimer = 0;
        this.cooldownTimer = 0;
        this.resetFlags = 0;
        this.lastHitFlags = 0;
        this.lastHitTick = 0;
        this.lastHitX = 0;
        this.lastFacingTime = 0;
        this.lastHitY = -1;
        this.trackX = 0;
        this.trackY = 0;
        this.lastFacing = 0;
        this.resetState();
        if (shouldFlash) {
            SoundEffect.playRandomVariant(1202);
            PopupEffect.spawn(347, this.spawnX, this.spawnY, 0, 65536);
        }
    }

    /**
     * Mirrors the sprite by setting its x scale to plus or minus 65536 while keeping the y scale.
     */
    public final void setFacing(int dir) {
        this.direction = dir;
        TransformSprite sprite = this.movement;
        sprite.setScale(dir << 16, sprite.scaleY);
    }

    /**
     * Effect id -1 means none; otherwise a popup copy is placed at the hero with a yaw that
     * follows the facing.
     */
    public final void playEffect(int effectId) {
        if (effectId == -1) {
            return;
        }
        int spawnX = this.x;
        int spawnY = this.y;
        int launchYaw = direction * 65536;
        PopupEffect effect = (PopupEffect) PopupEffect.SHARED.copy();
        effect.configure(effectId, spawnX, spawnY, 0, launchYaw, 65536);
        GameScreen2.instance.addNode(effect);
    }

    /**
     * Copies another hero through copyFrom. copy below returns a fresh default hero, so only
     * assign carries state over.
     */
    @Override
    public final void assign(Datum source) {
        Hero original = (Hero) source;
        this.copyFrom(original);
    }

    /**
     * Handles state 1 and landings from other states. Held direction sets velocity and facing,
     * then one latched gesture is taken in priority order. A tap jumps, an up swipe uppercuts if
     * the path is clear, a down swipe slams, and a horizontal swipe dashes when the cooldown
     * allows. With no direction held the hero idles; otherwise it auto-attacks a target in reach.
     */
    public final void updateAirborne() {
        int actions = this.inputFlags | this.resetFlags;
        int facing = 0;
        if ((actions & 0x800) != 0) {
            facing -= this.moveSpeed;
            this.setFacing(-1);
        }
        if ((actions & 0x1000) != 0) {
            facing += this.moveSpeed;
            this.setFacing(1);
        }
        this.pendingVelocity = facing;
        if ((this.pendingFlags & 0x2008) != 0) {
            // Masks such as 0xFFFFDFF7 clear exactly the bits just tested, so each gesture is
            // consumed once.
            this.pendingFlags &= 0xFFFFDFF7;
            this.enterRun();
            return;
        }
        if ((this.pendingFlags & 0x220) != 0) {
            this.pendingFlags &= 0xFFFFFDDF;
            SpriteFrame frame = MapData.findFrame(this.data.hurtFrames, this.adrenalineLevel);
            if (this.isPathClear(frame)) {
                this.startUppercut(frame);
                return;
            }
        }
        if ((this.pendingFlags & 0x440) != 0) {
            this.pendingFlags &= 0xFFFFFBBF;
            SpriteFrame frame = MapData.findFrame(this.data.jumpFrames, this.adrenalineLevel);
            this.startSlam(frame);
            return;
        }
        if ((this.pendingActions & 0x1800) != 0) {
            int facing2 = (this.pendingActions & 0x800) != 0 ? -1 : 1;
            // The swipe is consumed even when the cooldown refuses the dash.
            this.pendingActions = 0;
            if (this.isCooldownReady()) {
                SpriteFrame frame = MapData.findFrame(this.data.walkFrames, this.adrenalineLevel);
                this.startDash(frame, facing2);
                return;
            }
        }
        if (facing == 0) {
            this.resetState();
            return;
        }
        SpriteFrame frame = MapData.findFrame(this.data.idleFrames, this.adrenalineLevel);
        if (this.canStartAttack(frame)) {
            this.startWindup(frame);
        }
    }

    @Override
    public final Datum copy() {
        return new Hero();
    }

    /**
     * Contact with enemies (mask 0x72) either bounces a falling hero or pushes it back; pickups
     * (mask 0x80) are collected.
     */
    @Override
    public final void onTouch(GameObject other) {
        int mask = other.getX();
        if ((mask & 0x72) != 0) {
            Actor target = (Actor) other;
            int bouncePower = target.initialSpeed;
            if (bouncePower != 0) {
                // lastRespawnTime is updated on every contact. Touching the same enemy on
                // consecutive cycles therefore never bounces again until contact breaks for a
                // cycle.
                int cycleDelta = GameScreen2.cycle - target.lastRespawnTime;
                target.lastRespawnTime = GameScreen2.cycle;
                if (cycleDelta >= 2) {
                    boolean hitFromAbove = this.y <= target.y - target.heightOffset;
                    // A bounce needs the hero airborne in state 2 or 7 and falling. It must also
                    // be above the enemy's top, or falling faster than it moves sideways.
                    if ((this.flags & 2) == 0 && (this.actionType == 2 || this.actionType == 7) && this.verticalVelocity > 0 && (hitFromAbove || this.verticalVelocity > Math.abs(this.pendingVelocity))) {
                        // Bounce off the enemy's head
                        this.verticalVelocity = -AppUtil.clampInt(AppUtil.fixedMultiply(this.verticalVelocity, bouncePower), this.gravity, this.data.maxDistance);
                        // The bounce speed is the fall speed times bouncePower, kept between
                        // gravity and maxDistance and turned upward, with a sideways kick of
                        // minDistance.
                        this.scrollX = this.direction * this.data.minDistance;
                        int sourceMask = target.getX();
                        if (this.actionType == 2 && (sourceMask & 0x10) != 0) {
                            // Bouncing in state 2 off a target with bit 0x10 clears flags 8 and
                            // 0x10, which gives back the second jump and the whirlwind.
                            this.flags &= 0xFFFFFFE7;
                        }
                        if (target.animation != null) {
                            int direction = GameEngine.directionOf(target.x, this.x);
                            Modifier effect = target.animation;
                            // The enemy's contact modifier goes through the hero's own advance, so
                            // a bounce can still hurt.
                            this.advance(direction, direction * effect.scale, -effect.offset, effect.duration, effect.power);
                        }
                        if ((target.flags & 0x40) == 0) {
                            if (target.initialSpeed <= 65536) {
                                SoundEffect.playRandomVariant(1165);
                            } else {
                                SoundEffect.playRandomVariant(1237);
                            }
                            AnimatedMesh ref = AnimatedMesh.instances[212];
                            short lastFrame = ref.lastFrame;
                            short firstFrame = ref.firstFrame;
                            target.effectId = 212;
                            int now = GameScreen2.cycle;
                            // Starts mesh 212's effect on the target, timed to end one cycle after
                            // its last frame.
                            target.nextEffectTime = lastFrame + now + 1;
                            target.effectOffset = now - firstFrame;
                        }
                        return;
                    }
                }
            }
            int targetType = this.actionType;
            // Pushback is skipped during a stomp, against targets with flag 0x100, and while
            // dashing unless the target has bit 0x20.
            if (targetType != 9 && (target.flags & 0x100) == 0 && (targetType != 4 || (target.getX() & 0x20) != 0)) {
                int targetX = target.x;
                int ownX = this.x;
                int moved = this.pendingDeltaX;
                // The shift signs compare the hero-to-target offset with this tick's motion. The
                // step is undone when standing still, when moving toward the target, or when
                // airborne. A grounded hero moving away is left alone.
                if (moved == 0 || targetX - ownX >> 31 == moved >> 31 || (2 & this.flags) == 0) {
                    this.scrollX = GameEngine.directionOf(targetX, ownX) * this.data.minDistance;
                    // The hero's step is cancelled relative to the target's own step, so the two
                    // move together instead of overlapping.
                    int newX = this.x -= this.pendingDeltaX - target.pendingDeltaX;
                    this.pendingDeltaX = 0;
                    this.movement.setPosition(newX, this.y);
                }
            }
            return;
        }
        if ((mask & 0x80) != 0) {
            this.onProjectileHit((Vehicle) other);
        }
    }

    /**
     * Queues the hero's sprite in draw bucket 3.
     */
    @Override
    public final void draw() {
        GameScreen2.addToBucket(this.movement, 3);
    }

    /**
     * Layers base stats, then perks, then items, each able to overwrite or scale the previous
     * layer. Percentage stats go through toPercent, and some others are truncated to whole numbers
     * with >> 16. maxHp is fixed to the starting hp.
     */
    @Override
    public final void onActivate() {
        LevelProgress saveFile = GameScreen2.view.createScene();
        this.statBlock = saveFile;
        int[] stats = this.statArray;
        Hero.applyBaseStats(stats);
        Hero.applyPerkStats(saveFile, stats);
        Hero.applyItemStats(saveFile, stats);
        this.attackBonus = stats[0];
        this.defenseBonus = stats[1];
        this.hp = stats[2];
        this.strengthBonus = stats[4];
        this.powerBonus = stats[3];
        this.adrenalineLevel = stats[5];
        this.comboTicks = stats[6];
        this.tempBonus = stats[7];
        this.rushBonus = stats[8];
        this.moveSpeed = stats[9];
        this.jumpHeight = stats[10];
        this.jumpPower = stats[11];
        this.doubleJumpPower = stats[12];
        this.blockChanceValue = Hero.toPercent(stats[13]);
        this.critChance = Hero.toPercent(stats[14]);
        this.critDamageValue = stats[15];
        this.critStunChance = stats[16];
        this.critFocusChance = stats[17];
        this.critBackstabChance = stats[18];
        this.chargeDamage = stats[19];
        this.chargeDistance = stats[20];
        this.chargeStunChance = Hero.toPercent(stats[21]);
        this.chargeStunDuration = stats[22] >> 16;
        this.uppercutDamage = stats[23];
        this.armor = Hero.toPercent(stats[24]);
        this.armorSkull = stats[25] >> 16;
        this.health = stats[26];
        this.maxHealth = Hero.toPercent(stats[27]);
        this.slamStunDuration = stats[28] >> 16;
        this.power = stats[29];
        this.adrenaline = stats[30];
        this.adrenalineHit = stats[31];
        this.adrenalineKill = stats[34];
        this.runSpeed = stats[35];
        this.runSpeedBonus = Hero.toPercent(stats[32]);
        this.jumpLimit = stats[33] >> 16;
        this.jumpSpeed = stats[36];
        this.jumpSpeedDouble = stats[37] >> 16;
        this.blockSpeed = stats[38];
        this.awarenessDamage = stats[39];
        this.criticalChance = Hero.toPercent(stats[40]);
        this.criticalDamage = Hero.toPercent(stats[41]);
        this.damageFactor = stats[42];
        // stats[43] * 256 >> 16 is the same as dividing it by 256.
        this.damageBonus = stats[43] * 256 >> 16;
        this.maxHp = this.hp;
        this.gravity = this.data.gravity;
        // Every outgoing hit in applyHit starts from this combined power, scaled by damageFactor.
        this.totalPower = AppUtil.fixedMultiply(this.powerBonus + this.strengthBonus, this.damageFactor);
        TextBuilder debugText = new TextBuilder();
        debugText.appendObject("\n\t armor => ");
        debugText.appendFixed(this.attackBonus);
        debugText.appendObject("\n\t armorSkull => ");
        debugText.appendFixed(this.defenseBonus);
        debugText.appendObject("\n\t health => ");
        debugText.appendFixed(this.hp);
        debugText.appendObject("\n\t power=> ");
        debugText.appendFixed(this.powerBonus);
        debugText.appendObject("\n\t strength => ");
        debugText.appendFixed(this.strengthBonus);
        debugText.appendObject("\n\t adrenaline => ");
        debugText.appendFixed(this.adrenalineLevel);
        debugText.appendObject("\n\t adrenalineHit => ");
        debugText.appendFixed(this.comboTicks);
        debugText.appendObject("\n\t adrenalineKill => ");
        debugText.appendFixed(this.tempBonus);
        debugText.appendObject("\n\t runSpeed => ");
        debugText.appendFixed(this.moveSpeed);
        debugText.appendObject("\n\t jumpLimit => ");
        debugText.appendFixed(this.jumpHeight);
        debugText.appendObject("\n\t jumpSpeed => ");
        debugText.appendFixed(this.jumpPower);
        debugText.appendObject("\n\t jumpSpeedDouble => ");
        debugText.appendFixed(this.doubleJumpPower);
        debugText.appendObject("\n\t blockChance => ");
        debugText.appendFixed(this.blockChanceValue);
        debugText.appendObject("\n\t criticalChance => ");
        debugText.appendFixed(this.critChance);
        debugText.appendObject("\n\t criticalDamage => ");
        debugText.appendFixed(this.critDamageValue);
        debugText.appendObject("\n\t criticalStunnedChance => ");
        debugText.appendFixed(this.critStunChance);
        debugText.appendObject("\n\t criticalFocusedChance => ");
        debugText.appendFixed(this.critFocusChance);
        debugText.appendObject("\n\t criticalBackstabChance => ");
        debugText.appendFixed(this.critBackstabChance);
        debugText.appendObject("\n\t chargeDamage => ");
        debugText.appendFixed(this.chargeDamage);
        debugText.appendObject("\n\t chargeDistance => ");
        debugText.appendFixed(this.chargeDistance);
        debugText.appendObject("\n\t chargeStunChance => ");
        debugText.appendFixed(this.chargeStunChance);
        debugText.appendObject("\n\t chargeStunDuration => ");
        debugText.appendInt(this.chargeStunDuration);
        debugText.appendObject("\n\t uppercutDamage => ");
        debugText.appendFixed(this.uppercutDamage);
        debugText.appendObject("\n\t uppercutStunChance => ");
        debugText.appendFixed(this.armor);
        debugText.appendObject("\n\t uppercutStunDuration => ");
        debugText.appendInt(this.armorSkull);
        debugText.appendObject("\n\t slamDamage => ");
        debugText.appendFixed(this.health);
        debugText.appendObject("\n\t slamStunChance => ");
        debugText.appendFixed(this.maxHealth);
        debugText.appendObject("\n\t slamStunDuration => ");
        debugText.appendInt(this.slamStunDuration);
        debugText.appendObject("\n\t slamCriticalChance => ");
        debugText.appendFixed(this.power);
        debugText.appendObject("\n\t whirlwindDamage => ");
        debugText.appendFixed(this.adrenaline);
        debugText.appendObject("\n\t whirlwindBlockChance => ");
        debugText.appendFixed(this.adrenalineHit);
        debugText.appendObject("\n\t stompRange => ");
        debugText.appendFixed(this.adrenalineKill);
        debugText.appendObject("\n\t stompDamage => ");
        debugText.appendFixed(this.runSpeed);
        debugText.appendObject("\n\t stompStunChance => ");
        debugText.appendFixed(this.runSpeedBonus);
        debugText.appendObject("\n\t stompStunDuration => ");
        debugText.appendInt(this.jumpLimit);
        debugText.appendObject("\n\t lootGreed => ");
        debugText.appendFixed(this.jumpSpeed);
        debugText.appendObject("\n\t lootBonus => ");
        debugText.appendInt(this.jumpSpeedDouble);
        debugText.appendObject("\n\t lootChance => ");
        debugText.appendFixed(this.blockSpeed);
        debugText.appendObject("\n\t awarenessDamage => ");
        debugText.appendFixed(this.awarenessDamage);
        debugText.appendObject("\n\t resurrectionChance => ");
        debugText.appendFixed(this.criticalChance);
        debugText.appendObject("\n\t resurrectionHealth => ");
        debugText.appendFixed(this.criticalDamage);
        debugText.appendObject("\n\t damageFactor => ");
        debugText.appendFixed(this.damageFactor);
        LevelProgress save = this.statBlock;
        // Slot 7 is compared with lastArmorSet and slot 1 with lastWeaponSet. A triplet is
        // recorded only when cost or rarity differ, but the static follows the save either way.
        int armorSet = save.getSlot(7);
        int weaponSet = save.getSlot(1);
        int changedTypes = 0;
        int[] weaponSlots = this.weaponSlots;
        if (lastArmorSet != armorSet) {
            ItemTable before = ItemTable.byId(Hero.lastArmorSet);
            ItemTable after = ItemTable.byId(armorSet);
            if (before.cost != after.cost || before.rarity != after.rarity) {
                weaponSlots[0] = before.cost;
                weaponSlots[1] = after.cost;
                weaponSlots[2] = after.rarity;
                changedTypes = 3;
            }
            Hero.lastArmorSet = armorSet;
        }
        if (lastWeaponSet != weaponSet) {
            ItemTable before = ItemTable.byId(lastWeaponSet);
            ItemTable after = ItemTable.byId(weaponSet);
            if (before.cost != after.cost || before.rarity != after.rarity) {
                // The weapon triplet follows the armor triplet, so changedTypes ends at 0, 3 or 6.
                weaponSlots[changedTypes++] = before.cost;
                weaponSlots[changedTypes++] = after.cost;
                weaponSlots[changedTypes++] = after.rarity;
            }
            lastWeaponSet = weaponSet;
        }
        if (changedTypes > 0) {
            // Recolor the hero meshes for the changed equipment and rebuild their geometry
            int changedCount = changedTypes / 3;
            // tempA[25] packs a lookup slot in its low 16 bits and a count above them.
            // matchedCount runs from the slot's first mesh to the end of the lookup entry at slot
            // + count - 1, whose two halves add up to one past its last mesh.
            int firstMeshIndex = AnimatedMesh.lookupIndex(AnimatedMesh.tempA[25] & 0xFFFF);
            int encodedMeshRange = AnimatedMesh.tempA[25];
            int lookupSlot = encodedMeshRange & 0xFFFF;
            int lastMeshIndex = AnimatedMesh.lookupIndex(lookupSlot);
            int indexEntry = AnimatedMesh.lookup[(encodedMeshRange >> 16) + lookupSlot - 1];
            int matchedCount = (indexEntry & 0xFFFF) + (indexEntry >> 16) - 1 - lastMeshIndex + 1;
            int totalVertices = 0;
            for (int m = 0; m < matchedCount; ++m) {
                AnimatedMesh mesh = AnimatedMesh.instances[firstMeshIndex + m];
                int[] vertexPairs = AnimatedMesh.vertexPairs;
                int[] cellData = AnimatedMesh.cells;
                for (int k = 0; k < changedCount; ++k) {
                    int slotIndex = k * 3;
                    int oldItemId = weaponSlots[slotIndex];
                    int newItemId = weaponSlots[slotIndex + 1];
                    int extraTag = weaponSlots[slotIndex + 2] & 0xFFFFFF;
                    // vertexPairs holds two values per item id. The low 12 bits of each are packed
                    // as high12 << 12 | low12 into a cell's low 24 bits.
                    int vertexPair = vertexPairs[newItemId * 2];
                    int low12 = (short) (vertexPair & 0xFFFF) & 0xFFF;
                    int high12 = ((short) (vertexPair >> 16) & 0xFFF) << 12;
                    int packedPair = high12 | low12;
                    int cellIndex = mesh.cellBase;
                    // Cells are 9 ints apart. Word 0 holds the item id in its low 16 bits, and
                    // words 1 and 2 take the packed pair and the tag in their low 24 bits. Each
                    // top byte is kept.
                    for (int j = 0; j < mesh.cellCount; ++j) {
                        int cellRecord = cellData[cellIndex];
                        if ((cellRecord & 0xFFFF) == oldItemId) {
                            cellData[cellIndex] = ~0xFFFF & cellRecord | newItemId;
                            int n = cellIndex + 2;
                            cellData[n] = cellData[n] & 0xFF000000 | extraTag;
                            n = cellIndex + 1;
                            cellData[n] = cellData[n] & 0xFF000000 | packedPair;
                        }
                        cellIndex += 9;
                    }
                }
                // Each mesh contributes (cellCount - flags) * frameCount quads, allocated at four
                // vertices each.
                totalVertices += (mesh.cellCount - mesh.flags) * mesh.frameCount;
            }
            int paletteId = AnimatedMesh.paintB.format;
            GeometryData geometry = new GeometryData();
            geometry.allocate(totalVertices * 4, paletteId);
            int displayMode = AnimatedMesh.instances[firstMeshIndex].baseOffset + 1;
            int cellStride = AnimatedMesh.cellInfo[displayMode] & 0xFFFFFF;
            int vertexCursor = 0;
            for (int m = 0; m < matchedCount; ++m) {
                AnimatedMesh renderMesh = AnimatedMesh.instances[firstMeshIndex + m];
                renderMesh.updateBounds();
                // emitQuads returns the advanced cursor, so the meshes fill one buffer back to
                // back before a single upload.
                vertexCursor = renderMesh.emitQuads(geometry, vertexCursor, cellStride);
            }
            AnimatedMesh.paintB.upload(geometry, 0, cellStride, vertexCursor);
            geometry.release();
        }
        this.weaponEffect = AppUtil.allocateSlot();
        this.armorEffect = AppUtil.allocateSlot();
        this.bodyEffect = AppUtil.allocateSlot();
        this.hitCounter = 0;
        this.killCounter = 0;
        this.spawnCounter = 0;
        this.dead = false;
        this.invulnerable = false;
        ScoreHud hud = GameScreen2.overlay;
        // HUD widgets are built on the first activation and reused afterwards; only their values
        // are reset below.
        if (hud.progressBar == null) {
            SpriteQuad progressBar = new SpriteQuad();
            hud.progressBar = progressBar;
            progressBar.baseSprite = mojo.Actor.imageSet.getFrame(62);
            mojo.Actor overlay = mojo.Actor.imageSet.getFrame(63);
            progressBar.overlaySprite = overlay;
            TextureTarget target = overlay.texture;
            progressBar.atlas = target;
            progressBar.width = target.width;
            progressBar.height = target.height;
            // Half the overlay frame's width becomes the radius, and its centre becomes the bar's
            // offset.
            int radius = overlay.width / 2;
            progressBar.scale = radius;
            progressBar.offsetX = overlay.x + radius;
            progressBar.offsetY = overlay.y + radius;
            if (SpriteQuad.meshB == null) {
                GeometryData segmentGeometry = new GeometryData();
                segmentGeometry.allocate(27, 0);
                // meshA is a single 27-vertex fan.
                segmentGeometry.setFan(27);
                Texture outerMesh = GameRegistry.createBuffer(27, 0);
                outerMesh.upload(segmentGeometry, 0, 0, 27);
                segmentGeometry.release();
                SpriteQuad.meshA = outerMesh;
                SpriteQuad.indexBuffer = new int[100];
                int packedOffset = 0;
                for (int i = 0; i < 100; ++i) {
                    // Angles use 65536 per turn and 8192 per eighth. Each percent step needs 3
                    // vertices plus one per corner its arc passes: step 0 gives 3, step 50 (octant
                    // 4) gives 5, and step 99 (octant 7) gives 7. Each entry packs count << 16 |
                    // start offset.
                    int segments = ((i * 65536 / 100 / 8192) + 1) / 2;
                    segments += 3;
                    SpriteQuad.indexBuffer[i] = segments << 16 | packedOffset;
                    packedOffset += segments;
                }
                // One triangle fan per percent step of the radial progress indicator
                GeometryData arcGeometry = new GeometryData();
                arcGeometry.allocate(packedOffset, 8338);
                int vertexCursor = 0;
                for (int i = 0; i < 100; ++i) {
                    int angle = i * 65536 / 100;
                    int quadrant = angle / 8192;
                    int localAngle = angle % 8192;
                    // Odd octants mirror the local angle, so its tangent stays between 0 and 1.
                    // One neighborOffsets formula per octant then places the edge point.
                    if ((quadrant & 1) != 0) {
                        localAngle = 8192 - localAngle;
                    }
                    float tanValue = (float) Math.tan((float) localAngle * 6.2831855f / 65536.0f);
                    // Each fan is the centre, the top edge, the passed corners and then the edge
                    // point, matching the count in indexBuffer for that step.
                    progressBar.putVertex(arcGeometry, vertexCursor, 0.0f, 0.0f);
                    progressBar.putVertex(arcGeometry, vertexCursor + 1, 0.0f, -1.0f);
                    int previousIndex = vertexCursor + 2;
                    int centerIndex = (quadrant + 1) / 2;
                    for (int j = 0; j < centerIndex; ++j) {
                        progressBar.putVertex(arcGeometry, previousIndex, SpriteQuad.cornerSigns[j * 2], SpriteQuad.cornerSigns[j * 2 + 1]);
                        ++previousIndex;
                    }
                    int directionBase = quadrant * 4;
                    progressBar.putVertex(arcGeometry, previousIndex, tanValue * (float) SpriteQuad.neighborOffsets[directionBase + 1] + (float) SpriteQuad.neighborOffsets[directionBase], tanValue * (float) SpriteQuad.neighborOffsets[directionBase + 3] + (float) SpriteQuad.neighborOffsets[directionBase + 2]);
                    vertexCursor = previousIndex + 1;
                }
                SpriteQuad.meshB = GameRegistry.createBuffer(packedOffset, 8338);
                SpriteQuad.meshB.upload(arcGeometry, 0, 0, packedOffset);
                arcGeometry.release();
            }
            hud.percentLabel = TextLayout.layouts[0].createRenderer();
        }
        TextBuilder percentText = GameHelpers.textureCache;
        percentText.length = 0;
        percentText.appendInt(0);
        percentText.pushChar('%');
        TextBlock percentLabel = hud.percentLabel;
        percentLabel.setText(percentText.chars, percentText.length, 0);
        ScoreHud hud2 = GameScreen2.overlay;
        // The bonus label shows hp in whole units, and bonus and maxValue both start at that
        // value.
        int target = this.hp >> 16;
        if (hud2.bonusFx == null) {
            hud2.bonusFx = new Animator();
            hud2.bonusLabel = TextLayout.layouts[12].createRenderer();
        }
        hud2.bonus = target;
        hud2.maxValue = target;
        hud2.bonusFx.playFrom(1370, 0);
        percentText.length = 0;
        percentText.appendInt(target);
        TextBlock bonusLabel = hud2.bonusLabel;
        bonusLabel.setText(percentText.chars, percentText.length, 0);
        ScoreHud hud3 = GameScreen2.overlay;
        if (hud3.icons == null) {
            hud3.icons = new Animator[9];
            // Nine icon animators, one per 3 adrenaline units up to the 27.0 cap.
            for (int i = 0; i < 9; ++i) {
                Animator iconAnimator = new Animator();
                hud3.icons[i] = iconAnimator;
            }
            hud3.flash = new Animator();
        }
        // Icon counts restart at zero so growIcons rebuilds the row from the starting adrenaline.
        hud3.shown = 0;
        hud3.iconCount = 0;
        hud3.scrollTarget = 0;
        hud3.scrollX = 0;
        GameScreen2.overlay.growIcons(this.adrenalineLevel);
        ScoreHud hud4 = GameScreen2.overlay;
        if (hud4.goldLabel == null) {
            hud4.pulse = new Animator();
            hud4.goldLabel = TextLayout.layouts[12].createRenderer();
            hud4.goldLabel.setColor(-479930);
        }
        hud4.setGoldLabel(0);
        // Clearing every flag, including the marker bit that respawn keeps, lets the ground marker
        // be placed again in this activation.
        this.flags = 0;
        this.respawn(false);
    }

    /**
     * Runs in three phases: gesture decoding, motion against the board, then the actionType
     * handler. States 12, 14 and 15 return before drawFrame and the fall-out check.
     */
    @Override
    public final void update() {
        int touchFlags = this.lastHitFlags;
        int horizontalFlags = touchFlags & 0x1800;
        // With both zones held (6144), the choice is left (2048) when lastHitTick exceeds
        // lastHitX, otherwise right (4096).
        if (horizontalFlags == 6144) {
            this.resetFlags = this.lastHitTick > this.lastHitX ? 2048 : 4096;
        } else {
            this.resetFlags = horizontalFlags;
        }
        int now = GameScreen2.time;
        // Swipe detection: positions are packed with x in the low and y in the high 16 bits
        if (this.lastHitY < this.lastFacingTime) {
            // While the touch is held, a sample is taken at most every 1056 time units.
            if ((touchFlags & 1) != 0 && now - this.lastFacingTime >= 1056) {
                this.lastFacingTime = now;
                // Subtraction is per axis. With trackX (50 << 16 | 130) and trackY (60 << 16 |
                // 100), dx is 30 and dy is -10: a rightward swipe, 4096.
                int packed = (this.trackX >> 16) - (this.trackY >> 16) << 16 | (this.trackX & 0xFFFF) - (this.trackY & 0xFFFF) & 0xFFFF;
                short dx = (short) (packed & 0xFFFF);
                int dy = packed >> 16;
                int moveX2 = Math.abs(dx);
                int moveY = Math.abs(dy);
                this.trackY = this.trackX;
                if (moveX2 >= this.armorLimit || moveY >= this.armorLimit) {
                    if (moveX2 > moveY) {
                        int newFacing = dx < 0 ? 2048 : 4096;
                        // A held swipe fires again only when its direction differs from the last
                        // gesture.
                        if (newFacing != this.lastFacing) {
                            this.pendingActions |= newFacing;
                            this.lastFacing = newFacing;
                        }
                    } else {
                        // dy >= 0 is a downward swipe, 0x440 (slam or stomp); an upward one gives
                        // 0x220 (uppercut).
                        int newFacing = dy >= 0 ? 1088 : 544;
                        if (newFacing != this.lastFacing) {
                            this.pendingFlags |= newFacing;
                            this.lastFacing = newFacing;
                        }
                    }
                }
            }
        } else if ((touchFlags & 1) == 0 || now - this.lastHitY >= 1056) {
            // On release, or once lastHitY is 1056 or more in the past, the whole movement
            // decides. Below armorLimit on both axes it counts as a tap.
            int packed = (this.trackX >> 16) - (this.trackY >> 16) << 16 | (this.trackX & 0xFFFF) - (this.trackY & 0xFFFF) & 0xFFFF;
            short dx = (short) (packed & 0xFFFF);
            int dy = packed >> 16;
            int moveX2 = Math.abs(dx);
            int moveY = Math.abs(dy);
            if (moveX2 < this.armorLimit && moveY < this.armorLimit) {
                this.pendingFlags |= 0x2008;
                // A second tap within 2112 time units of an earlier tap also latches a double tap
                // in pendingActions.
                if (this.lastFacing == 8200 && now - this.lastFacingTime < 2112) {
                    this.pendingActions |= 0x2008;
                }
                this.lastFacingTime = now;
                this.lastFacing = 8200;
            } else {
                this.lastFacingTime = now;
                if (moveX2 > moveY) {
                    int newFacing = dx < 0 ? 2048 : 4096;
                    this.pendingActions |= newFacing;
                    this.lastFacing = newFacing;
                } else {
                    int newFacing = dy >= 0 ? 1088 : 544;
                    this.pendingFlags |= newFacing;
                    this.lastFacing = newFacing;
                }
            }
        }
        int pixelLimit = GameScreen2.speed;
        // scrollX eases toward zero by at most speed times the horizontal input speed. It does not
        // ease while there is no horizontal input, apart from landing friction.
        int scrollLimit = AppUtil.fixedMultiply(pixelLimit, Math.abs(this.pendingVelocity));
        this.scrollX += AppUtil.clampInt(-this.scrollX, -scrollLimit, scrollLimit);
        int targetX = this.x;
        // The new x is clamped to the range 0 to GameScreen2.targetX.
        targetX = AppUtil.clampInt(AppUtil.fixedMultiply(pixelLimit, this.pendingVelocity + this.scrollX) + targetX, 0, GameScreen2.targetX);
        int targetY = this.y;
        targetY += AppUtil.fixedMultiply(pixelLimit, this.verticalVelocity);
        // Gravity adds one speed-scaled unit of downward velocity each tick.
        this.verticalVelocity += AppUtil.fixedMultiply(pixelLimit, 65536);
        Board board = GameScreen2.world;
        int ny = -this.y >> 16;
        int arena = board.getBlockValue(targetX >> 16);
        // ny is the hero's height in pixels. A column more than 22 pixels higher acts as a wall:
        // the horizontal step is undone and the ground under the old x is used.
        if (arena - ny > 22) {
            targetX = this.x;
            arena = board.getBlockValue(targetX >> 16);
        }
        if (this.verticalVelocity > 0) {
            // A block value is a height, so its ground line is -(height << 16). Reaching it while
            // falling lands the hero, sets flag 2 and applies landing friction.
            int ground = -(arena << 16);
            if (targetY >= ground) {
                this.verticalVelocity = 0;
                int friction = AppUtil.fixedMultiply(pixelLimit, this.landingFriction);
                this.scrollX += AppUtil.clampInt(-this.scrollX, -friction, friction);
                this.flags |= 2;
                targetY = ground;
            } else {
                this.flags &= 0xFFFFFFFD;
            }
        } else {
            this.flags &= 0xFFFFFFFD;
        }
        // The step just taken is stored for onTouch, which may undo it.
        this.pendingDeltaX = targetX - this.x;
        this.pendingDeltaY = targetY - this.y;
        this.x = targetX;
        this.y = targetY;
        Animator anim = this.movement;
        anim.advance();
        switch (this.actionType) {
            // Auto-attack loop. Each finished clip advances attackIndex by 1 or 2 modulo 3 and
            // replays while a target is still in reach. Otherwise it drops to idle on the ground
            // or to state 2 in the air.
            case 3: {
                SpriteFrame attack;
                if (!anim.isPlaying()) {
                    this.attackIndex = (this.attackIndex + 1 + AppUtil.randomUpTo(1)) % 3;
                    if (!this.canStartAttack(this.currentAttack)) {
                        if ((this.flags & 2) != 0) {
                            this.resetState();
                            break;
                        }
                        this.actionType = 2;
                        break;
                    }
                    anim.playFrom(this.frameCols[this.attackIndex], 1);
                    this.actionEndTick = GameScreen2.cycle + this.currentAttack.frameTime;
                }
                int actions = this.inputFlags | this.resetFlags;
                int moveX3 = 0;
                if ((actions & 0x800) != 0) {
                    moveX3 -= this.moveSpeed;
                }
                if ((actions & 0x1000) != 0) {
                    moveX3 += this.moveSpeed;
                }
                // Holding the facing direction (same sign bit) or nothing keeps the attack going.
                // Holding the other way cancels it into movement below.
                if (moveX3 == 0 || moveX3 >> 31 == this.direction >> 31) {
                    this.pendingVelocity = 0;
                    int cycle = GameScreen2.cycle;
                    if (cycle < this.actionEndTick) {
                        // Walking is allowed only before the hit tick.
                        this.pendingVelocity = moveX3;
                    }
                    if (cycle == this.actionEndTick) {
                        --this.actionEndTick;
                        attack = this.currentAttack;
                        this.performAttackArea(false, false, attack.xOffset, 0, attack.yOffset, 0, attack.header, 65536, 0, 0);
                        // Each swing grants one adrenaline unit, or rushBonus when hp is under a
                        // fifth of maxHp, capped at 27.0. The next swing's frame is then chosen by
                        // the new level.
                        int bonus = this.hp < this.maxHp / 5 ? this.rushBonus : 65536;
                        this.adrenalineLevel = Math.min(this.adrenalineLevel + bonus, 1769472);
                        GameScreen2.overlay.growIcons(this.adrenalineLevel);
                        this.currentAttack = MapData.findFrame(this.data.idleFrames, this.adrenalineLevel);
                        if ((this.flags & 2) == 0) {
                            // In the air a swing cancels the fall and adds a quarter jump, keeping
                            // the hero aloft.
                            this.verticalVelocity = Math.min(this.verticalVelocity, 0);
                            this.decayJumpSpeed(this.jumpPower / 4, this.jumpHeight);
                        }
                    }
                    if ((this.pendingActions & 0x1800) != 0) {
                        int facing = (this.pendingActions & 0x800) != 0 ? -1 : 1;
                        this.pendingActions = 0;
                        if (this.isCooldownReady()) {
                            attack = MapData.findFrame(this.data.walkFrames, this.adrenalineLevel);
                            this.startDash(attack, facing);
                            break;
                        }
                    }
                    // An airborne double tap starts the whirlwind only once per airtime (flag
                    // 0x10). The extra lift is skipped if the second jump (flag 8) was used.
                    if ((this.pendingActions & 0x2008) != 0 && (this.flags & 2) == 0) {
                        this.pendingActions = 0;
                        if ((this.flags & 0x10) == 0) {
                            if ((this.flags & 8) == 0) {
                                this.decayJumpSpeed(this.jumpPower, this.jumpHeight);
                            }
                            this.flags |= 0x10;
                            attack = MapData.findFrame(this.data.deathFrames, this.adrenalineLevel);
                            this.startWhirlwind(attack);
                        }
                        break;
                    }
                    if ((this.pendingFlags & 0x2008) != 0) {
                        this.pendingFlags &= 0xFFFFDFF7;
                        // A tap jumps only if enterRun has not already set flag 4.
                        if ((this.flags & 4) == 0) {
                            this.enterRun();
                            break;
                        }
                    }
                    if ((this.pendingFlags & 0x220) != 0) {
                        this.pendingFlags &= 0xFFFFFDDF;
                        attack = MapData.findFrame(this.data.hurtFrames, this.adrenalineLevel);
                        this.startUppercut(attack);
                    } else if ((this.pendingFlags & 0x440) != 0) {
                        this.pendingFlags &= 0xFFFFFBBF;
                        if ((this.flags & 2) != 0) {
                            attack = MapData.findFrame(this.data.jumpFrames, this.adrenalineLevel);
                            this.startSlam(attack);
                        } else {
                            attack = MapData.findFrame(this.data.fallFrames, this.adrenalineLevel);
                            this.startStompAttack(attack);
                        }
                    }
                    break;
                }
                // Input against the facing ends the attack: on the ground it becomes state 1
                // through updateAirborne, in the air state 2.
                if ((this.flags & 2) != 0) {
                    this.flags &= 0xFFFFFFE3;
                    this.actionType = 1;
                    int clip = this.idleState;
                    if (anim.clipIndex != clip) {
                        anim.playClip(clip);
                    }
                    this.pendingActions = 0;
                    this.updateAirborne();
                    break;
                }
                this.actionType = 2;
                break;
            }
            // The uppercut stops any fall until the hit tick, then strikes ahead, collecting
            // pickups and reaching 20 pixels below. Costed frames use uppercutDamage, with the
            // armor chance applying the armorSkull effect.
            case 6: {
                if (!anim.isPlaying()) {
                    this.actionType = 2;
                    this.pendingFlags &= 0xFFFFFDDF;
                }
                int cycle = GameScreen2.cycle;
                if (cycle < this.actionEndTick) {
                    this.verticalVelocity = Math.min(this.verticalVelocity, 0);
                } else if (cycle == this.actionEndTick) {
                    --this.actionEndTick;
                    SpriteFrame attack = this.currentAttack;
                    int chance = attack.hitMask > 0 ? this.armor : 0;
                    int dmg = attack.hitMask > 0 ? this.uppercutDamage : 65536;
                    int f4 = attack.xOffset;
                    int effect3 = attack.yOffset;
                    int chance2 = this.armorSkull;
                    this.performAttackArea(false, true, f4, 0, effect3, 20, attack.header, dmg, chance, chance2);
                }
                int actions = this.inputFlags | this.resetFlags;
                int moveX = 0;
                if ((actions & 0x800) != 0) {
                    moveX -= this.moveSpeed;
                    this.setFacing(-1);
                }
                if ((actions & 0x1000) != 0) {
                    moveX += this.moveSpeed;
                    this.setFacing(1);
                }
                this.pendingVelocity = moveX;
                break;
            }
            // Each spin hits every target within xOffset pixels on all sides and schedules the
            // next hit one frameTime later. A down swipe turns it into a stomp, clearing flags 4,
            // 8 and 0x10.
            case 7: {
                if (GameScreen2.cycle == this.actionEndTick) {
                    SpriteFrame attack = this.currentAttack;
                    int dmg = attack.hitMask > 0 ? this.adrenaline : 65536;
                    int f4 = attack.xOffset;
                    this.performAttackArea(true, true, f4, f4, f4, f4, attack.header, dmg, 0, 0);
                    this.actionEndTick = GameScreen2.cycle + this.currentAttack.frameTime;
                    SoundEffect.playRandomVariant(this.currentAttack.originY);
                }
                if ((this.pendingFlags & 0x440) != 0) {
                    this.pendingFlags &= 0xFFFFFBBF;
                    this.flags &= 0xFFFFFFE3;
                    SpriteFrame attack = MapData.findFrame(this.data.fallFrames, this.adrenalineLevel);
                    this.startStompAttack(attack);
                    break;
                }
                if ((this.pendingActions & 0x1800) != 0) {
                    int facing = (this.pendingActions & 0x800) != 0 ? -1 : 1;
                    this.pendingActions = 0;
                    if (this.isCooldownReady()) {
                        SpriteFrame attack = MapData.findFrame(this.data.walkFrames, this.adrenalineLevel);
                        this.startDash(attack, facing);
                        break;
                    }
                }
                // On the ground each tick adds a small doubleJumpPower lift.
                if ((this.flags & 2) != 0) {
                    this.decayJumpSpeed(this.doubleJumpPower, this.jumpHeight);
                }
                if (!anim.isPlaying()) {
                    // Each finished clip uses one spin. At zero the hero goes airborne, and
                    // actionEndTick is set to 0 so no further spin hit fires.
                    if (--this.hitsRemaining <= 0) {
                        this.actionType = 2;
                        this.pendingFlags &= 0xFFFFFDDF;
                        anim.playFrom(this.jumpState, 0);
                        this.actionEndTick = 0;
                    } else {
                        anim.playFrom(this.guardState, 1);
                        if (this.pendingVelocity != 0) {
                            this.setFacing(this.pendingVelocity > 0 ? 1 : -1);
                        }
                    }
                }
                int actions = this.inputFlags | this.resetFlags;
                int moveX = 0;
                if ((actions & 0x800) != 0) {
                    moveX -= this.moveSpeed;
                }
                if ((actions & 0x1000) != 0) {
                    moveX += this.moveSpeed;
                }
                this.pendingVelocity = moveX;
                break;
            }
            // The dash ends into state 5 once its speed is zero or its clip ends, and continues at
            // half moveSpeed. Hits cover the whole span from dashStartX to the current x. Matching
            // lastAttackTime against attackStamp keeps any target from being struck twice in one
            // dash.
            case 4: {
                if (this.pendingVelocity == 0 || !anim.isPlaying()) {
                    this.actionType = 5;
                    this.pendingVelocity = this.moveSpeed * this.direction / 2;
                    anim.playFrom(409, 1);
                }
                int anchorX = this.x >> 16;
                int anchorY = this.y >> 16;
                int rangeLeft = Math.min(anchorX, this.dashStartX);
                int rangeRight = Math.max(anchorX, this.dashStartX);
                SpriteFrame attack = this.currentAttack;
                int rangeTop = anchorY - attack.yOffset;
                int chance = attack.hitMask > 0 ? this.chargeStunChance : 0;
                int dmg = attack.hitMask > 0 ? this.chargeDamage : 65536;
                ObjectStack dashTargets = this.collectTargets(rangeLeft, rangeTop, rangeRight, anchorY);
                int dashCount = dashTargets.size;
                for (int i = 0; i < dashCount; ++i) {
                    Actor target = (Actor) dashTargets.elements[i];
                    if ((target.getX() & 2) == 0 || target.lastAttackTime == this.attackStamp) continue;
                    target.lastAttackTime = this.attackStamp;
                    this.applyHit(target, attack.header, dmg, 0, 0);
                    Hero.applyHitEffect(target, chance, this.chargeStunDuration);
                }
                break;
            }
            // When the recovery clip ends, the dash cooldown of frameTime cycles starts and
            // latched swipes are dropped.
            case 5: {
                if (!anim.isPlaying()) {
                    this.attackStamp = GameScreen2.cycle + this.currentAttack.frameTime;
                    this.pendingActions = 0;
                    this.verticalTimer = 0;
                    if ((this.flags & 2) != 0) {
                        this.resetState();
                        break;
                    }
                    this.actionType = 2;
                }
                break;
            }
            // Costed slams sweep every target and start zoom curve 6; free slams hit only the
            // nearest. Both collect pickups.
            case 8: {
                int cycle = GameScreen2.cycle;
                if (cycle == this.actionEndTick) {
                    --this.actionEndTick;
                    SpriteFrame attack = this.currentAttack;
                    boolean emphasisHit = attack.hitMask > 0;
                    int chance = emphasisHit ? this.maxHealth : 0;
                    int effect5 = emphasisHit ? this.health : 65536;
                    int effect6 = attack.xOffset;
                    int effect7 = attack.yOffset;
                    int chance3 = this.slamStunDuration;
                    this.performAttackArea(emphasisHit, true, effect6, 0, effect7, 0, attack.header, effect5, chance, chance3);
                    SoundEffect.playRandomVariant(this.currentAttack.originY);
                    if (emphasisHit) {
                        GameScreen2 view = GameScreen2.instance;
                        PiecewiseCurve curve = view.zoomCurve = (PiecewiseCurve) Datum.table[6];
                        int start = view.baseTime = GameScreen2.time;
                        view.limit = GameHelpers.toScreenUnits(curve.lastKey) + start;
                    }
                }
                if (!anim.isPlaying()) {
                    this.resetState();
                }
                break;
            }
            // Landing hands control to state 1. In the air, a double tap after the second jump
            // starts the whirlwind, and a tap uses the second jump (flag 8). Swipes start an
            // uppercut, a stomp or a dash. Otherwise the hero auto-attacks, or the clip follows
            // rising or falling.
            case 2: {
                SpriteFrame attack;
                if ((this.flags & 2) != 0) {
                    this.flags &= 0xFFFFFFE3;
                    this.actionType = 1;
                    int clip = this.idleState;
                    if (anim.clipIndex != clip) {
                        anim.playClip(clip);
                    }
                    this.pendingActions = 0;
                    this.updateAirborne();
                    break;
                }
                int actions = this.inputFlags | this.resetFlags;
                int moveX = 0;
                if ((actions & 0x800) != 0) {
                    moveX -= this.moveSpeed;
                    this.setFacing(-1);
                }
                if ((actions & 0x1000) != 0) {
                    moveX += this.moveSpeed;
                    this.setFacing(1);
                }
                this.pendingVelocity = moveX;
                if ((this.pendingActions & 0x2008) != 0 && (this.flags & 8) != 0) {
                    this.pendingActions = 0;
                    if ((this.flags & 0x10) == 0) {
                        this.flags |= 0x10;
                        attack = MapData.findFrame(this.data.deathFrames, this.adrenalineLevel);
                        this.startWhirlwind(attack);
                    }
                    break;
                }
                if ((this.pendingFlags & 0x2008) != 0) {
                    this.pendingFlags &= 0xFFFFDFF7;
                    // Clearing the tap from pendingActions too keeps the tap that triggered the
                    // second jump from also counting toward a whirlwind.
                    this.pendingActions &= 0xFFFFDFF7;
                    if ((this.flags & 8) == 0) {
                        this.flags |= 8;
                        this.decayJumpSpeed(this.doubleJumpPower, this.jumpHeight);
                    }
                }
                if ((this.pendingFlags & 0x220) != 0) {
                    this.pendingFlags &= 0xFFFFFDDF;
                    attack = MapData.findFrame(this.data.hurtFrames, this.adrenalineLevel);
                    this.startUppercut(attack);
                    break;
                }
                if ((this.pendingFlags & 0x440) != 0) {
                    this.pendingFlags &= 0xFFFFFBBF;
                    attack = MapData.findFrame(this.data.fallFrames, this.adrenalineLevel);
                    this.startStompAttack(attack);
                    break;
                }
                if ((this.pendingActions & 0x1800) != 0) {
                    int facing = (this.pendingActions & 0x800) != 0 ? -1 : 1;
                    this.pendingActions = 0;
                    if (this.isCooldownReady()) {
                        attack = MapData.findFrame(this.data.walkFrames, this.adrenalineLevel);
                        this.startDash(attack, facing);
                        break;
                    }
                }
                attack = MapData.findFrame(this.data.idleFrames, this.adrenalineLevel);
                if (this.canStartAttack(attack)) {
                    this.startWindup(attack);
                    break;
                }
                int clip = this.verticalVelocity < 0 ? this.runState : this.jumpState;
                if (anim.clipIndex == clip) break;
                anim.playClip(clip);
                break;
            }
            case 9: {
                // Looks five ticks ahead plus 819200 (12.5 pixels). While that y stays negative,
                // the stomp pushes down each non-visible target once. The push column runs from
                // the start height minus yOffset down to the current y.
                int y = this.verticalVelocity * 5 + 819200 + this.y;
                if (y < 0) {
                    int px = this.x >> 16;
                    SpriteFrame attack = this.currentAttack;
                    int sourceHeight = attack.yOffset;
                    int halfWidth = attack.xOffset / 2;
                    ObjectStack candidates = this.collectTargets(px - halfWidth, (this.lastPosY >> 16) - sourceHeight, px + halfWidth, this.y >> 16);
                    int targetCount = candidates.size;
                    for (int i = 0; i < targetCount; ++i) {
                        Actor target = (Actor) candidates.elements[i];
                        if (target.isVisible() || target.lastAttackTime == this.attackStamp) continue;
                        target.lastAttackTime = this.attackStamp;
                        target.applyPush(this.verticalVelocity);
                    }
                    break;
                }
                this.pendingFlags &= 0xFFFFFBBF;
                int heightTiles = -this.lastPosY >> 16;
                MapData map = this.data;
                // A drop starting below map.stepCount pixels of height with a clear path becomes a
                // slam. Otherwise it lands as state 10, halving sideways speed and scheduling the
                // landing hit.
                if (heightTiles < map.stepCount) {
                    SpriteFrame frame = MapData.findFrame(map.jumpFrames, this.adrenalineLevel);
                    if (this.isPathClear(frame)) {
                        this.startSlam(frame);
                        break;
                    }
                }
                this.actionType = 10;
                this.pendingVelocity /= 2;
                this.actionEndTick = GameScreen2.cycle + this.currentAttack.frameTime;
                anim.playFrom(420, 1);
                SoundEffect.playRandomVariant(this.currentAttack.originY);
                if (this.currentAttack.hitMask > 0) {
                    GameScreen2 view = GameScreen2.instance;
                    PiecewiseCurve curve = view.zoomCurve = (PiecewiseCurve) Datum.table[7];
                    int start = view.baseTime = GameScreen2.time;
                    view.limit = GameHelpers.toScreenUnits(curve.lastKey) + start;
                }
                break;
            }
            // The landing hit sweeps xOffset scaled by adrenalineKill on each side. Costed frames
            // use runSpeed damage, with the runSpeedBonus chance applying the jumpLimit effect. No
            // pickups are collected.
            case 10: {
                int cycle = GameScreen2.cycle;
                if (cycle == this.actionEndTick) {
                    --this.actionEndTick;
                    this.playEffect(this.currentAttack.angle);
                    SpriteFrame attack = this.currentAttack;
                    int f2 = attack.xOffset * this.adrenalineKill >> 16;
                    int chance = attack.hitMask > 0 ? this.runSpeedBonus : 0;
                    int effect8 = attack.hitMask > 0 ? this.runSpeed : 65536;
                    int f5 = attack.yOffset;
                    int chance2 = this.jumpLimit;
                    this.performAttackArea(true, false, f2, f2, f5, 0, attack.header, effect8, chance, chance2);
                }
                if (!anim.isPlaying()) {
                    this.resetState();
                }
                break;
            }
            case 1: {
                this.updateAirborne();
                break;
            }
            // Revival completes at respawnTime, with hp set to criticalDamage's share of maxHp:
            // 32768 gives half.
            case 15: {
                if (GameScreen2.cycle >= this.respawnTime) {
                    this.respawn(true);
                    this.hp = AppUtil.fixedMultiply(this.criticalDamage, this.maxHp);
                    GameScreen2.overlay.setBonusLabel(this.hp);
                }
                return;
            }
            // criticalChance decides revival. On failure respawnTime becomes Integer.MAX_VALUE so
            // this never reruns, and the level finishes as failed. An off-screen revival waits 30
            // cycles instead of the clip length.
            case 14: {
                if (GameScreen2.cycle >= this.respawnTime) {
                    if (Hero.rollChance(this.criticalChance)) {
                        this.actionType = 15;
                        this.dead = true;
                        if (!GameScreen2.isOnScreen(anim)) {
                            this.respawnTime = GameScreen2.cycle + 30;
                        } else {
                            anim.playFrom(416, 1);
                            int cycle = GameScreen2.cycle;
                            this.respawnTime = anim.computeDuration() + cycle + 10;
                        }
                        SoundEffect.playRandomVariant(1203);
                    } else {
                        this.respawnTime = Integer.MAX_VALUE;
                        GameScreen2 view = GameScreen2.instance;
                        view.state = 2;
                        view.completed = false;
                        view.finishLevel(false);
                    }
                }
                return;
            }
            // A dying hero waits until it is on the ground, then plays the death clip and waits
            // its duration plus 10 cycles.
            case 13: {
                if ((this.flags & 2) != 0) {
                    this.actionType = 14;
                    anim.playFrom(410, 1);
                    int cycle = GameScreen2.cycle;
                    this.respawnTime = anim.computeDuration() + cycle + 10;
                }
                break;
            }
            // After a fall the hero respawns if hp is left. Otherwise respawnTime is set in the
            // past, so state 14 acts on the next tick.
            case 12: {
                int cycle = GameScreen2.cycle;
                if (cycle >= this.respawnTime) {
                    if (this.hp > 0) {
                        this.respawn(true);
                    } else {
                        this.actionType = 14;
                        this.respawnTime = cycle - 20;
                    }
                }
                return;
            }
            // Finished idle clips are replaced at random. Gestures are tried in the order tap, up,
            // down, dash, and an uppercut or slam starts only with a clear path. Held direction
            // enters state 1; otherwise the hero auto-attacks when in reach.
            case 0: {
                SpriteFrame attack;
                if (!anim.isPlaying()) {
                    anim.playRandom(this.frameRows);
                }
                if ((this.pendingFlags & 0x2008) != 0) {
                    this.pendingFlags &= 0xFFFFDFF7;
                    this.enterRun();
                    break;
                }
                if ((this.pendingFlags & 0x220) != 0) {
                    this.pendingFlags &= 0xFFFFFDDF;
                    attack = MapData.findFrame(this.data.hurtFrames, this.adrenalineLevel);
                    if (this.isPathClear(attack)) {
                        this.startUppercut(attack);
                        break;
                    }
                }
                if ((this.pendingFlags & 0x440) != 0) {
                    this.pendingFlags &= 0xFFFFFBBF;
                    attack = MapData.findFrame(this.data.jumpFrames, this.adrenalineLevel);
                    if (this.isPathClear(attack)) {
                        this.startSlam(attack);
                        break;
                    }
                }
                if ((this.pendingActions & 0x1800) != 0) {
                    int facing = (this.pendingActions & 0x800) != 0 ? -1 : 1;
                    this.pendingActions = 0;
                    if (this.isCooldownReady()) {
                        attack = MapData.findFrame(this.data.walkFrames, this.adrenalineLevel);
                        this.startDash(attack, facing);
                        break;
                    }
                }
                if (((this.inputFlags | this.resetFlags) & 0x1800) != 0) {
                    this.actionType = 1;
                    int clip = this.idleState;
                    if (anim.clipIndex != clip) {
                        anim.playClip(clip);
                    }
                    this.pendingActions = 0;
                    this.updateAirborne();
                    break;
                }
                attack = MapData.findFrame(this.data.idleFrames, this.adrenalineLevel);
                if (this.canStartAttack(attack)) {
                    this.startWindup(attack);
                }
                break;
            }
            // Knockback lasts until landing; then all latched input is dropped and the hero idles.
            case 11: {
                if ((this.flags & 2) == 0) break;
                this.pendingFlags = 0;
                this.pendingActions = 0;
                this.verticalTimer = 0;
                this.resetState();
                break;
            }
            default:
                break;
        }
        // drawFrame takes the hurt effect set in advance and the facing as its x scale.
        this.drawFrame(this.movementTimer, this.dashBoost, this.dashEndTick, this.direction << 16, 65536);
        anim.setPosition(this.x, this.y);
        this.computeBounds(anim);
        if (this.y > this.heavyState) {
            // Fell out of the level
            this.actionType = 12;
            SoundEffect.playRandomVariant(1197);
            // Fall damage is awarenessDamage times the map's bonusX, or none in gameMode 1. When
            // it empties hp, respawnTime is now, so state 12 goes straight to the death roll.
            int damage = AppUtil.fixedMultiply(this.awarenessDamage, this.data.bonusX);
            if (GameScreen2.gameMode == 1) {
                damage = 0;
            }
            this.hp = Math.max(this.hp - damage, 0);
            GameScreen2.overlay.setBonusLabel(this.hp);
            int cycle = GameScreen2.cycle;
            this.respawnTime = cycle + 30;
            if (this.hp == 0) {
                this.respawnTime = cycle;
            }
            return;
        }
        // This runs only after more than 50 cycles since Actor.lastFrameTime, and flag 0x20 limits
        // it to once per activation.
        if (GameScreen2.cycle - Actor.lastFrameTime > 50 && (this.flags & 0x20) == 0) {
            // Place a marker on the nearest safe ground
            this.flags |= 0x20;
            Board world = GameScreen2.world;
            int maxScan = world.width;
            int tileX = this.x >> 16;
            int col = world.distanceToLeft(tileX, -maxScan);
            int right = GameScreen2.world.distanceToLeft(tileX, maxScan);
            int leftGround = -1;
            if (col > 192) {
                // Probes start 192 pixels away and step 128. A distance of 600 gives (600 - 65) /
                // 128 = 4 probes, at 192, 320, 448 and 576 pixels.
                leftGround = this.findGroundY(tileX - 192, -128, (col - 65) / 128);
            }
            int rightGround = -1;
            if (right > 192) {
                rightGround = this.findGroundY(tileX + 192, 128, (right - 65) / 128);
            }
            int markerTile = this.spawnX >> 16;
            if (leftGround != -1 || rightGround != -1) {
                int leftDistance = leftGround != -1 ? tileX - leftGround : Integer.MAX_VALUE;
                int rightDistance = rightGround != -1 ? rightGround - tileX : Integer.MAX_VALUE;
                // The nearer side wins and ties go right. A side with no ground counts as
                // infinitely far, and if neither side has ground the marker uses the spawn column.
                markerTile = leftDistance >= rightDistance ? rightGround : leftGround;
            }
            int groundTop = world.getBlockValue(markerTile);
            ProgressTracker miniMapMarker = (ProgressTracker) ProgressTracker.SHARED.copy();
            int markerX = markerTile << 16;
            int markerY = -(groundTop << 16);
            miniMapMarker.state = 0;
            Animator markerAnim = miniMapMarker.mainCanvas;
            markerAnim.setPosition(markerX, markerY);
            markerAnim.playFrom(302, 1);
            miniMapMarker.distance = 0;
            miniMapMarker.warnCanvas.setPosition(markerX, markerY);
            GameScreen2.instance.addNode(miniMapMarker);
        }
    }

    /**
     * Takes damage and returns the amount dealt. It returns 0 when already dead, when the hit is
     * blocked or fully absorbed, and when the hit is fatal. Knockback is applied before the block
     * roll, so blocked hits still push. range selects the damage kind in Datum.table: 24 scales
     * duration by awarenessDamage, and 15, 16 and 24 choose sounds.
     */
    @Override
    public final int advance(int output, int moveDirection, int direction, int range, int duration) {
        if (this.hp <= 0) {
            return 0;
        }
        int actualDuration = range == 24 ? AppUtil.fixedMultiply(this.awarenessDamage, duration) : duration;
        // Knockback is scaled by stompState and clamped to maxDistance on each axis. scrollX is
        // replaced, while the vertical push adds to the current velocity.
        int moveX = AppUtil.fixedMultiply(moveDirection, this.stompState);
        int moveY = AppUtil.fixedMultiply(direction, this.stompState);
        int nonZero = (moveX | moveY) != 0 ? 1 : 0;
        if (nonZero != 0) {
            this.scrollX = moveX;
            this.verticalVelocity += moveY;
            int limit = this.data.maxDistance;
            this.scrollX = AppUtil.clampInt(moveX, -limit, limit);
            int amount = this.verticalVelocity;
            int limit2 = this.data.maxDistance;
            this.verticalVelocity = AppUtil.clampInt(amount, -limit2, limit2);
        }
        int blockChance = this.blockChanceValue;
        int state = this.actionType;
        // States 4 to 10 (the bits of 0x7F0) count as attacking when the frame is costed or the
        // state is the whirlwind; then the block chance is scaled by adrenalineHit.
        boolean canBlock = (1 << state & 0x7F0) != 0 && (state == 7 || this.currentAttack.hitMask > 0);
        if (Hero.rollChance(canBlock ? AppUtil.fixedMultiply(blockChance, this.adrenalineHit) : blockChance)) {
            GameScreen2 screen = GameScreen2.instance;
            int textX = this.x;
            int textY = this.y - this.heightOffset;
            Particle blockText = (Particle) screen.labelBlocked.copy();
            blockText.placeAt(textX, textY, 15);
            screen.addNode(blockText);
            return 0;
        }
        int damage = StatModifier.scaleValue(range, actualDuration, this.armorFront);
        if (damage == 0) {
            return 0;
        }
        // Defense is attackBonus plus defenseBonus per full adrenaline icon, and any part above
        // maxHp counts half. With maxHp 100 and defense 150, scaled defense is 125, and damage is
        // multiplied by 100 / 225.
        int defense = this.defenseBonus * (this.adrenalineLevel >> 16) / 3 + this.attackBonus;
        if (defense > 0) {
            int scaledDefense = Math.min(defense, this.maxHp);
            scaledDefense = Math.max(defense - this.maxHp, 0) / 2 + scaledDefense;
            int maxHp = this.maxHp;
            damage = AppUtil.fixedMultiply(damage, AppUtil.fixedDivide(maxHp, scaledDefense + maxHp));
            if (damage == 0) {
                return 0;
            }
        }
        // comboTicks turns a share of the damage taken into adrenaline, capped at 27.0.
        int comboGain = this.comboTicks;
        if (comboGain > 0) {
            int gain = AppUtil.fixedMultiply(comboGain, damage);
            this.adrenalineLevel = Math.min(this.adrenalineLevel + gain, 1769472);
            GameScreen2.overlay.growIcons(this.adrenalineLevel);
        }
        int nextHp = Math.max(this.hp - damage, 0);
        // Only whole units crossed are shown: hp 10.5 hit for 0.7 drops to 9.8 and shows 1.
        int damageIcons = (this.hp >> 16) - (nextHp >> 16);
        if (damageIcons > 0) {
            GameScreen2.overlay.setBonusLabel(nextHp);
            GameScreen2 screen = GameScreen2.instance;
            int textX = this.x;
            int textY = this.y - this.heightOffset;
            screen.spawnLabel(screen.labelZero, textX, textY, -damageIcons, -65536, 15);
            if (((StatModifier) Datum.table[range]).active) {
                MovingSprite sprite = (MovingSprite) MovingSprite.SHARED.copy();
                sprite.configure(180, this.x, this.y - this.heightOffset, output * 524288, -917504, 4, AppUtil.randomUpTo(205888), 65536);
                GameScreen2.instance.addNode(sprite);
            }
            if (range == 16) {
                SoundEffect.playRandomVariant(1146);
            } else if (range == 24) {
                SoundEffect.playRandomVariant(1236);
            } else if (range == 15) {
                SoundEffect.playRandomVariant(1199);
            }
        }
        this.hp = nextHp;
        Animator anim = this.movement;
        // A fatal hit moves the hero to state 13 and returns 0.
        if (nextHp == 0) {
            this.setPosition(0, 0);
            this.actionType = 13;
            this.flags &= 0x22;
            this.pendingVelocity = 0;
            anim.playFrom(411, 0);
            SoundEffect.playRandomVariant(1196);
            return 0;
        }
        // A push from a flagged damage kind knocks the hero into state 11, facing against the
        // push. Otherwise effect 210 plays unless it is already running.
        if (nonZero != 0 && ((StatModifier) Datum.table[range]).flagged) {
            this.pendingVelocity = 0;
            this.verticalVelocity = moveY;
            this.actionType = 11;
            int knockX = this.scrollX;
            if (knockX != 0) {
                this.setFacing(knockX > 0 ? -1 : 1);
            }
            anim.playFrom(411, 0);
            SoundEffect.playRandomVariant(1200);
        } else if (this.movementTimer != 210 || GameScreen2.cycle >= this.dashEndTick) {
            AnimatedMesh mesh = AnimatedMesh.instances[210];
            short lastFrame = mesh.lastFrame;
            short firstFrame = mesh.firstFrame;
            this.movementTimer = 210;
            int cycle = GameScreen2.cycle;
            this.dashEndTick = lastFrame + cycle + 1;
            this.dashBoost = cycle - firstFrame;
        }
        return damage;
    }

    /**
     * Releases the three slots that onActivate allocated.
     */
    @Override
    public final void stop() {
        AppUtil.freeSlot(this.weaponEffect);
        AppUtil.freeSlot(this.armorEffect);
        AppUtil.freeSlot(this.bodyEffect);
    }
}
