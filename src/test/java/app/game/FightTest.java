/*
 * Drives fights started from the world map of WildernessFixture, with each frame being one
 * GameScreen2.update after the frame counter is bumped. The setup gives every animation set one
 * shared frame, stores damage type 5 and a ten-frame debris clip, then starts a battle whose
 * screen and hero the tests keep. The node helpers walk the fight's list from sentinelTail through
 * parent links to sentinelHead. The tests cover armour, blows and block labels, emitter
 * projectiles, tutorial replay, item modifiers, a stomped flyer and hit-effect scaling.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.mesh.AnimatedMesh;
import mojo.Datum;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fight as the world map starts it; each frame is GameScreen2.update. */
@RunWith(RobolectricTestRunner.class)
public class FightTest extends WildernessFixture {
    /**
     * Both are read back from the GameScreen2 statics once startBattle has run in the setup.
     */
    GameScreen2 fight;
    Hero hero;

    @Before
    public void fight() {
        MapData data = MapData.current;
        SpriteFrame[] swing = {new SpriteFrame()};
        // All six frame sets share one single-frame array, so any state the figures enter has a
        // frame to show.
        data.idleFrames = data.walkFrames = data.jumpFrames = swing;
        data.fallFrames = data.hurtFrames = data.deathFrames = swing;
        // damage type 5: armour bit 4 halves a hit, bit 8 doubles it
        StatModifier blade = new StatModifier();
        blade.values[2] = 50;
        blade.values[3] = 200;
        Datum.table[5] = blade;
        // a ten-frame clip for the debris a hit throws
        AnimatedMesh.instances[7].lastFrame = 9;
        // This must come after the data above, because the battle's actors read it as they are set
        // up.
        map.startBattle(map.spawnEncounter(true, false, home, home, event()));
        fight = GameScreen2.instance;
        hero = GameScreen2.input;
    }

    /**
     * Each call to frames advances GameHost.frameCounter before updating, as the running loop does
     * between frames.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            mojo.GameHost.frameCounter++;
            fight.update();
        }
    }

    @SuppressWarnings("unchecked")
    <T> T node(Class<T> kind) {
        for (GameObject o = fight.sentinelTail.parent; o != fight.sentinelHead; o = o.parent) {
            if (kind.isInstance(o)) {
                return (T) o;
            }
        }
        return null;
    }

    int count(Class<?> kind) {
        int n = 0;
        for (GameObject o = fight.sentinelTail.parent; o != fight.sentinelHead; o = o.parent) {
            n += kind.isInstance(o) ? 1 : 0;
        }
        return n;
    }

    /** An enemy from its record, placed as Board.flushQueue brings it in. */
    Enemy wolf(int x, int facing) {
        Enemy wolf = new Enemy();
        wolf.speed = wolf.inverseSpeed = 65536;
        wolf.curveB = 40 << 16;
        wolf.curveC = 65536;
        wolf.idleFrames = wolf.moveFrames = new short[] {5};
        // Armour 4 on the front and 8 on the back select the halving and doubling entries of
        // damage type 5.
        wolf.armorFront = 4;
        wolf.armorBack = 8;
        wolf.effectIdA = wolf.effectIdB = 7;
        wolf.soundEffect = wolf.onHitSound = wolf.spawnSound = wolf.soundId = -1;
        wolf.collider = new Modifier(0);
        wolf.collider.power = 5;
        // The 10 << 16 here is the 10 that the hero loses to each blow in the blow test.
        wolf.collider.duration = 10 << 16;
        wolf = (Enemy) wolf.copy();
        wolf.init(0, x << 16, 0, facing);
        fight.addNode(wolf);
        wolf.setPosition(2, 32);
        wolf.clearState();
        return wolf;
    }

