package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.menu.CarouselMenu;
import app.util.AppUtil;
import mojo.Datum;
import mojo.GameHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs a new player meets on the shipped records (tools/make_assets.py). */
@RunWith(RobolectricTestRunner.class)
public class ShippedRecordsTest extends WildernessFixture {

    @Before
    public void load() throws ReflectiveOperationException {
        shipped();
    }

    /** Frames of the game loop. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            loop.nextFrame(0);
        }
    }

    /** Twice the way from the hero's box to o's, along x: below 0 when o is to his left. */
    static int fromHero(GameObject o) {
        Hero hero = GameScreen2.input;
        return o.left + o.right - hero.left - hero.right;
    }

    /** The fight's object of that very class nearest the hero, a ghoul only once it has come in. */
    @SuppressWarnings("unchecked")
    static <T> T nearest(GameScreen2 fight, Class<T> kind) {
        GameObject near = null;
        for (GameObject o = fight.sentinelTail.parent; o != fight.sentinelHead; o = o.parent) {
            if (o.getClass() == kind && !(o instanceof Enemy && ((Enemy) o).behaviorState == 4)
                    && (near == null || Math.abs(fromHero(o)) < Math.abs(fromHero(near)))) {
                near = o;
            }
        }
        return (T) near;
    }

    /**
     * A frame of the fight (GameLoop counts it), in which the hero walks to the nearest ghoul, or
     * coin, and fells the ghoul within his reach.
     */
    static void strike(GameScreen2 fight) {
        Hero hero = GameScreen2.input;
        SpriteFrame blow = MapData.findFrame(hero.data.idleFrames, 0);
        Enemy ghoul = nearest(fight, Enemy.class);
        GameObject near = ghoul != null ? ghoul : nearest(fight, Vehicle.class);
        // the arrow key toward it, or on to the right
        int key = near != null && fromHero(near) < 0 ? 11 : 12;
        fight.keyReleased(0, 23 - key);
        fight.keyPressed(0, key);
        if (ghoul != null && Math.abs(fromHero(ghoul)) < 128) {
            hero.startWindup(blow);
            hero.applyHit(ghoul, blow.header, 65536, 0, 0);
        }
        GameHost.frameCounter++;
        fight.update();
    }

    /** The fight just started, its ghouls felled as they come in, until won; the gold label at its end. */
    static int win(BaseScreen screen) {
        DarkHarvestTest.settle();
        GameScreen2 fight = GameScreen2.instance;
        Board world = GameScreen2.world;
        for (int i = 0; i < 2000 && world.removedCount < world.totalCount; i++) {
            strike(fight);
        }
        // the hero goes for the coins, the last kill's too, before the level ends
        int gold = AppUtil.getSlotValue(GameScreen2.input.armorEffect);
        for (int i = 0; i < 100 && fight.state == 1; i++) {
            strike(fight);
        }
        assertTrue(fight.completed);
        assertTrue(AppUtil.getSlotValue(GameScreen2.input.armorEffect) > gold);
        // the result's fade, in which he walks on
        for (int i = 0; i < 1000 && GameHost.instance.activity != screen; i++) {
            GameHost.instance.activity.update();
        }
        assertSame(screen, GameHost.instance.activity);
        return AppUtil.getSlotValue(GameScreen2.input.armorEffect);
    }

    @Test
    public void theHubsRoundsLetTheirGhoulsInAndAreWonThenThePerkChoiceAndTheGalleryFollow() {
        // opened as the mode menu opens it for a premium player
        BattleScreen hub = BattleScreen.INSTANCE;
        app.attachActivity(hub);
        DarkHarvestTest.settle();
        // level 0 has three rounds on the field; each holds back half its budget of 96, so its
        // ghouls (32 each) come in one by one as the others fall
        for (int round = 0; round < 3; round++) {
            MenuFixture.tap(hub, hub.infoPanel);
            assertEquals(48, GameScreen2.world.limit);
            int gold = AppUtil.getSlotValue(hub.stats.dataPos);
            int taken = win(hub);
            // the gold taken is booked, the last kill's coins too (the third round adds the level's bounty)
            assertTrue(taken > 0);
            if (round < 2) {
                assertEquals(taken, AppUtil.getSlotValue(hub.stats.dataPos) - gold);
            }
            MenuFixture.tap(hub, hub.menu);
            if (round < 2) {
                ShopScreen.instance().onBack();
                DarkHarvestTest.settle();
            }
        }
        // the level is beaten: its perk point's choice comes before the shop
        assertEquals(1, hub.level);
        MenuScreen perks = MenuScreen.getInstance();
        assertSame(perks, GameHost.instance.activity);
        MenuFixture.tap(perks, perks.menuItems[1]);
        MenuFixture.tap(perks, perks.submitButton);
        assertSame(ShopScreen.instance(), GameHost.instance.activity);
        // the skills gallery shows the perk taken
        hub.onMenu();
        assertEquals(1, GameScreen.instance.pageCount);
        assertSame(perks.menuItems[1].data, GameScreen.instance.pageItems[0].data);
    }

