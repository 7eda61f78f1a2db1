/*
 * Hosts the game: it builds asset objects from numeric type ids, loads assets in stages, and reads
 * and writes the sealed save data both locally and through the sign-in helper. advanceLoading must
 * be called repeatedly; each call runs one stage, and the call returns true only after stage 7.
 * Stages 0 to 4 fill the static tables of AnimationSet, TextLayout, TileMap and AnimatedMesh.
 * Stages 5 and 6 build the datum table, fonts and sounds, and stage 7 creates saveData and
 * restores the saved state. saveData is shared by persistState, sendSaveData and handleEvent, so
 * none of them may run before stage 7 has finished. The local file and the cloud snapshots both
 * use format byte 5.
 */
package app.game;

import java.io.File;
import java.io.FileOutputStream;

import app.menu.ConfirmMenu;
import app.menu.CarouselMenu;
import app.menu.PurchaseScreen;
import app.menu.SettingsMenu;
import app.mesh.AnimatedMesh;
import app.mesh.AnimationSet;
import app.mesh.ResampleFilter;
import app.mesh.TileMap;
import app.signin.GoogleSignInHelper;
import app.signin.GameData;
import app.signin.SignInEvent;
import app.util.AppUtil;
import app.util2.ByteBuffer2;
import app.util2.LongObjectMap;
import app.util2.Settings;
import game.assets.FontGlyphs;
import game.assets.LayoutIndex;
import game.assets.TextLayout;
import game.assets.TextMetrics;
import game.render.BoundingBox;
import game.render.FixedBoundingBox;
import game.render.PiecewiseCurve;
import mojo.Activity;
import mojo.AssetFile;
import mojo.Assets;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;
import mojo.GeometryData;
import mojo.GameRegistry;
import mojo.IntRect;
import mojo.Platform;
import mojo.ScreenTransition;
import mojo.Sound;
import mojo.Actor;
import mojo.PaintFont;
import mojo.audio.AudioManager;
import mojo.audio.SoundSystem;
import mojo.iap.ProductListReader;
import ui.widget.LayoutParams;
import ui.widget.Widget;

import billing.BillingService;
import digest.DigestEngine;
import hmac.HmacState;

import net.hexage.reaper.MainActivity;

/**
 * Overrides the GameHost hooks for size, configuration, per-update work and events; the static
 * fields below are what persistState writes and restoreState reads back.
 */
public final class GameApp extends GameHost {

	/**
	 * Used only by setOptionFlag, as the listener it registers with the sign-in helper.
	 */
	public static GameApp instance2;

	/**
	 * Null until stage 7 of advanceLoading, so calling unseal or seal on it any earlier throws
	 * NullPointerException.
	 */
	public static PacketVerifier saveData;

	/**
	 * Bit 0x40 turns on cloud sync through the sign-in helper. Stage 7 sets the default -129,
	 * which is ~128: every bit except 0x80 is set.
	 */
	public static int optionFlags;
	/**
	 * Both volumes default to 100 and are stored as single signed bytes, so they must stay within
	 * -128..127.
	 */
	public static int musicVolume;
	public static int effectVolume;

	public static boolean pendingReset;
	public static boolean started;
	public static boolean loadingDone;
	public static boolean shieldDevice;
	public static boolean gamepadMode;

	/**
	 * Holds the objects that findObject looks up by long key.
	 */
	public static final LongObjectMap objectCache = new LongObjectMap( 600 );

	/**
	 * Set at the start of stage 7. Until then update does nothing past disabling tracking, and
	 * once it is set advanceLoading returns true without running any stage.
	 */
	public boolean loaded;
	/**
	 * Written after format byte 5 in each cloud snapshot. handleEvent drops snapshots that carry
	 * this same key, so a device ignores the data it uploaded itself.
	 */
	public long sessionKey;
	/**
	 * Index of the next loading stage, from 0 to 7. A stage increments it only at its end, so a
	 * stage that throws is run again from its start on the next call.
	 */
	public int loadStage;
	/**
	 * When set, sizeKey packs the real screen size instead of the inherited key.
	 */
	public boolean extendedVersion;

	public static Object findObject( final long paramKey ) {

		// Key 0 never maps to an object and returns null without a lookup; a negative slot from
		// findSlot also means the key is absent.
		if ( paramKey == 0L ) return null;
		final LongObjectMap m = objectCache;
		final int i = m.findSlot( paramKey );
		return i >= 0 ? m.values[ i ] : null;
	}

	@Override
	public final int sizeKey() {

		// Width goes in the high 16 bits and height in the low 16, so height must stay below
		// 65536. Example: 1280x720 gives (1280 << 16) | 720 = 83886800.
		if ( extendedVersion ) return ( GameHost.width << 16 )
				| GameHost.height;
		return super.sizeKey();
	}

	@Override
	public final void configurationChanged() {

		final boolean q0 = Platform.hasFeature( 12 ),
				q1 = Platform.hasFeature( 2 ),
				q2 = Platform.hasFeature( 3 ),
				q3 = Platform.hasFeature( 5 ),
				q4 = Platform.hasFeature( 4 );

		// Gamepad mode is on whenever feature 12 is present. Otherwise it needs neither feature 2
		// nor 5 and at least one of 3 or 4. Example: only 3 gives true; 2 and 3 together give
		// false.
		gamepadMode = ( !q1 && !q3 && ( q2 | q4 ) ) | q0;

		shieldDevice = q0;
		// Also counts as the device when the platform model string equals a fixed model name.
		shieldDevice = q0 | "SHIELD".equals( Platform.deviceModel );

		{
			final int n = gamepadMode ? 0 : 2;
			// Only bits 1 and 2 (mask 6) of focusIndex change: they become 2 outside gamepad mode
			// and 0 inside it, and all other bits are kept. Example: 7 outside gamepad mode gives
			// (7 & ~6) | 2 = 3.
			Widget.focusIndex = ( Widget.focusIndex &~ 6 )
					| n;
		}

		BlankWidget.dirty2 = q2;

		UiTheme.applyTheme();

		final int frames = GameHost.frameCounter;
		// The activity is notified only when the frame counter has passed its recorded peak, so a
		// second change at the same count does not notify it again.
		GameHost.lastTouchCode = frames;
		final Activity activity2 = activity;
		if ( frames > activity2.peakFrames ) {

			activity2.peakFrames = frames;
			activity2.configurationChanged();
		}
	}

	@Override
	public final void update() {

		// Tracking is turned off on every call, even before loading has finished.
		activity.setTracking( false );

		if ( !loaded ) return;

		if ( GameHost.restoreBlocked ) return;

		requestRestore( GameController.instance,
				false );

		// The helper is used only when the cloud bit 0x40 is set, the helper is signed in and it
		// has flag 4; the same three checks appear in sendSaveData and setOptionFlag.
		GoogleSignInHelper helper =
				( optionFlags & 0x40 ) != 0
						? Platform.getSignInHelper()
						: null;
		if ( helper != null
				&& ( !helper.signedIn || !helper.hasFlag( 4 ) ) ) {

			helper = null;
		}
		if ( helper != null ) {

			// The listener is removed before it is added again, and then submitScore(1) starts the
			// exchange that handleEvent continues.
			helper.removeListener( this );
			helper.addListener( this );
			helper.submitScore( 1 );
		}
		{
			Activity activity2 = activity;
			final ScreenTransition transition = GameHost.transition;
			// while a transition runs, the incoming screen counts as current
			if ( activity2 == transition )
				activity2 = transition.incoming;
			// A GameScreen2 in state 1 is finished here, whether it is current or is the incoming
			// screen of a running transition.
			final GameScreen2 screen = GameScreen2.instance;
			if ( activity2 == screen && screen.state == 1 )
				screen.finishLevel( true );
		}
	}