    @Test
    public void armourOnTheFaceOrTheBackScalesAHitAndAKillLeavesACorpse() {
        Enemy wolf = wolf(300, 1);
        // The return value is the damage dealt: 10 halved is 5, then 10 doubled is 20, which
        // leaves 15 of health.
        assertEquals(5 << 16, wolf.advance(-1, 0, 0, 5, 10 << 16));
        // hit, it turns to face the hero on its left
        assertEquals(-1, wolf.direction);
        assertEquals(20 << 16, wolf.advance(-1, 0, 0, 5, 10 << 16));
        assertEquals(15 << 16, wolf.health);
        // A third doubled hit of 20 exceeds the 15 left, so advance returns a negative value for
        // the kill.
        assertTrue(wolf.advance(-1, 0, 0, 5, 10 << 16) < 0);
        assertTrue(wolf.isDead());
        // The dead wolf leaves the node list, and the board counts one removal.
        assertNull(node(Enemy.class));
        assertEquals(1, GameScreen2.world.removedCount);
        BackgroundLayer corpse = node(BackgroundLayer.class);
        assertEquals(300 << 16, corpse.offsetX);
        frames(1);
        // The corpse starts at the wolf's x and has risen by the end of the first frame.
        assertTrue(corpse.offsetY < 0);
        // the debris of the two hits and the kill flies for its clip's ten frames
        frames(8);
        // With lastFrame 9, the three pieces of debris are still present after nine frames and are
        // gone after eleven.
        assertEquals(3, count(MovingSprite.class));
        frames(2);
        assertEquals(0, count(MovingSprite.class));
    }

    @Test
    public void anEnemysBlowHurtsTheHeroUnlessHeBlocksAndRisingLabelsSayWhich() {
        Enemy wolf = wolf(150, -1);
        int hp = hero.hp;
        wolf.checkCollision(wolf.collider);
        assertEquals(hp - (10 << 16), hero.hp);
        Particle wound = node(Particle.class);
        // A block chance of 65536 is 1.0 in 16.16, so this blow is always blocked and hp stays
        // where the first blow left it.
        hero.blockChanceValue = 65536;
        wolf.checkCollision(wolf.collider);
        assertEquals(hp - (10 << 16), hero.hp);
        Particle blocked = node(Particle.class);
        // The new label is found before the old one, so newer nodes lie nearer sentinelTail.
        assertTrue(blocked != wound);
        int y = blocked.body.posY;
        frames(1);
        // The label rises 4 each frame.
        assertEquals(y - (4 << 16), blocked.body.posY);
        // shown for 15 frames, then faded out over 8
        frames(21);
        // After 1 + 21 = 22 frames it is still present; the 23rd frame, which ends 15 shown plus 8
        // fading, removes it.
        assertSame(blocked, node(Particle.class));
        frames(1);
        assertNull(node(Particle.class));
    }

    @Test
    public void anEnemysEmitterLaunchesAnArrowAndABlastThatHurtsTheHero() {
        Projectile arrow = new Projectile();
        arrow.lifetime = 100;
        arrow.acceleration = 65536;
        arrow.explosionType = -1;
        arrow.startFrame = 5;
        arrow.spawnEffect = arrow.trailEffect = arrow.impactEffect = arrow.explodeEffect = arrow.expireEffect = -1;
        Datum.table[1501] = arrow;
        Projectile2 blast = new Projectile2();
        blast.modifier = new Modifier(0);
        blast.modifier.power = 10 << 16;
        blast.modifier.duration = 5;
        blast.spriteId = 5;
        blast.lifetime = 3;
        blast.effectId = -1;
        Datum.table[1502] = blast;
        Enemy archer = wolf(300, -1);
        Emitter bow = new Emitter();
        bow.loops = 1;
        bow.soundId = -1;
        bow.frameIndex = 5;
        bow.frameCount = 1;
        // at once: an arrow from the bow at speed 8 to the right, and the blast
        bow.frameData = new int[] {0, 0, 0, 65536, 0, 0, 8 << 16, 1501, 0, 0, 0, 65536, 0, 0, 0, 1502};
        Animator arm = new Animator();
        arm.setPosition(300 << 16, -50 << 16);
        bow.start(archer, arm, 65536);
        bow.activateFrame();
        bow.update(hero);
        Projectile flying = node(Projectile.class);
        assertEquals(300 << 16, flying.posX);
        assertEquals(8 << 16, flying.velX);
        assertSame(bow, node(Projectile2.class).state);
        int hp = hero.hp;
        frames(2);
        assertEquals(hp - (10 << 16), hero.hp);
        // The arrow moves 8 each frame, so two frames take it from 300 to 316, while gravity 65536
        // has raised its fall speed to 2.
        assertEquals(316 << 16, flying.posX);
        assertEquals(2 << 16, flying.velY);
        frames(2);
        // The blast, with a lifetime of 3, is gone by the fourth frame.
        assertNull(node(Projectile2.class));
        // it falls 1, 2, 3 ... a frame and breaks on the ground in its eleventh frame
        frames(6);
        // After ten frames it has fallen 0 + 1 + … + 9 = 45 of the 50 from the arm, so the next
        // fall of 10 reaches the ground.
        assertEquals(45 << 16, flying.posY + (50 << 16));
        frames(1);
        assertNull(node(Projectile.class));
    }

