/*
 * Runs the campaign hub between battles. Each level holds a stack of targets drawn by weighted
 * random choice. handleAction(5) launches the top target as a battle in GameScreen2, and layout
 * takes the battle's outcome back, updates the LevelProgress totals and shows a ResultScreen
 * panel. The stage FocusContainer holds the field view and the info panel, plus the result menu
 * after a round; state is 1 while that panel shows and 2 while the info panel has focus. saveState
 * and loadState write and read the same field order. receiveRemoteState either loads an incoming
 * save at once through onFocus(true) or queues a dialog that update opens later. readDatum must
 * fill levelCounts and spawns before pickTargets runs, and initUi must build the widgets before
 * layoutViews or showInfoPanel touch them.
 */
package app.game;

import app.menu.GameCenterMenu;
import app.menu.PurchaseScreen;
import app.menu.TextTable;
import app.signin.GoogleSignInHelper;
import app.util.AppUtil;
import app.util2.ByteBuffer2;
import app.util2.ObjectStack;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import mojo.Activity;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;
import mojo.IntRect;
import mojo.Platform;
import net.hexage.reaper.MainActivity;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class BattleScreen extends BaseScreen {

   /**
    * Set by readDatum when the screen's data is read.
    */
   public static BattleScreen INSTANCE;

   /**
    * Filled in by handleAction(5) from the chosen target and handed to GameScreen2.startLevel.
    */
   public final ResourceGrowth result = new ResourceGrowth();

   /**
    * Campaign totals shown by updateInfo, returned by createScene and written into every save by
    * saveState.
    */
   public final LevelProgress stats = new LevelProgress();

   public final IntRect viewport = new IntRect();

   /**
    * Targets left in the current level; the last element is the next battle, and a win pops it.
    */
   public final ObjectStack activeTargets = new ObjectStack(16);

   /**
    * Page handed to ShopScreen; enterShop fills its stats before opening the shop.
    */
   public final StageRecord shopPage = new StageRecord();

   public int screenW;

   public int screenH;

   public FocusContainer stage;

   /**
    * 0 when idle, 2 when the stage took the press, 4 when a press on the left half of the screen
    * may trigger leaving.
    */
   public int touchMode;

   public TitleLabel fieldView;

   public ScrollListScreen infoPanel;

   /**
    * Cleared and flipped before each battle or reset, then attached to result for the battle to
    * use.
    */
   public final ByteBuffer2 saveBuffer = new ByteBuffer2(8192);

   /**
    * Holds a save copied in by receiveRemoteState until onFocus reads it with loadState.
    */
   public final ByteBuffer2 loadBuffer = new ByteBuffer2(4096);

   public boolean retry;

   /**
    * Set to 0 by onFocus, 1 by layout while the outcome panel shows, and 2 by showInfoPanel and
    * finishRound.
    */
   public int state;

   /**
    * Score banked in the current level; layout adds it on a win and forfeits all of it on a
    * defeat.
    */
   public int roundScore;

   /**
    * Defeats in the current level, which lower the completion bonus that layout computes.
    */
   public int misses;

   public int shotCount;

   public long startTime;

   /**
    * Timestamp stored in saves; 0 means there is no local save, so receiveRemoteState loads a
    * remote one without asking.
    */
   public long lastTime;

   public int level;

   public ResultScreen menu;

   /**
    * True from launching a battle until layout reports back; while set, saveState writes no
    * targets.
    */
   public boolean finished;

   public TiledBackground audio;

   /**
    * Two table ids; enterShop picks one by parity.
    */
   public short[] roundTypes;

   /**
    * Targets per level; levels past the end reuse the last entry.
    */
   public byte[] levelCounts;

   /**
    * Spawn templates: a target may appear when originX <= level <= originY, with frameIds giving
    * its weight curve.
    */
   public SpriteState[] spawns;

   /**
    * Scratch weights parallel to candidates; pickTargets allocates both on first use and reuses
    * them.
    */
   public int[] weights;

   public SpriteState[] candidates;

   public BattleScreen() {
   }

   @Override
   public final void onEnter() {
      // Only a freshly reset screen rebuilds the info panel on entry.
      if(this.state == 0) this.showInfoPanel();
   }

   @Override
   public final void update() {
      this.audio.advanceScroll();
      this.stage.onDetach();
      // The load dialog opens only when a remote save is pending, the info panel is up and no
      // child screen is open.
      if(pendingLoad && this.loadDialog != null && this.state == 2 && !this.childOpen) {
         Activity top = GameHost.instance.activity;
         // During a transition the screen becoming visible is the incoming one, so the dialog
         // waits until this screen really is on top.
         if(top == GameHost.transition) {
            top = GameHost.transition.incoming;
         }
         if(top == this) this.openChild(this.loadDialog);
      }
   }

   @Override
   public final LevelProgress createScene() {
      return this.stats;
   }

   @Override
   public final void setup(Activity screen) {
      // Runs when a child screen returns: it is deactivated, this screen becomes the host activity
      // again and the overlays reappear. Returning from the level-complete menu moves on to the
      // shop, and returning from the shop reports progress and persists.
      this.childOpen = false;
      screen.setActive(false);
      GameHost.instance.activity = this;
      this.fieldView.visible = true;
      this.infoPanel.visible = true;
      if(screen == MenuScreen.getInstance()) {
         this.enterShop();
      }
      else if(screen == ShopScreen.instance()) {
         this.reportProgress();
         GameApp.instance2.persistState();
      }
   }

   // Ends a round: updates the totals, advances the level once every target is beaten and shows the outcome panel.
   @Override
   public final void layout(int points, int gold, int combo, boolean success, boolean bonus) {
      int spawnCount;
      int progressBonus;
      int penalty;
      this.hideOverlays();
      this.finished = false;
      MainActivity host = Platform.activity;
      this.lastTime = System.currentTimeMillis();
      LevelProgress cr = this.stats;
      // Points round up to a multiple of 4, since + binds tighter than &: 13 becomes 16, and 16
      // stays 16.
      int slotTime = points + 3 & ~3;
      cr.addTime(gold);
      cr.reserveBytes(slotTime);
      // Battle kill count, added to the penalties total and shown as KILLS.
      penalty = GameScreen2.input.spawnCounter;
      cr.penalties += penalty;
      ObjectStack activeStack = this.activeTargets;
      spawnCount = 0;
      progressBonus = 0;
      int bonusTimeTotal = 0;
      int lostScore = 0;
      if(bonus) {
         this.roundScore += slotTime;
         cr.streak += 1;
         activeStack.pop();
         if(activeStack.isEmpty()) {
            // The level index is clamped so levels past the table reuse its last count.
            int progressIdx = Math.min(this.level, this.levelCounts.length - 1);
            int targetCount = this.levelCounts[progressIdx];
            // Each defeat costs an equal share of 100%: with 4 targets and 1 defeat the bonus is
            // 75, and 4 or more defeats give 0.
            progressBonus = Math.max(100 - this.misses * 100 / targetCount, 0);
            int bonusBase = targetCount * 1250;
            // The bonus is that percentage of the banked score, rounded up to a multiple of 4: 200
            // at 75% gives 150, which becomes 152.
            spawnCount = (this.roundScore * progressBonus / 100 + 3) & ~3;
            cr.addTime(bonusBase);
            cr.reserveBytes(spawnCount);
            // The level stops rising at 60, but the bonus is still granted.
            if(this.level < 60) {
               this.level += 1;
               AppUtil.addToSlot(cr.counter, 1);
               cr.advanceTo(cr.currentMax - AppUtil.getSlotValue(cr.elapsed));
            }
            this.roundScore = 0;
            this.misses = 0;
            this.shotCount += 1;
            // The stack is refilled for the new level, and the level's score and defeats start
            // over.
            this.pickTargets(activeStack, this.level);
            bonusTimeTotal = bonusBase;
         }
      }
      else {
         this.misses += 1;
         this.shotCount += 1;
         cr.misses += 1;
         // A defeat forfeits the whole banked score and re-rolls a full set of targets at the same
         // level.
         lostScore = this.roundScore;
         cr.reserveBytes(-this.roundScore);
         this.roundScore = 0;
         this.pickTargets(activeStack, this.level);
      }

      // The running score slot is submitted to leaderboard 1 after every round, won or lost.
      GameCenterMenu.submitScore(1, AppUtil.getSlotValue(cr.dataStart));

      this.state = 1;
      // finishRound reads retry to decide whether to move on to the menu or the shop once the
      // panel closes.
      this.retry = bonus;
      this.menu.showOutcome(bonus);
      int soundId = bonus ? 1190 : 1183;
      SoundEffect.playRandomVariant(soundId);
      // One shared text buffer serves every line, so its length is reset before each use.
      TextBuilder numBuf = GameHelpers.textureCache;
      numBuf.length = 0;
      numBuf.appendInt(penalty);
      String killsLabel = Base.NLS("KILLS");
      this.menu.addLine(killsLabel, -1, numBuf, -1);
      numBuf.length = 0;
      if(bonus) {
         numBuf.pushChar('+');
         // The shown score gain includes the completion bonus, e.g. 16 + 152 gives +168.
         numBuf.appendInt(slotTime + spawnCount);
         String scoreLabel = Base.NLS("SCORE");
         this.menu.addLine(scoreLabel, -2031700, numBuf, -2031700);
      }
      else if(lostScore > 0) {
         numBuf.pushChar('-');
         numBuf.appendInt(lostScore);
         String scoreLabel = Base.NLS("SCORE");
         this.menu.addLine(scoreLabel, -2031700, numBuf, -2031700);
      }
      if(gold >= 0) {
         numBuf.length = 0;
         numBuf.pushChar('+');
         numBuf.appendInt(gold);
         String goldLabel = Base.NLS("GOLD");
         this.menu.addLine(goldLabel, -79296, numBuf, -79296);
      }
      if(bonusTimeTotal > 0) {
         numBuf.length = 0;
         numBuf.pushChar('+');
         numBuf.appendInt(bonusTimeTotal);
         String bonusLabel = Base.NLS("BOUNTY");
         this.menu.addLine(bonusLabel, -79296, numBuf, -79296);
      }
      this.hideOverlays();
      this.menu.detach();
      int h;
      int numLines = this.menu.lineCount;
      if(numLines > 0) {
         // Panel height is 130 plus 14 between lines plus lineGap per line: 3 lines with a gap of
         // 20 give 28 + 60 + 130 = 218.
         int titleH = 14 * (numLines - 1);
         titleH += this.menu.lineGap * numLines;
         h = titleH + 130;
      }
      else {
         h = 130;
      }
      this.menu.panelHeight = h;
      this.stage.add(this.menu);
      this.stage.setFocused(this.menu);
      GameHost.instance.dirty = true;
   }

   @Override
   public final void onFocus(boolean focused) {
      // Clearing pendingLoad lets later remote saves be offered again.
      this.pendingLoad = false;
      if(focused) {
         this.stats.reset();
         this.state = 0;
         MainActivity ctx = Platform.activity;
         this.startTime = System.currentTimeMillis();
         ByteBuffer2 buf = this.saveBuffer;
         buf.clear();
         // Flips the buffer after clear: limit takes the current position and reading restarts at
         // 0.
         buf.limit = buf.position;
         buf.position = 0;
         this.level = 0;
         this.roundScore = 0;
         this.misses = 0;
         this.shotCount = 0;
         ObjectStack stack = this.activeTargets;
         this.pickTargets(stack, 0);
         // loadLevel, set by receiveRemoteState, is passed as the save format version.
         this.loadState(this.loadBuffer, this.loadLevel);
         this.showInfoPanel();
      }
   }

   @Override
   public final void onMenu() {
      this.hideOverlays();
      // GameScreen is created lazily and reused.
      if(GameScreen.instance == null) GameScreen.instance = new GameScreen();
      GameScreen scr = GameScreen.instance;
      scr.attachStage(this);
      this.openChild(scr);
   }

   @Override
   public final void onSizeChanged() {
      this.layoutViews();
   }

   @Override
   public final void handleEvent(int eventType, Object src, Object arg) {
      if(src instanceof Widget) {
         this.handleAction(((Widget)src).eventId);
      }
   }

   @Override
   public final void keyPressed(int keyCode, int charCode) {
      // Char codes 1, 6 and 73 trigger the leave action; all other keys go to the stage.
      switch(charCode) {
         case 1:
         case 6:
         case 73:
            this.handleAction(4);
            return;
         default:
            this.stage.onCommand(charCode);
            return;
      }
   }

   @Override
   public final void onBack() {
      // While the outcome panel shows, back only closes it instead of leaving the screen.
      if(this.state == 1) {
         this.finishRound();
         return;
      }
      super.onBack();
   }

   @Override
   public final void readDatum(BitStreamReader r) {
      INSTANCE = this;
      // Reads in a fixed order: round table ids, targets per level, then the spawn templates.
      this.roundTypes = r.readShortArray();
      this.levelCounts = r.readBytes();
      int n = r.readShort();
      this.spawns = new SpriteState[n];
      for(int i = 0; i < n; ++i) {
         SpriteState s = new SpriteState();
         // originX and originY are the lowest and highest level at which the template can be
         // picked.
         s.originX = (short)r.readByte();
         s.originY = (short)r.readByte();
         s.frameIds = r.readShortArray();
         s.frameDelays = r.readShortArray();
         // Width is present only when the preceding bit is set.
         if(r.readBit()) s.width = (short)r.readUnsignedByte();
         s.sprite = (Board)r.readDatumRef();
         // Weight values are scaled by 32 after reading, e.g. 5 becomes 160.
         for(int j = 0; j < s.frameIds.length; ++j) s.frameIds[j] = (short)(s.frameIds[j] * 32);
         this.spawns[i] = s;
      }
   }

   @Override
   public final void render() {
      this.audio.draw(false);
      this.stage.paint();
   }

   @Override
   public final void onPointerMove(int x, int y) {
   }

   @Override
   public final void onPointerDown(int x, int y) {
      this.touchMode = 0;
      this.stage.onPointerDown(x, y);
      // A press the stage took keeps the release for the stage too.
      if(this.stage.hasFocus()) {
         this.touchMode = 2;
         return;
      }
      // A press elsewhere on the left half arms leaving, which onPointerUp fires only if the
      // release is also on the left half.
      if(x < this.screenW / 2) this.touchMode = 4;
   }

   @Override
   public final void onPointerUp(int x, int y) {
      if(this.touchMode == 2) {
         this.stage.onPointerUp(x, y);
         return;
      }
      if(this.touchMode == 4 && x < this.screenW / 2) {
         this.handleAction(4);
      }
   }

   public final void initUi() {
      // The stage doubles as the built flag, so repeated calls do nothing.
      if(this.stage != null) return;
      MapData cfg = (MapData)Datum.table[765];
      this.stats.initFrom(cfg);
      this.stage = new FocusContainer();

      ResultScreen scr = new ResultScreen();
      this.menu = scr;
      // Event ids are passed through to handleAction: 6 closes the outcome, 1 goes back, 5 starts
      // a target.
      this.menu.eventId = 6;
      this.menu.addListener(this);

      TitleLabel lbl = new TitleLabel();
      lbl.canvas.playFrom(1374, 0);
      lbl.style = LayoutParams.EMPTY;
      lbl.weight = 2;
      lbl.eventId = 1;
      lbl.addListener(this);
      this.stage.add(lbl);
      this.fieldView = lbl;
      GameHelpers.createAttachedSprite(3, this.fieldView, 6);
      GameHelpers.attachEffect(this.fieldView, 1, 3, UiTheme.rowHeight, UiTheme.itemHeight, UiTheme.itemHeight, UiTheme.itemHeight);

      ScrollListScreen pnl = new ScrollListScreen();
      this.infoPanel = pnl;
      this.infoPanel.eventId = 5;
      this.infoPanel.addListener(this);

      StageRecord rec = this.shopPage;
      rec.title = Base.NLS("ITEMS FOR SALE");
      rec.description = Base.NLS("Gear up for battle!");
   }

   // Dispatches a widget or key command: 1 back, 4 leave, 5 start the next target, 6 close the outcome panel.
   public final void handleAction(int cmd) {
      GameHost.instance.dispatchMenuEvent();
      switch(cmd) {
         case 1:
            this.onBack();
            break;
         case 4:
            this.hideOverlays();
            // A positive counter means a level was completed, so the level-complete menu is shown
            // instead of the shop.
            int v = AppUtil.getSlotValue(this.stats.counter);
            if(v > 0) {
               this.hideOverlays();
               String msg = TextTable.getString(15, 0);
               MenuScreen menuScreen = MenuScreen.getInstance();
               menuScreen.openScreen(this, Base.NLS("LEVEL COMPLETED"), msg);
               this.openChild(menuScreen);
            } else {
               ShopScreen shop = ShopScreen.instance();
               shop.open(this, null);
               this.openChild(shop);
            }
            break;
         case 5:
            ObjectStack targets = this.activeTargets;
            int count = targets.size;
            // The next target is the top of the stack.
            SpriteState target = (SpriteState)(count > 0 ? targets.elements[count - 1] : null);
            int levelIdx = AppUtil.getSlotValue(this.stats.mode);
            short[] frames = target.frameDelays;
            // Its frameDelays table is interpolated over the template's level range at the mode
            // slot's level; an empty table gives 0.
            int frameValue = frames.length == 0 ? 0 : AppUtil.interpolateTable(frames, target.originX, target.originY, levelIdx);
            int value = Math.max(target.height + levelIdx, 0);
            // width acts as a percentage of frameValue: width 150 and frameValue 40 give 60.
            int speed = target.width * frameValue / 100;
            ResourceGrowth r = this.result;
            r.rateId = levelIdx;
            r.timer = value;
            r.total = frameValue;
            r.current = speed;
            MainActivity appCtx = Platform.activity;
            this.startTime = System.currentTimeMillis();
            ByteBuffer2 buf = this.saveBuffer;
            buf.clear();
            buf.limit = buf.position;
            buf.position = 0;
            // The battle receives the start time and a freshly flipped save buffer before
            // applyGrowth runs.
            r.accumulator = this.startTime;
            r.icon = buf;
            r.applyGrowth();
            GameScreen2 game = GameScreen2.instance;
            Board spr = target.sprite;
            GameScreen2.gameMode = 0;
            game.startLevel(this, spr, r);
            GameApp.instance2.attachActivity(GameScreen2.instance);
            // Marks a battle as running, so a save made now stores no targets and loading it
            // counts a defeat.
            this.finished = true;
            break;
         case 6:
            this.finishRound();
            break;
      }
   }

   public final void hideOverlays() {
      this.fieldView.visible = false;
      this.infoPanel.visible = false;
   }

   public final void showInfoPanel() {
      if(this.audio == null) {
         // The background is loaded on first use only.
         this.audio = (TiledBackground)Datum.table[744];
         this.audio.load();
      }
      this.layoutViews();
      this.childOpen = false;
      // The stage is rebuilt with the panel first and the field view second.
      this.stage.removeAll();
      this.stage.add(this.infoPanel);
      this.stage.add(this.fieldView);
      this.state = 2;
      // Panel width is twice itemHeight plus 420, e.g. 480 for itemHeight 30; the panel is
      // anchored to the bottom-right corner, 170 high.
      int panelWidth = UiTheme.itemHeight * 2 + 420;
      this.infoPanel.offset = panelWidth;
      int panelX = GameHost.viewportWidth - panelWidth;
      this.infoPanel.setBounds(panelX, GameHost.viewportHeight - 170, panelWidth, 170);
      this.stage.setFocused(this.infoPanel);
      this.updateInfo();
   }

   public final void finishRound() {
      this.menu.detach();
      this.state = 2;
      this.fieldView.visible = true;
      this.infoPanel.visible = true;
      this.updateInfo();
      this.stage.setFocused(this.infoPanel);
      // Only after a win does closing the outcome move on; after a defeat the info panel stays.
      if(this.retry) {
         int gold = AppUtil.getSlotValue(this.stats.counter);
         if(gold > 0) {
            this.hideOverlays();
            String msg = TextTable.getString(15, 0);
            MenuScreen s = MenuScreen.getInstance();
            s.openScreen(this, Base.NLS("LEVEL COMPLETED"), msg);
            this.openChild(s);
         } else {
            this.enterShop();
         }
      }
   }

   /**
    * Reads the fields in the order saveState writes them.
    */
   public final void loadState(ByteBuffer2 buf, int ver) {
      this.lastTime = buf.readLong();
      LevelProgress c = this.stats;
      c.load(buf);
      this.level = buf.readShort();
      this.roundScore = buf.readInt();
      this.misses = buf.readUnsignedShort();
      this.shotCount = buf.readUnsignedShort();
      // Saves of format version 1 or lower carry 24 more bytes here, which are skipped.
      if(ver <= 1) buf.skip(24);
      int count = buf.readShort();
      ObjectStack s = this.activeTargets;
      // A save without targets was made during a battle, so it counts as a defeat and the targets
      // are re-rolled.
      if(count == 0) {
         c.misses += 1;
         this.pickTargets(s, this.level);
      }
      else {
         s.clear();
         byte[] lc = this.levelCounts;
         int idx = Math.min(this.level, lc.length - 1);
         // At most the level's target count is read; any entries beyond it stay unread in the
         // buffer.
         int n = Math.min(count, lc[idx]);
         for(int i = 0; i < n; ++i) {
            SpriteState st = new SpriteState();
            long id = buf.readLong();
            // The sprite is resolved from its stored id through GameApp.findObject.
            st.sprite = (Board)GameApp.findObject(id);
            st.originX = (short)buf.readUnsignedByte();
            st.originY = (short)buf.readUnsignedByte();
            int fc = buf.readShort();
            short[] fa = fc == 0 ? ByteBuffer2.EMPTY_SHORTS : new short[fc];
            for(int j = 0; j < fc; ++j) fa[j] = (short)buf.readShort();
            st.frameDelays = fa;
            st.width = (short)buf.readUnsignedByte();
            st.height = (short)buf.readByte();
            s.push(st);
         }
      }
   }

   /**
    * Save format version handed to loadState when the pending save is loaded.
    */
   public int loadLevel;
   public PurchaseScreen loadDialog;
   /**
    * While set, receiveRemoteState ignores further saves; onFocus clears it.
    */
   public boolean pendingLoad;

   // Takes a save received from elsewhere: loads it at once when there is no local save, otherwise asks which one to keep.
   public final void receiveRemoteState(ByteBuffer2 src, int peerSlot) {
      if(src.remaining() == 0 || this.pendingLoad) return;

      // Peek at the timestamp and the level without moving the read position
      int savePos = src.position;
      // The start position is kept in gapEnd so the peeked fields can be read again by the full
      // load.
      src.gapEnd = savePos;
      long remoteTimestamp = src.readLong();
      src.skip(8);
      int remoteLevelRaw = src.readInt();
      // The int after the skipped 8 bytes is turned into a level by LevelProgress.levelFor, for
      // display in the dialog.
      int remoteLevel = LevelProgress.levelFor(remoteLevelRaw);
      src.position = src.gapEnd;

      // A save with the same timestamp as the local one holds nothing new.
      if(this.lastTime == remoteTimestamp) return;

      ByteBuffer2 dst = this.loadBuffer;
      dst.clear();
      int avail = src.remaining();
      // The copy length is checked against the source limit before the bulk copy.
      if(src.position + avail > src.limit) throw new RuntimeException();
      dst.writeBytes((byte[])src.data, src.position, avail);
      src.position += avail;
      // Flipped so loadState reads the copied bytes from the start.
      dst.limit = dst.position;
      dst.position = 0;

      this.loadLevel = peerSlot;

      if(this.lastTime == 0L) {
         this.onFocus(true);
      }
      else {
         this.pendingLoad = true;
         int localDiff = AppUtil.getSlotValue(this.stats.mode);
         // Text 1 is used when the remote save is newer and text 2 otherwise; both levels are
         // shown 1-based.
         int fmt = remoteTimestamp > this.lastTime ? 1 : 2;
         String tplText = TextTable.getString(fmt, 0);
         String formatted = GameController.formatMessage(tplText, remoteLevel + 1, localDiff + 1);
         this.loadDialog = new PurchaseScreen(this, formatted);
      }
   }

   /**
    * The field order must match loadState exactly.
    */
   public final void saveState(ByteBuffer2 dst) {
      dst.writeLong(this.lastTime);
      LevelProgress c = this.stats;
      c.save(dst);
      dst.writeShort(this.level);
      dst.writeInt(this.roundScore);
      dst.writeShort(this.misses);
      dst.writeShort(this.shotCount);
      ObjectStack s = this.activeTargets;
      int n = s.size;
      // During a battle no targets are written, which loadState treats as a defeat.
      if(this.finished) n = 0;
      dst.writeShort(n);
      for(int i = 0; i < n; ++i) {
         SpriteState st = (SpriteState)s.elements[i];
         long id = st.sprite.id;
         dst.writeLong(id);
         short ox = st.originX;
         // originX, originY, width and height are each stored in one byte; loadState reads the
         // first three back unsigned and height signed.
         dst.writeByte(ox);
         short oy = st.originY;
         dst.writeByte(oy);
         short[] fa = st.frameDelays;
         int fc = fa.length;
         dst.writeShort(fc);
         for(int j = 0; j < fa.length; ++j) {
            short v = fa[j];
            dst.writeShort(v);
         }
         short w = st.width;
         dst.writeByte(w);
         short h = st.height;
         dst.writeByte(h);
      }
   }

   // Fills the stack with weighted random spawns allowed at the given level.
   public final void pickTargets(ObjectStack target, int level) {
      byte[] lc = this.levelCounts;
      // Levels past the table reuse its last count.
      int idx = Math.min(level, lc.length - 1);
      byte count = lc[idx];
      // Scratch arrays are sized to the spawn templates once and reused.
      if(this.candidates == null) {
         SpriteState[] grid = this.spawns;
         this.weights = new int[grid.length];
         this.candidates = new SpriteState[grid.length];
      }
      int[] w = this.weights;
      SpriteState[] grid = this.candidates;
      int candCount = 0;
      int wSum = 0;
      for(int i = 0; i < this.spawns.length; ++i) {
         SpriteState s = this.spawns[i];
         // A template qualifies when the level lies within originX..originY inclusive.
         if(s.originX <= level) {
            if(level <= s.originY) {
               short[] fa = s.frameIds;
               short orig = s.originX;
               // Its weight comes from interpolating frameIds across its level range.
               int weight = AppUtil.interpolateTable(fa, orig, s.originY, level);
               grid[candCount] = s;
               w[candCount] = weight;
               wSum += weight;
               ++candCount;
            }
         }
      }
      target.clear();
      // The first pass draws without repeats by zeroing each chosen weight, stopping early once no
      // weight is left; e.g. count 3 with two candidates picks both, then breaks.
      for(int i = 0; i < count; ++i) {
         int chosen = AppUtil.weightedPick(candCount, wSum, 0, w);
         target.push(grid[chosen]);
         wSum -= w[chosen];
         w[chosen] = 0;
         if(wSum == 0) break;
      }
      int found = target.size;
      if(found == count) return;
      // Not enough distinct candidates: restore the weights and pick with repeats
      for(int i = 0; i < candCount; ++i) {
         SpriteState s = grid[i];
         w[i] = AppUtil.interpolateTable(s.frameIds, s.originX, s.originY, level);
         wSum += w[i];
      }
      // This pass keeps the weights, so candidates may repeat; in that example the third slot is
      // filled here.
      for(; found < count; ++found) {
         int chosen = AppUtil.weightedPick(candCount, wSum, 0, w);
         target.push(grid[chosen]);
      }
   }

   public final void enterShop() {
      this.hideOverlays();
      Object s = this.stats;
      int score = ((LevelProgress)s).streak + ((LevelProgress)s).misses;
      // The parity of victories plus defeats picks the table: 3 + 2 = 5 selects index 1.
      int idx = score & 1;
      short tableId = this.roundTypes[idx];
      SelectionTable tbl = (SelectionTable)Datum.table[tableId];
      tbl.fillSequence(this.stats, 2, this.shopPage.stats);
      ShopScreen shop = ShopScreen.instance();
      shop.open(this, this.shopPage);
      this.openChild(shop);
   }

   public final void reportProgress() {
      GoogleSignInHelper gs = Platform.getSignInHelper();
      // Progress is reported only when signed in with flag 3 set; it is the 1-based level, capped
      // at 60.
      if(gs != null && gs.signedIn && gs.hasFlag(3)) {
         int progress = Math.min(this.level + 1, 60);
         gs.updateAchievementProgress(10, progress);
      }
   }

   public final void layoutViews() {
      this.screenW = GameHost.viewportWidth;
      this.screenH = GameHost.viewportHeight;
      TitleLabel fv = this.fieldView;
      // The field view measures itself into viewport, whose x and y then serve as its width and
      // height.
      fv.measure(this.viewport, this.screenW, this.screenH);
      fv.setBounds(0, 0, this.viewport.x, this.viewport.y);
      this.menu.setBounds(0, 0, this.screenW, this.screenH);
      this.stage.setBounds(0, 0, this.screenW, this.screenH);
   }

   public final void updateInfo() {
      int idx = Math.min(this.level, this.levelCounts.length - 1);
      byte maxRound = this.levelCounts[idx];
      // Round is the 1-based position in the level: 5 targets with 3 left give round 3.
      int round = maxRound - this.activeTargets.size + 1;
      int diff = this.level + 1;
      ScrollListScreen pnl = this.infoPanel;
      // Rows are rebuilt from scratch on every call.
      pnl.count = 0;
      TextBuilder buf = GameHelpers.textureCache;
      buf.length = 0;
      String label = Base.NLS("LEVEL");
      // A missing translation shows as the text "null" instead of failing.
      if(label == null) label = "null";
      buf.appendRange(label, 0, label.length());
      buf.pushChar(' ');
      buf.appendInt(diff);
      TextBlock t = pnl.titleText;
      t.setText(buf.chars, buf.length, 0);

      buf.length = 0;
      label = Base.NLS("ROUND");
      if(label == null) label = "null";
      buf.appendRange(label, 0, label.length());
      buf.pushChar(' ');
      buf.appendInt(round);
      buf.appendChar('/');
      buf.appendInt(maxRound);
      t = pnl.valueText;
      t.setText(buf.chars, buf.length, 0);

      Object s = this.stats;
      int val = AppUtil.getSlotValue(((LevelProgress)s).dataStart);
      buf.length = 0;
      buf.appendInt(val);
      String rowLabel = Base.NLS("SCORE");
      this.infoPanel.addRow(rowLabel, -2031700, buf, -2031700);

      val = ((LevelProgress)s).rewards;
      buf.length = 0;
      buf.appendInt(val);
      rowLabel = Base.NLS("LOOT");
      this.infoPanel.addRow(rowLabel, -79296, buf, -79296);

      val = ((LevelProgress)s).penalties;
      buf.length = 0;
      buf.appendInt(val);
      rowLabel = Base.NLS("KILLS");
      this.infoPanel.addRow(rowLabel, -1, buf, -1);

      val = ((LevelProgress)s).streak;
      buf.length = 0;
      buf.appendInt(val);
      rowLabel = Base.NLS("VICTORY");
      this.infoPanel.addRow(rowLabel, -1, buf, -1);

      val = ((LevelProgress)s).misses;
      buf.length = 0;
      buf.appendInt(val);
      rowLabel = Base.NLS("DEFEATS");
      this.infoPanel.addRow(rowLabel, -1, buf, -1);
   }
}