	@Override
	public final void handleEvent(
			final int paramInt,
			final Object paramObject,
			final Object detail ) {

		// Events from any source other than the sign-in helper are ignored.
		if ( paramObject == Platform.getSignInHelper() ) {

			final GoogleSignInHelper h =
					Platform
							.getSignInHelper();
			switch ( paramInt ) {

				// Event 5 delivers a snapshot. Its kind chooses the receiver: 1 is the controller
				// and 2 is the battle screen. A null payload or a failed unseal skips the parse,
				// but the kind step below still runs.
				case 5: {

					final SignInEvent ev = (SignInEvent) detail;
					final int kind = ev.kind;
					final byte[] buf = ev.payload;
					if ( buf != null ) {
						final ByteBuffer2 in = saveData.unseal(
								buf );
						if ( in != null ) {
							try {

								// Formats above 5 are ignored. Formats 4 and 5 carry a session
								// key, and a key equal to ours drops the snapshot; formats 0 to 3
								// have no key and are always passed on. Any exception while
								// parsing is swallowed.
								final int op = in.readByte()
										& 0xff;

								// from format 4 on, a snapshot carries the session key of its writer
								if ( op <= 5 && ( op < 4
										|| in.readLong() != sessionKey ) ) {

									if ( kind == 1 ) {

										GameController.instance.onCloudData(
												in,
												op );
									} else if ( kind == 2 ) BattleScreen.INSTANCE.receiveRemoteState(
											in,
											op );
								}
							} catch ( final Exception ignored ) {
							}
						}
					}

					// After a kind 1 snapshot the helper is asked for the next one with
					// submitScore(2); any other kind ends the exchange by removing the listener.
					if ( kind == 1 )
						h.submitScore( 2 );
					else h.removeListener( this );
				}
					break;

				// Event 4 also ends the exchange.
				case 4:

					h.removeListener( this );
					break;

			}
		}

	}