    @Test
    public void replayTutorialsGhoulsStayUntilHit() throws ReflectiveOperationException {
        shipped();
        // the map's frames leave the bounds they measure
        for (int i = 0; i < 3; i++) {
            loop.nextFrame(0);
        }
        // REPLAY TUTORIAL on the mode menu
        app.activity = MainMenuScreen.instance;
        MainMenuScreen.instance.handleMenuAction(4);
        fight = GameScreen2.instance;
        frames(5);
        // Five frames later no enemy has been removed and the fight is still in state 1.
        assertEquals(0, GameScreen2.world.removedCount);
        assertEquals(1, fight.state);
    }

    @Test
    public void anItemsModifierSetsAddsToOrMultipliesAStat() {
        Modifier plate = new Modifier(0);
        plate.offset = 3 << 16;
        // With scale 0 the offset replaces the stat (3), with scale 1 it adds (10 + 3 = 13), and
        // with scale 2 it multiplies (10 × 3 = 30).
        assertEquals(3 << 16, Hero.applyModifier(plate, 10 << 16));
        plate.scale = 1;
        assertEquals(13 << 16, Hero.applyModifier(plate, 10 << 16));
        plate.scale = 2;
        assertEquals(30 << 16, Hero.applyModifier(plate, 10 << 16));
    }

    @Test
    public void aStompedFlyerHeadsForTheHerosBodyHeight() {
        ChaserActor bat = new ChaserActor();
        bat.steering = new Emitter();
        bat.speed = bat.inverseSpeed = bat.maxSpeed = 65536;
        bat.speedBase = bat.speedMax = bat.curveA = 20 << 16;
        bat.idleFrames = new short[] {5};
        bat = (ChaserActor) bat.copy();
        bat.init(0, 200 << 16, -300 << 16, -1);
        fight.addNode(bat);
        frames(1);
        hero.heightOffset = 40 << 16;
        bat.applyPush(0);
        // A hero heightOffset of 40 gives a target of y −40, where up is negative.
        assertEquals(-40 << 16, bat.targetY);
        // it flies down at most 20 a frame and stops there
        for (int i = 0; i < 14; i++) {
            bat.move();
        }
        assertEquals(-40 << 16, bat.y);
    }

    @Test
    public void aHitEffectScalesTheFigureWhereItStands() {
        AnimatedMesh.instances[1400].playhead = 1 << 24; // one transform, its samples at 0
        AnimatedMesh.cellInfo[4] = 1;                    // frame 0 blends segment 0 from 0 to 1
        AnimatedMesh.scratch = new float[] {0, 0, 2, 3, 0, 0, 0, 0, 2, 3, 0, 0};
        hero.movement.setPosition(5 << 16, 7 << 16);
        // The figure keeps its position, and its scale takes the 2 and 3 from the scratch samples.
        hero.drawFrame(1400, GameScreen2.cycle, GameScreen2.cycle + 10, 65536, 65536);
        assertEquals(5 << 16, hero.movement.posX);
        assertEquals(7 << 16, hero.movement.posY);
        assertEquals(2 << 16, hero.movement.scaleX);
        assertEquals(3 << 16, hero.movement.scaleY);
    }
}