    @Test
    public void wonFightsBookEveryKillAndItsXpAndTheThirdGivesALevelUp() {
        LevelProgress player = map.playerState;
        for (int fight = 1; fight <= 3; fight++) {
            map.startBattle(map.spawnEncounter(true, false, map.location, map.location, map.encounters[0]));
            int gold = AppUtil.getSlotValue(player.dataPos);
            int taken = win(map);
            assertEquals(taken, AppUtil.getSlotValue(player.dataPos) - gold);
            assertTrue(map.resultScreen.toString(), taken > 0);
            // three ghouls, 35 XP each, counted into the player's XP by the map's frames
            assertEquals(105, AppUtil.getSlotValue(map.pendingXp));
            MenuFixture.tap(map, map.resultScreen);
            frames(300);
            assertEquals(fight * 105, AppUtil.getSlotValue(player.elapsed));
            // every kill booked, the last blow's too
            assertEquals(fight * 3, map.totalKills);
            assertEquals(fight / 3, AppUtil.getSlotValue(player.mode));
        }
        assertEquals(1, AppUtil.getSlotValue(player.counter));
    }

    @Test
    public void theQuestsDialogPlacesAnEncounterWhoseArcherShootsAndHomesOnTheHero() {
        // at the village the tutorial quest asks, with one choice
        MenuFixture.tap(map, map.questButton);
        ListMenuWidget dialog = map.scriptDialog;
        assertSame(dialog, map.root.focused);
        assertEquals(1, dialog.itemCount);
        frames(20);
        dialog.onCommand(13);
        frames(20);
        // taken, it places the dead at the graveyard, met on arrival (no chance meeting on the way)
        EntityDef graveyard = map.locations[3];
        assertEquals("The dead", graveyard.pendingEvent.label);
        map.encounterBaseChance = map.encounterChanceScale = 0;
        map.selectAt(graveyard.x - (map.cameraX >> 16), graveyard.y - (map.cameraY >> 16));
        MenuFixture.tap(map, map.travelButton);
        frames(300);
        assertSame(map.encounterDialog, map.root.focused);
        map.encounterDialog.onCommand(13);
        frames(20);
        DarkHarvestTest.settle();
        assertSame(Datum.table[571], GameScreen2.world);
        // the ghouls felled, the archer is left; facing the hero within its range, it looses an
        // arrow, whose hit takes 5, and a wisp
        GameScreen2 fight = GameScreen2.instance;
        for (int i = 0; i < 2000 && GameScreen2.world.removedCount < GameScreen2.world.totalCount - 1; i++) {
            strike(fight);
        }
        fight.keyReleased(0, 11);
        fight.keyReleased(0, 12);
        ChaseState archer = nearest(fight, ChaseState.class);
        Hero hero = GameScreen2.input;
        hero.x = archer.x + archer.direction * (200 << 16);
        int hp = hero.hp;
        boolean arrow = false, wisp = false;
        for (int i = 0; i < 100 && hero.hp == hp; i++) {
            GameHost.frameCounter++;
            fight.update();
            arrow |= nearest(fight, Projectile.class) != null;
            wisp |= nearest(fight, HomingProjectile.class) != null;
        }
        assertTrue(arrow && wisp);
        assertEquals(hp - (5 << 16), hero.hp);
    }

    @Test
    public void theMoreGamesCarouselSwipesToItsSecondGame() {
        CarouselMenu carousel = CarouselMenu.instance;
        app.attachActivity(carousel);
        DarkHarvestTest.settle();
        assertEquals("REAPER", carousel.titles[carousel.shownIndex]);
        // dragged 500 to the left at scale 2: the next game, snapped to the middle
        carousel.onPointerDown(600, 200);
        carousel.onPointerUp(100, 200);
        for (int i = 0; i < 10; i++) {
            carousel.update();
        }
        assertEquals("HARVEST", carousel.titles[carousel.shownIndex]);
    }
}