	/**
	 * Factory keyed by the type ids read from asset tables. ChildHolder and BaseRecord results
	 * also store their own id, because several ids share one class (29 to 33, 86 and 87). An
	 * unknown id throws IllegalArgumentException and aborts the stage that is reading the table.
	 */
	public final Datum createObject( final int index ) {

		// Ids that are not listed, such as 0 to 2, 4, 5 or 10, reach the default branch and throw.
		switch ( index ) {
			case 3:
				return new PiecewiseCurve();
			case 6:
				return new FontGlyphs();
			case 7: {
				// A PaintFont starts with 64-entry line and segment arrays.
				final TextMetrics t = new PaintFont();
				t.lineData = new int[ 64 ];
				t.segmentData = new int[ 64 ];
				return t;
			}
			case 8:
				return new LayoutIndex();
			case 9:
				return new ProductListReader();
			case 12:
				return new SettingsMenu();
			case 13:
				return new ConfirmMenu();
			case 14:
				return new PurchaseScreen();
			case 15:
				return new CarouselMenu();
			case 16:
				return new GameData();
			case 22:
				return new TiledBackground();
			case 23: {
				final ChildHolder n = new TriggerPlacement();
				n.kind = (byte) index;
				return n;
			}
			case 24:
				return new IntroScreen();
			case 25:
				return new TextTable();
			case 26:
				return new MenuButton();
			case 27:
				return new ItemList();
			case 28: {
				final ChildHolder n = new EntityDef();
				n.kind = (byte) index;
				return n;
			}
			case 29:
			case 30:
			case 31:
			case 32:
			case 33: {
				final ChildHolder c = new ChildHolder();
				c.kind = (byte) index;
				return c;
			}
			case 34: {
				final ChildHolder n = new CountRecord();
				n.kind = (byte) index;
				return n;
			}
			case 35: {
				final ChildHolder n = new RecordWithFlag();
				n.kind = (byte) index;
				return n;
			}
			case 36: {
				final ChildHolder n = new StatsRecord();
				n.kind = (byte) index;
				return n;
			}
			case 37: {
				final ChildHolder n = new ItemRecord2();
				n.kind = (byte) index;
				return n;
			}
			case 38:
				return new AnimatedTile();
			case 39:
				return new Animator();
			case 40:
				return new MarkerNode();
			case 41:
				return new TimerNode();
			case 42:
				return new MapLayer();
			case 43:
				return new GameController();
			case 44:
				return new BattleScreen();
			case 46:
				return new GameScreen2();
			case 47:
				return new Board();
			case 48: {
				final ChildHolder n = new SpawnZone();
				n.kind = (byte) index;
				return n;
			}
			case 49:
				return new FrameTable();
			case 50:
				return new Vehicle();
			case 51:
				return new WaveTable();
			case 52:
				return new StatModifier();
			case 53:
				return new MapData();
			case 55:
				// The table's own entries use argument 0; stage 5 builds a separate instance with
				// argument 1 as the reader's library.
				return new ItemTableDatum( 0 );
			case 56:
				return new SelectionTable();
			case 58:
				return new PounceEnemy();
			case 59:
				return new Enemy();
			case 60:
				return new ChaserActor();
			case 61:
				return new Vehicle2();
			case 62:
				return new ChaseState();
			case 64:
				return new Projectile();
			case 65:
				return new HomingProjectile();
			case 67:
				return new Projectile2();
			case 68: {
				final StoreScreen s = new StoreScreen();
				// Starts with no selection (-1).
				s.selectedIndex = -1;
				return s;
			}
			case 72: {
				final SoundEffect s = new SoundEffect();
				s.priority = 3;
				return s;
			}
			case 73: {
				// lastIndex -1 means no track has been chosen yet.
				final MusicPlayer m = new MusicPlayer();
				m.selectionMode = 0;
				m.lastIndex = -1;
				return m;
			}
			case 74:
				return new UnitMover();
			case 76:
				return new SlotListData();
			case 78: {
				final LocalizedEntry t2 = new LocalizedEntry();
				// LocalizedEntry gets its id as a category like the BaseRecord cases, and also
				// starts with priority2 at -1.
				t2.priority2 = -1;
				// The cast through byte keeps the id unchanged, since every id used here is below
				// 128.
				t2.category = (short) (byte) index;
				return t2;
			}
			case 79: {
				final BaseRecord r = new GroupDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 80: {
				final BaseRecord r = new PairRecord();
				r.category = (short) (byte) index;
				return r;
			}
			case 81: {
				final BaseRecord r = new EmptyRecord();
				r.category = (short) (byte) index;
				return r;
			}
			case 82: {
				final BaseRecord r = new BonusDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 83: {
				final BaseRecord r = new EmptyDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 84: {
				final BaseRecord r = new ScoreDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 85: {
				final BaseRecord r = new LabelDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 86:
			case 87: {
				final BaseRecord r = new EntityRecord();
				r.category = (short) (byte) index;
				return r;
			}
			case 88: {
				final BaseRecord r = new ShortArrayDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 89: {
				final BaseRecord r = new ItemDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 90: {
				final BaseRecord r = new SpriteDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 91: {
				final BaseRecord r = new EmptyDatum2();
				r.category = (short) (byte) index;
				return r;
			}
			case 92: {
				final BaseRecord r = new IntDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 93: {
				final BaseRecord r = new SlotDatum();
				r.category = (short) (byte) index;
				return r;
			}
			case 94: {
				final BaseRecord r = new GroupRecord();
				r.category = (short) (byte) index;
				return r;
			}
			case 96:
				return new EntryRecord();
			case 98:
				return new CompositeCondition();
			case 99:
				return new ComparisonCondition();
			default:
				throw new IllegalArgumentException( "unknown type " + index );
		}
	}

	/**
	 * Runs at most one stage per call and reports whether all stages are done. The order matters:
	 * stage 0 builds AnimationSet.all, which stages 1 to 4 search by name. Stage 5 resolves fonts
	 * from the layouts loaded in stage 0, and stage 7 needs GameController.instance and
	 * BattleScreen.INSTANCE.
	 */
	public final boolean advanceLoading() {

		if ( loaded ) return true;
		switch ( loadStage ) {

			case 0: {
				app.menu.TextTable.load();
				// Asset 4096 starts with a set count n, followed by an index of n * 2 + 2 bytes
				// that is skipped because the sets are read in order.
				final BitStreamReader in = Platform.openReader(
						Assets.openAsset( 4096 ) );

				final int n = in.readShort();
				AnimationSet.all = new AnimationSet[ n ];
				in.skip( n * 2 + 2 );
				for ( int i = 0; i < n; ++i ) {
					final AnimationSet cAnimationSet0 =
							new AnimationSet();
					cAnimationSet0.name = in.readAscii();
					cAnimationSet0.baseIndex = in.readShort();
					// The stored count is the number of pairs, so frameIds holds two shorts per
					// entry. Stage 2 uses each pair as a texture width and height.
					final int count = in.readShort() * 2;
					in.readShortsInto( cAnimationSet0.frameIds = new short[ count ], 0, count );
					final String tag = GameRegistry.glTag;
					// sizes are rounded up to powers of two unless bit 2 is set
					if ( ( AppUtil.counter & 2 ) == 0 ) {
						for ( int i2 = 0; i2 < cAnimationSet0.frameIds.length; ++i2 ) {
							final short[] frameIds = cAnimationSet0.frameIds;
							frameIds[ i2 ] = (short) AppUtil
									.nextPowerOfTwo(
											frameIds[ i2 ] );
						}
					}
					// Each frame has a sprite index and four bounds shorts: x and y inside the
					// texture, then width and height.
					final int count2 = in.readShort();
					cAnimationSet0.frameSprites = new short[ count2 ];
					cAnimationSet0.frameBounds = new short[ count2 * 4 ];
					int maxFrame = 0;
					for ( int i3 =
							0; i3 < count2; ++i3 ) {
						final int count3 = in.readShort();
						in.readShortsInto( cAnimationSet0.frameBounds,
								i3 * 4, 4 );

						cAnimationSet0.frameSprites[ i3 ] = (short) count3;
						maxFrame = Math.max( maxFrame, count3 );
					}
					// Sized one past the largest sprite index, so every index read is a valid
					// slot. Example: indices 0, 3 and 2 give 4 slots.
					cAnimationSet0.sprites = new Actor[ maxFrame + 1 ];

					cAnimationSet0.loadedMask = 0;
					AnimationSet.all[ i ] = cAnimationSet0;
				}

				final IntRect intRect0 = TextLayout.measureResult;

				final AssetFile layoutFile = Assets.openAsset( 4098 );
				final AnimationSet glyphs = AnimationSet
						.findByName( "font" );
				// The glyph cache may be null when no set is named "font"; loadAll runs only when
				// the set exists.
				TextLayout.glyphCache = glyphs;

				if ( glyphs != null ) glyphs.loadAll();

				final BitStreamReader layoutIn = Platform.openReader( layoutFile );

				final int n3 = layoutIn.readShort();

				TextLayout.layouts = new TextLayout[ n3 ];

				final GameApp host = GameHost.instance;
				// Every layout is created from its type id before any of them reads its data.
				for ( int i = 0; i < n3; ++i )
					TextLayout.layouts[ i ] = (TextLayout) host.createObject(
							layoutIn.readShort() );

				{
					// Bit reads restart at the word array that follows the type ids.
					layoutIn.bitPosition = 0;
					layoutIn.bitWords = layoutIn.readIntArray();
				}

				for ( int i = 0; i < n3; ++i ) {
					final Datum datum = TextLayout.layouts[ i ];
					datum.readDatum( layoutIn );
				}

				// Drops the file bytes once every layout has read itself.
				layoutIn.data = null;

				++loadStage;

			}
				break;

			case 1: {
				( Actor.imageSet = AnimationSet
						.findByName( "image" ) ).loadAll();
				final AnimationSet set =
						Actor.imageSet;

				final int length = set.frameSprites.length;
				for ( int i = 0; i < length; ++i ) {
					set.getFrame( i );
				}
				++loadStage;
			}
				break;

			case 2: {
				final FixedBoundingBox boundingBox0 =
						TileMap.transformBuffer;
				final AssetFile assetFile = Assets.openAsset( 4114 );
				TileMap.animations = AnimationSet
						.findByName( "sprite" );

				final BitStreamReader in =
						Platform.openReader( assetFile );

				// Asset 4114 holds tile maps in the same form: a count, a skipped index, then one
				// record per map.
				final int n1 = in.readShort();
				TileMap.layerCache = new TileMap[ n1 ];
				in.skip( n1 * 2 + 2 );
				for ( int i = 0; i < n1; ++i ) {
					final TileMap cTileMap0 =
							new TileMap();
					cTileMap0.zOrder = -1;

					final int count = in.readShort();
					// Each tile uses six shorts: x, y, frame, x offset and y offset; the sixth is
					// not read here.
					final int count2 = in.readShort() * 6;
					in.readShortsInto( cTileMap0.tileData = new short[ count2 ], 0, count2 );
					final int n2 = in.readShort();
					if ( n2 > 0 ) {
						cTileMap0.spriteIndices = new short[ count * 2 ];
						cTileMap0.layerOffsets = new int[ n2 + 1 ];
						int maxCount = 0, offset = 0;
						for ( int i2 =
								0; i2 < n2; ++i2 ) {
							final int count3 = in.readShort();
							in.readShortsInto( cTileMap0.spriteIndices,
									offset,
									count3 );
							// Offsets count pairs, not shorts, and the extra entry at n2 marks the
							// end of the last layer. Example: layers of 4 and 6 shorts give {0, 2,
							// 5}, with extraCount 6 / 2 = 3.
							cTileMap0.layerOffsets[ i2
									] = offset / 2;
							offset += count3;
							maxCount = Math.max( maxCount,
									count3 );
						}
						cTileMap0.extraCount = maxCount / 2;
						cTileMap0.layerOffsets[
								n2 ] = offset / 2;
					}
					final int count4 = in.readShort();
					cTileMap0.tileIndices = new short[ count4 * 3 ];
					// Each name has three shorts in tileIndices, at position i3 * 3.
					cTileMap0.names = new String[ count4 ];
					for ( int i3 =
							0; i3 < count4; ++i3 ) {
						cTileMap0.names[ i3 ] =
								in.readAscii();
						in.readShortsInto( cTileMap0.tileIndices,
								i3
										* 3,
								3 );
					}

					// bounds of the tiles and sprite points; the results are not kept
					final int n6 = cTileMap0.tileData.length / 6;
					final short[] frameBounds = TileMap.animations.frameBounds;
					int minPointX = Integer.MAX_VALUE, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE,
							maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
					for ( int i4 =
							0; i4 < n6; ++i4 ) {
						final int n13 = i4
								* 6;
						final short[] tileData = cTileMap0.tileData;
						final short x = tileData[ n13 ];
						final short y = tileData[ n13 + 1 ];
						final int frame = tileData[ n13 + 2 ] * 4;
						final short w = frameBounds[ frame + 2 ];
						final short h = frameBounds[ frame + 3 ];
						minX = Math.min( minX, x );
						minY = Math.min( minY, y );
						maxX = Math.max( maxX, x + w );
						maxY = Math.max( maxY,
								y + h );
					}
					if ( cTileMap0.extraCount > 0 ) {
						final int n19 = cTileMap0.spriteIndices.length / 2;
						int minPointY = Integer.MAX_VALUE;
						int maxPointY = Integer.MIN_VALUE;
						int maxPointX = Integer.MIN_VALUE;
						int n20 = 0;
						for ( int i5 =
								0; i5 < n19; ++i5 ) {
							final short[] spriteIndices = cTileMap0.spriteIndices;
							final int next = n20 + 1;
							final short x = spriteIndices[ n20 ];
							n20 += 2;
							final short y = spriteIndices[ next ];
							minPointX = Math.min( minPointX, x );
							minPointY = Math.min( minPointY, y );
							maxPointX = Math.max( maxPointX,
									x );
							maxPointY = Math.max( maxPointY, y );
						}
					}
					TileMap.layerCache[ i ] = cTileMap0;
				}
				in.data = null;
				final int length = TileMap.layerCache.length;
				int n28 = 0, maxQuads = 0;
				for ( int i = 0; i < length; ++i ) {
					final int n30 = TileMap.layerCache[ i ].tileData.length / 6;
					maxQuads = Math.max( maxQuads, n30 );
					n28 += n30;
				}
				final GeometryData geometryData1 = new GeometryData();
				// Every tile becomes one quad of 4 vertices. Example: maps with 10 and 5 tiles
				// give 15 quads and 60 vertices.
				final int vertexCount = n28 * 4;
				geometryData1.allocate( vertexCount, 8338 );

				int n29 = 0;
				for ( int i = 0; i < length; ++i ) {

					final TileMap cTileMap2 = TileMap.layerCache[ i ];
					final short[] shortArray5 =
							cTileMap2.tileData;
					final AnimationSet animations = TileMap.animations;
					final short[] frameIds2 =
							animations.frameIds;
					final short[] frameSprites = animations.frameSprites;
					final short[] frameBounds = animations.frameBounds;
					final int length2 = shortArray5.length / 6;
					// The quads of one map sit next to each other, starting at the running vertex
					// count n29.
					int n41 = n29;
					for ( int i9 = 0; i9 < length2; ++i9 ) {

						final int n42 = i9 * 6;
						final short n43 = shortArray5[ n42 ];
						final short n44 = shortArray5[ n42 + 1 ];
						final short n45 = shortArray5[ n42 + 2 ];

						final short n46 = shortArray5[ n42 + 3 ];
						final short n47 = shortArray5[ n42 + 4 ];

						final int n48 = frameSprites[ n45 ] * 2;
						final short n49 = frameIds2[ n48 ];
						final short n50 = frameIds2[ n48 + 1 ];

						final int boundsIndex = n45 * 4;
						final short n51 = frameBounds[ boundsIndex ];
						final short n52 = frameBounds[ boundsIndex + 1 ];
						final short n53 = frameBounds[ boundsIndex + 2 ];

						final short n54 = frameBounds[ boundsIndex + 3 ];
						// The quad is placed at the tile position minus its offset and sized by
						// the frame bounds. UVs are the bounds divided by the texture size; for
						// example, bounds (64, 32, 16, 16) on a 256x128 texture give u
						// 0.25..0.3125 and v 0.25..0.375.
						final int a63 = n43 - n46;
						final int a64 = n44 - n47;
						final float textureWidth = n49;
						final float textureHeight = n50;
						geometryData1.setQuad( n41,
								a63,
								a64,
								a63 + n53,
								a64 + n54,
								n51 / textureWidth,
								n52 / textureHeight,
								( n51 + n53 ) / textureWidth,
								( n52 + n54 ) / textureHeight,
								-1 );
						n41 += 4;
					}

					// drawBase is the first vertex of this map in the shared buffer, and the next
					// map starts tiles * 4 vertices later.
					final int drawBase = cTileMap2.drawBase = n29;
					cTileMap2.cursor = 0;
					n29 = cTileMap2.tileData.length / 6 * 4 + drawBase;
				}
				( TileMap.spriteBatch = GameRegistry.createBuffer(
						vertexCount,
						8338 ) ).upload(
								geometryData1,
								0, 0,
								n29 );
				// The staging geometry is released once it has been copied into the created
				// buffer.
				geometryData1.release();
				++loadStage;
			}
				break;

			case 3: {
				final BoundingBox boundingBox1 =
						AnimatedMesh.boundsA;
				final AssetFile assetFile = Assets.openAsset( 4097 );
				// Created only once, so a retried stage keeps the existing filter.
				if ( ResampleFilter.figuresInstance == null ) ResampleFilter.figuresInstance = new ResampleFilter(
						1 );
				AnimatedMesh.figureSet = AnimationSet
						.findByName( "figure" );

				final BitStreamReader in =
						Platform.openReader( assetFile );

				{
					// Skips the index table, whose entry count comes first, and then loads the bit
					// words for the bit-level reads below.
					in.skip( in
							.readUnsignedShort() * 2 );

					in.bitPosition = 0;
					in.bitWords = in.readIntArray();
				}
				// The header holds eight ints and two shorts. Only the second int (largest cell
				// span) and the fourth (largest key range) size arrays; the other ints are read
				// only to move past them.
				in.readInt();
				final int maxFrameSpan = in.readInt();
				in.readInt();
				final int maxKeyRange = in.readInt();
				in.readInt();
				AnimatedMesh.spare = in.readShort();
				AnimatedMesh.cellStride = in.readShort();
				in.readInt();
				in.readInt();
				in.readInt();

				// Two ints per figure frame. Slot 1 is filled below from one table and slot 0
				// later from another.
				AnimatedMesh.vertexPairs = new int[ AnimatedMesh.figureSet.frameSprites.length * 2 ];
				// cellInfo has 7 ints per row and cells has 9 ints per cell.
				AnimatedMesh.cellInfo = new int[ maxKeyRange * 7 ];
				AnimatedMesh.cells = new int[ maxFrameSpan * 9 ];
				AnimatedMesh.keyTimes = in.readShortArray();

				final int floatCount = in.readVarLength();
				float[] keyValues;
				if ( floatCount == 0 ) {
					keyValues = BitStreamReader.FLOAT_ARRAY;
				} else {
					// big-endian 16.16 fixed point values
					final int start = in.position;
					final byte[] buffer = in.data;
					// The position moves past the whole block before decoding. The factor is
					// 1/65536; for example, bytes 00 01 80 00 give 98304, which is 1.5.
					in.position = floatCount * 4 + start;
					keyValues = new float[ floatCount ];
					for ( int i = 0; i < floatCount; ++i ) {
						final int p = i * 4 + start;
						final int high = buffer[ p ] << 24 | ( buffer[ p + 1 ] & 0xff ) << 16;
						keyValues[ i ] = ( ( buffer[ p + 2 ] & 0xff ) << 8 | high
								| buffer[ p + 3 ] & 0xff ) * 1.5258789e-05F;
					}
				}
				AnimatedMesh.keyValues = keyValues;
				AnimatedMesh.channelOps = in.readShortArray();
				AnimatedMesh.channelIndex = in.readShortArray();

				{

					// Run-length data for slot 8 of each cell. A negative byte skips (b & 0x7f) +
					// 1 cells; any other byte stores its count in the top byte and the running
					// total below. Example: 3, then -126, then 2 gives cell 0 = 3 << 24 | 0, skips
					// 3 cells, and gives cell 4 = 2 << 24 | 3.
					final int runningCount = in.readVarLength();

					final int[] iArray = AnimatedMesh.cells;
					int d = 0, a3 = 0;
					for ( int r = 0; r < runningCount; ++r ) {

						final int a = in.readByte();
						if ( a < 0 ) {
							d = ( a & 0x7f ) + 1 + d;
						} else {
							iArray[ d * 9 + 8 ] = a << 24
									| a3;
							++d;
							a3 += a;
						}
					}
				}

				AnimatedMesh.rangeStarts = in.readShortArray();

				AnimatedMesh.scratchInts = in.readIntArray();
				AnimatedMesh.pointXY = in.readShortArray();

				{
					final int card = in.readShort();
					final int[] vertexPairs = AnimatedMesh.vertexPairs;
					for ( int i = 0; i < card; ++i ) {

						vertexPairs[ in.readUnsignedShort() * 2 + 1 ] = in
								.readInt();
					}
				}

				// Both tables pack count << 16 with the running start of that entry. Example:
				// counts 2 and 3 give {2 << 16 | 0, 3 << 16 | 2}.
				final int tempCount = in.readUnsignedShort();
				final int[] tempA = new int[ tempCount ];
				int a = 0;
				for ( int ai =
						0; ai < tempCount; ++ai ) {
					final int card = in.readUnsignedShort();
					tempA[ ai ] = ( card << 16 ) | a;
					a += card;
				}
				final int lookupCount = in.readUnsignedShort();
				final int[] lookup = new int[ lookupCount ];
				int n5 = 0;
				for ( int la =
						0; la < lookupCount; ++la ) {
					final int card = in.readUnsignedShort();
					lookup[ la ] = ( card << 16 ) | n5;
					n5 += card;
				}
				AnimatedMesh.tempA = tempA;
				AnimatedMesh.lookup = lookup;

				{
					final int card = in.readUnsignedShort();
					for ( int i = 0; i < card; ++i ) {
						final int index = in.readUnsignedShort();
						final int n7 = in.readInt();

						// Entries whose index is 65535 are read and discarded.
						if ( index != 65535 ) {
							AnimatedMesh.vertexPairs[ index * 2 ] = n7;
						}
					}
				}
				final int count8 =
						in.readUnsignedShort();
				final AnimatedMesh[] instances =
						new AnimatedMesh[ count8 ];

				for ( int i = 0; i < count8; ++i ) {
					final AnimatedMesh cAnimatedMesh0 =
							new AnimatedMesh();
					cAnimatedMesh0.meshId = (short) i;
					instances[ i ] = cAnimatedMesh0;
					final int[] scratchInts = AnimatedMesh.scratchInts;
					cAnimatedMesh0.rangeOffset = scratchInts[ i * 2 ];
					// Bits 24..31 of duration hold this mesh's key count, and the low 24 bits hold
					// where its keys start in rangeStarts.
					cAnimatedMesh0.duration = scratchInts[ i * 2 + 1 ];
					cAnimatedMesh0.firstFrame = (short) in.readUnsignedShort();
					cAnimatedMesh0.lastFrame = (short) in.readUnsignedShort();
					cAnimatedMesh0.repeats = (short) in.readUnsignedShort();

					// The running bankIndex and frameSpan give each mesh its own slice of cellInfo
					// and cells. They advance by rows * 7 and cells * 9 below, so the slices
					// follow each other.
					cAnimatedMesh0.baseOffset = AnimatedMesh.bankIndex;
					cAnimatedMesh0.cellBase = AnimatedMesh.frameSpan;
					final int a4 = in.readUnsignedShort();
					final int count10 = in.readUnsignedShort();
					final int[] agStart = AnimatedMesh.vertexPairs;
					final int[] agEnd = AnimatedMesh.cells;

					int n15 = 0, a53 = 0, a54 = 0, a55 = 0, cellIdx = cAnimatedMesh0.cellBase;

					for ( int j = 0; j < count10; ++j, cellIdx += 9 ) {

						// Nine presence bits choose which optional fields follow. A missing field
						// takes the default written next to it.
						final int cBits = in.readBits( 9 );

						final int pairIndex = ( cBits & 1 ) != 0
								? in.readUnsignedByte()
								: -1;
						int cellFlags = ( cBits & 2 ) != 0
								? in.readUnsignedByte()
								: 0;
						final int rowIndex = in.readUnsignedShort();
						final int n18 = in.readShort();
						final int n19 = in.readShort();

						final int v1 = ( cBits & 4 ) != 0 ? in.readInt() : -1;
						final int v2 = ( cBits & 8 ) != 0 ? in.readByte() : 0;
						final int v3 = ( cBits & 0x10 ) != 0 ? in.readInt() : 65536;
						final int v4 = ( cBits & 0x20 ) != 0 ? in.readInt() : 65536;
						final int v5 = ( cBits & 0x40 ) != 0 ? in.readInt() : 0;
						final int v6 = ( cBits & 0x80 ) != 0 ? in.readInt() : 0;
						final int v7 = ( cBits & 0x100 ) != 0 ? in.readInt() : 0;

						// a55 counts cells with flag 0x2, which get scratch data below. n15 counts
						// cells with flag 0x80, which are stored as flags and left out when quads
						// are counted.
						a55 += cellFlags >> 1 & 1;

						n15 += cellFlags >> 7 & 1;

						if ( ( cellFlags & 0x10 ) == 0 ) {

							final int weightCount = agStart[ rowIndex * 2 + 1 ]
									>> 24 & 0xff;
							int weighted = weightCount > 0 ? 1 : 0;
							a53 += weighted;
							a54 += weightCount;
							// With weights, weighted goes from 1 to 0 and the mask adds nothing.
							// Without weights it goes from 0 to -1, whose bits include 0x10.
							weighted--;
							// cells without weights get flag 0x10
							cellFlags |= weighted & 0x10;
						}

						// The low 16 bits hold the row, the next 8 hold the flags and the top 8
						// hold the pair index; -1 fills the top byte.
						agEnd[ cellIdx ] = pairIndex << 24 | cellFlags << 16 | rowIndex;
						// The two offsets keep 12 bits each and are sign-extended again when read
						// later. Example: -3 is stored as 0xFFD and comes back as -3.
						agEnd[ cellIdx + 1
								] = v2 << 24 | ( n18 & 0xfff ) << 12 | n19 & 0xfff;
						agEnd[ cellIdx + 2 ] = v1;
						agEnd[ cellIdx + 3 ] = v3;
						agEnd[ cellIdx + 4 ] = v4;
						agEnd[ cellIdx + 5 ] = v5;
						// v6 goes into slot 7 and v7 into slot 6.
						agEnd[ cellIdx + 7
								] = v6;
						agEnd[ cellIdx + 6 ] = v7;
					}

					cAnimatedMesh0.frameCount = (short) a4;
					cAnimatedMesh0.cellCount = (short) count10;
					cAnimatedMesh0.flags = (short) n15;

					{

						// Each of the three packed fields holds a count in the top byte and a
						// start in the low 24 bits. The starts come from running totals: depth
						// grows by weighted cells, height by weighted cells times keys, and
						// endIndex by 0x2 cells times keys. Example: 2 weighted cells, 3 keys and
						// height 10 give stateIndex 2 << 24 | 10, and height becomes 16.
						final int count11 = cAnimatedMesh0.duration >> 24
								& 0xff;
						final int depth = AnimatedMesh.depth;
						cAnimatedMesh0.colorFlags = a53
								<< 24 | depth;
						final int height = AnimatedMesh.height;
						cAnimatedMesh0.stateIndex = a54
								<< 24 | height;
						final int endIndex = AnimatedMesh.endIndex;
						cAnimatedMesh0.playhead = a55
								<< 24 | endIndex;
						AnimatedMesh.bankIndex = a4
								* 7 + AnimatedMesh.bankIndex;
						AnimatedMesh.frameSpan = count10
								* 9 + AnimatedMesh.frameSpan;
						AnimatedMesh.depth = depth +
								a53;
						AnimatedMesh.height = a53 * count11 + height;
						AnimatedMesh.endIndex = count11 * a55 + endIndex;
					}
				}

				// Consecutive meshes get category i, with lookup count i meshes in each group. The
				// counts must not add up to more than count8.
				int index2 = 0;
				for ( int i = 0; i < lookupCount; ++i ) {

					final int count = lookup[ i ] >> 16;
					for ( int n28 = 0; n28 < count; ++n28 ) {

						instances[ index2 ].category = (short) i;
						++index2;
					}
				}
				AnimatedMesh.instances = instances;
				in.data = null;

				final int spare = AnimatedMesh.spare;
				// One bit for each of the spare + 1 entries, rounded up to whole ints. Example: 31
				// gives 1 int and 32 gives 2.
				AnimatedMesh.dirtyBits = new int[ ( spare
						+ 32 ) / 32 ];
				final int count16 = ( spare
						+ 1 ) * AnimatedMesh.cellStride;
				// Each of the (spare + 1) * cellStride entries has 2 ints of edge info and 8
				// floats of vertex data.
				AnimatedMesh.edgeInfo = new int[ count16 * 2 ];
				AnimatedMesh.vertexData = new float[ count16 * 8 ];
				AnimatedMesh.indexBuffer = new int[ AnimatedMesh.depth ];

				AnimatedMesh.weights = new float[ AnimatedMesh.height
						* 6 ];

				final int scratchTotal =
						AnimatedMesh.endIndex;
				// Allocated only when some mesh has cells with flag 0x2.
				if ( scratchTotal > 0 ) AnimatedMesh.scratch = new float[
						scratchTotal * 6 ];
				int n36 = 0;
				for ( int i = 0; i < AnimatedMesh.instances.length; ++i ) {
					final AnimatedMesh cAnimatedMesh1 = AnimatedMesh.instances[ i ];
					final short frameCount = cAnimatedMesh1.frameCount;
					// Quads are counted as cells minus flag 0x80 cells, times frames; each quad
					// takes 4 vertices.
					n36 += ( cAnimatedMesh1.cellCount
							- cAnimatedMesh1.flags )
							* frameCount;
				}
				final GeometryData geometryData2 = new GeometryData();
				geometryData2.allocate( n36 * 4, 559508 );
				int n39 = 0;
				for ( int i = 0; i < count8; ++i ) {
					final AnimatedMesh e = AnimatedMesh.instances[ i ];
					e.updateBounds();
					// emitQuads writes this mesh's quads from vertex n39 onward and returns the
					// next free vertex.
					n39 = e.emitQuads( geometryData2,
							n39,
							0 );
					final int n40 = e.colorFlags >> 24;

					final short[] rangeStarts = AnimatedMesh.rangeStarts;

					final int duration = e.duration;
					final int count18 = duration >> 24
							& 0xff;
					final int rangeLookupBase = duration & 0xffffff;

					final int[] cellInfo = AnimatedMesh.cellInfo;
					// Rows a18 to a20 - 1 of each key range get slot 4 set to key << 24 | a18 <<
					// 12 | a20. Example: key 1 with rows 4..9 stores 0x01004009 in rows 4 to 8;
					// the last key has no range of its own.
					final int lastKey = count18 - 1;
					for ( int j =
							0; j < lastKey; ++j ) {
						final int index3 = rangeLookupBase + j;
						final short a18 = rangeStarts[ index3 ];
						final short a20 = rangeStarts[ index3 + 1 ];
						int n43 = a18 * 7 + e.baseOffset;
						final int packed = j << 24 | a18 << 12 | a20;
						for ( int rc1 = a18; rc1 < a20; ++rc1 ) {
							cellInfo[ n43 + 4 ] = packed;
							n43 += 7;
						}
					}

					if ( n40 != 0 ) {
						final int first =
								e.colorFlags & 0xffffff;
						final int n49 =
								( e.stateIndex & 0xffffff ) * 6;

						final int[] indexBuffer = AnimatedMesh.indexBuffer;
						final float[] weights = AnimatedMesh.weights;
						final int[] iArray29 = AnimatedMesh.vertexPairs;
						final int[] cells = AnimatedMesh.cells;
						final int n53 = n40 * 6;
						int n55 = e.cellBase;
						int n56 = 0;
						for ( int n54 = 0; n54 < e.cellCount; ++n54, n55 += 9 ) {

							final int n57 = cells[ n55 ];

							// Only weighted cells (flag 0x10 clear) get an index entry and weight
							// data; n56 numbers them.
							if ( ( n57 >> 16 & 0x10 ) == 0 ) {

								final int n58 = cells[ n55 + 1 ];
								final int n59 = ( n57
										& 0xffff ) * 2;
								final int vertexPair = iArray29[ n59 ];

								indexBuffer[ first + n56 ] = iArray29[ n59 + 1 ];

								// vertexData holds 8 floats per cell per frame, at (frame *
								// cellStride + cell) * 8. The first key reads the frame given by
								// rangeStarts at this mesh's key start.
								final int n61 = ( rangeStarts[ rangeLookupBase
										] * AnimatedMesh.cellStride + n54 ) * 8;

								final int n62 = n56 * 6 + n49;
								final float[]
										vertexData = AnimatedMesh.vertexData;
								final float a21 = vertexData[ n61 + 2 ],
										a22 = vertexData[ n61 + 3 ],
										a23 = vertexData[ n61 ],
										a24 = vertexData[ n61 + 1 ],
										a25 = vertexData[ n61 + 7 ];
								float a26 = vertexData[ n61 + 6 ];
								// The point comes from the two shorts in slot 0 of the pair, minus
								// the cell's sign-extended 12-bit offsets.
								final float a27 = (short) ( vertexPair >> 16 ) - ( n58 << 8
										>> 20 );
								final float a28 = (short) ( vertexPair &
										0xffff ) - ( n58 << 20 >> 20 );
								AnimatedMesh.populateFrameData(
										weights,
										n62,
										a27,
										a28,
										a21,
										a22,
										a25,
										a26,
										a23,
										a24 );
								int n63 = n62 + n53;
								// Each later key writes n40 * 6 floats further on, and its frame
								// wraps by frameCount.
								for ( int step2 = 1; step2 < count18; ++step2 ) {

									final int n65 = ( rangeStarts[ rangeLookupBase
											+ step2 ] % e.frameCount * AnimatedMesh.cellStride + n54
													) * 8;

									final float[] keyData = AnimatedMesh.vertexData;
									final float a30 = keyData[ n65 + 2 ],
											a31 = keyData[ n65 + 3 ],
											a32 = keyData[ n65 ],
											a33 = keyData[ n65 + 1 ],
											a34 = keyData[ n65 + 7 ];
									// keep the angle continuous between keys
									a26 += AppUtil.angleDelta( a26, keyData[ n65 + 6 ] );

									AnimatedMesh.populateFrameData(
											weights,
											n63,
											a27,
											a28,
											a30,
											a31,
											a34,
											a26,
											a32,
											a33 );
									n63 += n53;
								}
								++n56;
							}
						}
					}

					final int playhead = e.playhead;
					final int counter6 = playhead >> 24;
					// For each cell with flag 0x2, scratch gets 6 floats per key, in the order x,
					// y, slots 2 and 3, the unwrapped angle, then slot 7. Keys are counter6 * 6
					// floats apart.
					if ( counter6 != 0 ) {
						final int[] cells2 = AnimatedMesh.cells;
						final int n30 = ( playhead
								& 0xffffff ) * 6;
						final float[] scratch2 = AnimatedMesh.scratch;
						final short[] array = AnimatedMesh.rangeStarts;

						final int duration2 = e.duration;
						final int keyCount = duration2 >> 24 & 0xff;
						final int count22 = 0xffffff & duration2;
						final short count21 = e.cellCount;

						final int n32 = counter6 * 6;
						int index5 = e.cellBase;
						int val = 0;
						for ( int n34 = 0; n34 < count21; ++n34, index5 += 9 ) {

							if ( ( cells2[ index5
									] >> 16 & 0x2 ) != 0 ) {

								final int tt = ( array[ count22 ] * AnimatedMesh.cellStride + n34
										) * 8;

								final int n35 = val * 6 + n30;
								++val;

								final float[] vertexData = AnimatedMesh.vertexData;
								final float v1 = vertexData[ tt + 2 ],
										v2 = vertexData[ tt + 3 ],
										v3 = vertexData[ tt + 7 ],
										v5 = vertexData[ tt ],
										v6 = vertexData[ tt + 1 ];
								float a38 = vertexData[ tt + 6 ];
								scratch2[ n35 ] = v5;
								scratch2[ n35 + 1 ] = v6;
								scratch2[ n35 + 2 ] = v1;
								scratch2[ n35 + 3 ] = v2;
								scratch2[ n35 + 5 ] = v3;
								scratch2[ n35 + 4 ] = a38;
								int reference2 = n35 + n32;
								for ( int step2 = 1; step2 < keyCount; ++step2 ) {
									final int tt2 = ( array[ count22 + step2 ] % e.frameCount
											* AnimatedMesh.cellStride + n34 ) * 8;
									final float[] keyData = AnimatedMesh.vertexData;
									final float f3 = keyData[ tt2 + 2 ],
											f4 = keyData[ tt2 + 3 ],
											f5 = keyData[ tt2 ],
											f6 = keyData[ tt2 + 1 ],
											f7 = keyData[ tt2 + 7 ];

									// Same angle unwrapping as for the weight data above.
									a38 += AppUtil.angleDelta( a38, keyData[ tt2 + 6 ] );

									scratch2[ reference2
											] = f5;
									scratch2[ reference2
											+ 1 ] = f6;
									scratch2[ reference2
											+ 2 ] = f3;
									scratch2[ reference2
											+ 3 ] = f4;
									scratch2[ reference2
											+ 5 ] = f7;
									scratch2[ reference2
											+ 4 ] = a38;
									reference2 += n32;
								}
							}
						}
					}
				}
				( AnimatedMesh.paintB = GameRegistry.createBuffer(
						n39,
						559508 ) ).upload(
								geometryData2,
								0, 0,
								n39 );
				geometryData2.release();

				// The index buffer is sized from AnimatedMesh.maxSpan.
				AnimatedMesh.paintA = GameRegistry.createIndexBuffer( AnimatedMesh.maxSpan );

				++loadStage;
			}
				break;

			case 4: {
				// The set is looked up again only when it is missing, then every figure frame is
				// loaded.
				if ( AnimatedMesh.figureSet == null ) AnimatedMesh.figureSet = AnimationSet
						.findByName( "figure" );

				AnimatedMesh.figureSet.loadAll();
				++loadStage;
			}
				break;

			case 5: {
				final AssetFile assetFile = Assets.openAsset( 4099 );

				final ItemTableDatum PowerEntry = new ItemTableDatum( 1 );
				final BitStreamReader in =
						Platform.openReader( assetFile );

				final int n1 = in.readUnsignedShort();

				// Asset 4099 holds the shared datum table. Every datum is created from its type id
				// before any of them reads its data.
				final Datum[] refArray = new Datum[ n1 ];
				for ( int i = 0; i < n1; ++i ) {
					final int type = in.readShort();
					refArray[ i ] = GameHost.instance.createObject( type );
				}
				{
					in.bitPosition = 0;
					in.bitWords = in.readIntArray();
				}

				// The reader holds the table and the library only while the datums read
				// themselves; both are cleared afterwards.
				in.datums = refArray;
				in.datumLibrary = PowerEntry;

				for ( int i = 0; i < n1; ++i ) {
					refArray[ i ].readDatum( in );
				}

				in.datums = null;
				in.datumLibrary = null;
				in.bitWords = null;

				Datum.table = refArray;
				in.data = null;

				// Fonts are layouts looked up by id; id 3 serves as both baseFont and footerFont.
				UiTheme.smallFont = LayoutIndex.findLayout( 1 );
				UiTheme.boldFont = LayoutIndex.findLayout( 2 );
				UiTheme.baseFont = LayoutIndex.findLayout( 3 );
				UiTheme.altFont = LayoutIndex.findLayout( 4 );
				UiTheme.footerFont = LayoutIndex.findLayout( 3 );
				UiTheme.iconFont = LayoutIndex.findLayout( 5 );
				UiTheme.buttonFont = LayoutIndex.findLayout( 6 );
				UiTheme.hintFont = LayoutIndex.findLayout( 7 );

				Math.min( GameHost.width, GameHost.height );

				UiTheme.compact = Platform.hasFeature( 5 );
				final LayoutParams m1 = new LayoutParams();
				UiTheme.layout = m1;
				m1.paddingLeft = 60;
				m1.paddingRight = 70;
				m1.alignY = 5;
				m1.alignX = 5;
				UiTheme.applyTheme();
				++loadStage;
			}
				break;

			case 6: {

				// For each effect, the top byte of packedRange is its number of variants and the
				// low 16 bits are its first player slot.
				for ( SoundEffect e = SoundEffect.head; e != null; e = e.next ) {

					final int e2 = e.packedRange >> 24;

					for ( int sound = 0; sound < e2; ++sound ) {

						final int first = e.packedRange & 0xffff;
						final Sound[] players = SoundEffect.players;
						final int index = first + sound;
						// Slots already filled are skipped, so a retried stage does not load them
						// twice.
						if ( players[ index ] == null ) {
							final short s = SoundEffect.sampleIds[ index ];
							// Sample ids are offset by 3072 to index the pool, so players with the
							// same sample id share one loaded Sound.
							final int v1 = s - 3072;
							final Sound[] pool = SoundEffect.pool;
							Sound p = pool[ v1 ];
							if ( p == null ) {
								final AssetFile asset = Assets.openAsset( s );
								final MainActivity activity2 = Platform.activity;
								p = SoundSystem.createSound(
										1,
										asset );

								pool[ v1 ] = p;
							}
							p.setLooping( e.looping );
							players[ index ] = p;
						}
					}
				}

				// Clearing the list head means this stage will not go over these effects again.
				SoundEffect.head = null;

				++loadStage;
			}
				break;

			case 7: {
				loaded = true;

				final PacketVerifier c = new PacketVerifier();
				// The verifier's buffer is the backing array of its own 4096-byte stream.
				c.buffer = (byte[]) ( c.stream = new ByteBuffer2( 4096 ) ).data;

				final DigestEngine engine = new DigestEngine();
				final int n4 = Settings.version;

				final byte[] key = new byte[ 6 ];
				for ( int i =
						0; i < 6; ++i ) {
					// The key bytes come from a fixed ASCII string.
					key[ i ] = (byte) ( "SECRET".charAt( i ) & 0xff );
				}

				// HMAC pads over the save key
				final HmacState hmac = new HmacState();
				hmac.hasher = engine;
				hmac.keyHash = new byte[ 32 ];
				final byte[] innerPad = hmac.innerPad = new byte[ 64 ];
				final byte[] outerPad = hmac.outerPad = new byte[ 64 ];
				final MainActivity mainActivity = Platform.activity;
				// Only the first 6 bytes of each 64-byte pad hold the key; the rest stay zero
				// before the XOR with 0x36 and 0x5c.
				System.arraycopy( key, 0, innerPad, 0, 6 );
				System.arraycopy( key, 0, outerPad, 0, 6 );

				for ( int j = 0; j < 64; ++j ) {
					hmac.innerPad[ j ] ^= 0x36;
					hmac.outerPad[ j ] ^= 0x5c;
				}

				final DigestEngine hasher = hmac.hasher;
				// The hasher starts primed with the inner pad.
				hasher.reset();
				final byte[] pad = hmac.innerPad;
				hasher.update( pad, pad.length );
				c.hasher = hmac;

				saveData = c;

				sessionKey = AppUtil.hashString( Platform.deviceId )
						^ Platform.deviceSalt;

				// Defaults, kept if no save can be read.
				optionFlags = -129;
				musicVolume = 100;
				effectVolume = 100;
				{

					final byte[] primary = Platform.loadSave( 1 );
					// Save slot 1 is used first, and slot 0 when slot 1 is empty.
					final byte[] data = primary == null ? Platform.loadSave( 0 ) : primary;

					final ByteBuffer2 in = saveData.unseal(
							data );
					// With no readable save, the controller starts from initUi with no data and
					// format 5, and the battle screen is reset to a fresh round.
					if ( in == null ) {
						GameController.instance.initUi( null, 5 );
						final BattleScreen cBattleScreen = BattleScreen.INSTANCE;
						cBattleScreen.initUi();
						cBattleScreen.initUi();
						cBattleScreen.stats.reset();
						cBattleScreen.state = 0;
						cBattleScreen.startTime = System
								.currentTimeMillis();
						final ByteBuffer2 saveBuffer = cBattleScreen.saveBuffer;
						saveBuffer.clear();
						saveBuffer.limit = saveBuffer.position;
						saveBuffer.position = 0;
						cBattleScreen.level = 0;
						cBattleScreen.roundScore = 0;
						cBattleScreen.misses = 0;
						cBattleScreen.shotCount = 0;

						cBattleScreen.pickTargets(
								cBattleScreen.activeTargets,
								0 );
					} else {
						try {
							restoreState( in, in.readByte()
									& 0xff );
						} catch ( final Exception cm ) {

							// A save that fails to parse starts a new game and resets the battle
							// screen in the same way.
							GameController.instance.newGame( true );
							final BattleScreen cBattleScreen = BattleScreen.INSTANCE;
							cBattleScreen.initUi();
							cBattleScreen.stats.reset();
							cBattleScreen.state = 0;
							final MainActivity mainActivity2 = Platform.activity;
							cBattleScreen.startTime = System
									.currentTimeMillis();
							final ByteBuffer2 saveBuffer = cBattleScreen.saveBuffer;
							saveBuffer.clear();
							saveBuffer.limit = saveBuffer.position;
							saveBuffer.position = 0;
							cBattleScreen.level = 0;
							cBattleScreen.roundScore = 0;
							cBattleScreen.misses = 0;
							cBattleScreen.shotCount = 0;

							cBattleScreen.pickTargets(
									cBattleScreen.activeTargets,
									0 );
						}
					}
				}
				{

					// The volumes are applied after restoring, so saved values take effect.
					AudioManager.setMusicVolume( musicVolume );
					AudioManager.setEffectVolume( effectVolume );
					MusicPlayer.setMusicEnabled( musicVolume );
				}

				{

					final GameController cls =
							GameController.instance;

					// Unless the tier is 3, billing is opened if it is not already open. The next
					// restore time is set 300000 ms (5 minutes) ahead.
					if ( cls.getTier() != 3 ) {

						final BillingService a46 = Platform.getBillingService();

						if ( a46 != null && !a46
								.isOpen() ) {

							GameHost.nextRestoreTime = System
									.currentTimeMillis()
									+ 300000L;
							a46.ensureListener( cls );
							a46.open();
						}
					}
				}

				// The state was just loaded, so nothing is waiting to be saved.
				dirty = false;
				++loadStage;
			}
				break;

			default:
				break;
		}

		// The last stage raises the counter to 8, so only a call that has run every stage returns
		// true here.
		return loadStage > 7;
	}

	/**
	 * Rebuilds the render passes and the layout for the size key, which ScreenTransition calls
	 * once extendedVersion is cleared after loading.
	 */
	public final void reload() {

		refreshLayout();
		configurationChanged();
	}

	public final void dispatchMenuEvent() {

		// Plays a random variant of effect 1191.
		SoundEffect.playRandomVariant( 1191 );
	}

	public final void restoreState(
			final ByteBuffer2 in,
			final int version ) {

		// The field order matches what persistState writes after the format byte.
		musicVolume = in.readByte();
		effectVolume = in.readByte();

		// Formats up to 2 stored the flags in one byte and always get 0x20 set. Example: 0x41
		// becomes 0x61.
		if ( version <= 2 ) optionFlags = in.readUnsignedByte()
				| 0x20;
		else optionFlags = in.readShort();

		// The review fields exist only from format 5 on.
		if ( version >= 5 ) {
			lastReviewDay = in.readInt();
			reviewCount = in.readByte();
			reviewVersion = in.readShort();
		}

		// each section is prefixed with its length
		final int i = in.limit;
		final int controllerLength = in.readShort();
		// Each reader gets a limit at the end of its own section, and the outer limit is restored
		// before the next length is read.
		in.limit = in.position + controllerLength;

		GameController.instance.initUi( in, version );

		in.limit = i;
		final int battleLength = in.readShort();
		in.limit = in.position + battleLength;

		final BattleScreen m = BattleScreen.INSTANCE;
		m.initUi();
		// An empty battle section resets the battle screen to a fresh round instead of loading it.
		if ( in.remaining() == 0 ) {
			m.initUi();
			m.stats.reset();
			m.state = 0;
			final MainActivity mainActivity = Platform.activity;
			m.startTime = System.currentTimeMillis();
			final ByteBuffer2 saveBuffer = m.saveBuffer;
			saveBuffer.clear();
			saveBuffer.limit = saveBuffer.position;
			saveBuffer.position = 0;
			m.level = 0;
			m.roundScore = 0;
			m.misses = 0;
			m.shotCount = 0;
			m.pickTargets( m.activeTargets, 0 );
		} else m.loadState( in, version );
	}

	/**
	 * Sends up to two snapshots: kind 1 holds the controller bytes and kind 2 the battle state.
	 * Each starts with 4 bytes not written here, format byte 5 and the session key, so handleEvent
	 * can drop its own uploads.
	 */
	public final void sendSaveData() {

		GoogleSignInHelper h =
				( optionFlags & 0x40 ) != 0
						? Platform
								.getSignInHelper()
						: null;

		if ( h != null
				&& ( !h.signedIn || !h.hasFlag( 4 ) ) ) {

			h = null;
		}

		if ( h == null ) return;

		// The controller snapshot is skipped while the controller is still waiting for a load.
		if ( !GameController.instance.loadPending ) {
			final PacketVerifier verifier = saveData;
			final byte[] buffer = verifier.buffer;
			final int length = buffer.length;
			final ByteBuffer2 out = verifier.stream;
			out.data = buffer;
			out.position = 0;
			out.limit = length;
			out.skip( 4 );
			out.writeByte( 5 );
			out.writeLong( sessionKey );

			final GameController g =
					GameController.instance;
			final ByteBuffer2 saveBuffer = g.saveBuffer;
			final int len = saveBuffer.position;
			if ( len != 0 ) {
				final int start = out.position;
				out.writeBytes( (byte[]) saveBuffer.data, 0,
						len );
				// The copied controller bytes are passed in place through xorWithRandomStream with
				// the controller's saveKey.
				AppUtil.xorWithRandomStream(
						g.saveKey, (byte[]) out.data, start,
						len );
			}
			saveData.seal();

			h.saveSnapshot( (byte[]) out.data,
					1,
					out.position );
		}
		// The battle snapshot is built in the same buffer once the first has been passed to
		// saveSnapshot. It is skipped while the battle screen is waiting for a load.
		if ( !BattleScreen.INSTANCE.pendingLoad ) {
			final PacketVerifier verifier = saveData;
			final byte[] buffer = verifier.buffer;
			final int length = buffer.length;
			final ByteBuffer2 out = verifier.stream;
			out.data = buffer;
			out.position = 0;
			out.limit = length;
			out.skip( 4 );
			out.writeByte( 5 );
			out.writeLong( sessionKey );
			BattleScreen.INSTANCE.saveState( out );
			saveData.seal();
			h.saveSnapshot( (byte[]) out.data,
					2,
					out.position );
		}
	}

	/**
	 * The layout is 4 unwritten bytes, format 5, volumes, flags, the review fields, then the
	 * controller and battle sections. Each section has a 2-byte length that is patched in after it
	 * is written.
	 */
	public final void persistState() {

		boolean written = true;
		// Cleared first; a failed write sets it again so a later call retries.
		dirty = false;

		final PacketVerifier verifier = saveData;
		final byte[] buffer = verifier.buffer;
		final int length = buffer.length;
		final ByteBuffer2 b = verifier.stream;
		b.data = buffer;
		b.position = 0;
		b.limit = length;

		b.skip( 4 );
		b.writeByte( 5 );

		b.writeByte( musicVolume );
		b.writeByte( effectVolume );
		b.writeShort( optionFlags );
		b.writeInt( lastReviewDay );
		b.writeByte( reviewCount );
		b.writeShort( reviewVersion );
		final int p = b.position;
		b.skip( 2 );
		{

			final GameController g =
					GameController.instance;
			final ByteBuffer2 saveBuffer = g.saveBuffer;
			final int len = saveBuffer.position;
			if ( len != 0 ) {
				final int start = b.position;
				b.writeBytes( (byte[]) saveBuffer.data, 0,
						len );

				AppUtil.xorWithRandomStream(
						g.saveKey, (byte[]) b.data, start,
						len );
			}
		}
		final int p2 = b.position;
		b.position = p;
		// The length covers only the section after its 2-byte prefix. Example: 120 controller
		// bytes give p2 = p + 122 and store 120.
		b.writeShort( p2 - p - 2 );
		b.position = p2;

		b.skip( 2 );

		BattleScreen.INSTANCE.saveState( b );

		final int p3 = b.position;
		b.position = p2;
		b.writeShort( p3 - p2 - 2 );
		b.position = p3;

		saveData.seal();
		final byte[] array = (byte[]) b.data;
		final int length2 = b.position;
		final MainActivity mainActivity = Platform.activity;

		// only write when the digest differs from the last saved one
		final Integer slot = new Integer( 1 );
		// Only slot 1 is tracked. With no stored digest the file is always written, and an equal
		// digest skips the write.
		final byte[] previous = Platform.saveHashes.get( slot );
		boolean changed;
		if ( previous == null ) {
			changed = true;
		} else {
			final byte[] digest = Platform.digest( array, length2 );
			boolean same = previous == digest;
			if ( !same && digest != null && previous.length == digest.length ) {
				same = true;
				for ( int i = 0; i < previous.length; ++i ) {
					if ( previous[ i ] != digest[ i ] ) {
						same = false;
						break;
					}
				}
			}
			changed = !same;
		}

		if ( changed ) {
			final byte[] digest = Platform.digest( array, length2 );
			Platform.saveHashes.put( new Integer( 1 ), digest );
			final String name = String.valueOf( 1 );
			final String tempName = name + ".tmp";
			FileOutputStream stream = null;
			try {
				stream = Platform.activity.openFileOutput( tempName, 0 );
				stream.write( array, 0, length2 );
				stream.close();
			} catch ( final Exception e ) {
				if ( stream != null ) {
					try {
						stream.close();
					} catch ( final Exception ignored ) {
					}
				}
				written = false;
				// Forgetting the digest means the next save writes the file again, even if the
				// data has not changed.
				Platform.saveHashes.remove( slot );
				dirty = true;
			}
			if ( written ) {
				// replace the save by renaming the temporary file over it
				final File target = Platform.activity.getFileStreamPath( name );
				final File temp = Platform.activity.getFileStreamPath( tempName );
				synchronized ( Platform.fileLock ) {
					if ( !temp.renameTo( target ) ) {
						target.delete();
						temp.renameTo( target );
					}
				}
			}
		}
	}

	public final void setOptionFlag( final int flag1, final boolean flag2 ) {

		final int flags = optionFlags;
		// Nothing changes and dirty stays unset when the requested state already holds. With
		// several bits in flag1, this test passes as soon as any one of them is set.
		if ( flag2 == ( ( flags & flag1 ) != 0 ) ) {
			return;
		}
		dirty = true;
		// Example: flags 0x20 with 0x40 turned on give 0x60.
		optionFlags = ( flag2 ? flag1 : 0 )
				| ( flags &~ flag1 );

		// Turning on the cloud bit starts the same sign-in exchange that update starts.
		if ( flag1 == 64 && flag2 ) {
			final GameApp cGameApp0 = instance2;
			GoogleSignInHelper a1 =
					( optionFlags & 0x40 ) != 0
							? Platform.getSignInHelper()
							: null;
			if ( a1 != null
					&& ( !a1.signedIn || !a1.hasFlag( 4 ) ) ) {
				a1 = null;
			}
			if ( a1 != null ) {
				a1.removeListener(
						cGameApp0 );
				a1.addListener( cGameApp0 );
				a1.submitScore( 1 );
			}
		}
	}
}
