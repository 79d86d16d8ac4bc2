/*
 * Runs a complete MIDP game on one Canvas. A thread started by start() repaints every 80 ms, and
 * each paint() reads one input snapshot from a key queue and then switches on screenState to draw
 * the intro, menus, loaders, play, story, results and URL screens. Resources are LZMA-packed
 * archives of offset-indexed entries, read through the one shared dataStream by loaders that do
 * one step per frame and report progress in percent. During play, updateLevel spawns and despawns
 * actors from entity records as they enter or leave the camera view, keeping them in a 50-slot
 * pool split into linked active and free lists. A wrapping 260x300 off-screen buffer caches the
 * tiles around the camera. Scores, unlocked levels and mode are kept in a RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Current screen id. paint() switches on it, and after this initializer only setScreen assigns
   * it. It starts at 1, so the first paint loads strings, font and sound and then moves to the
   * intro screen 0.
   */
  static int screenState = 1;

  /**
   * Index of the level being played or loaded. levelCount - 1 is the level that handleAction
   * starts in bonus mode and that setScreen scores into bestCampaign.
   */
  static int levelIndex;

  static boolean hintShown;

  /**
   * Paints since the last setScreen, which resets it to 0. paint() increments it before
   * dispatching, so the first frame of a screen sees 1, and the many "frame == 1" checks run
   * one-time setup.
   */
  static int frame;

  /**
   * Set by the first quit() call. run() then leaves its loop and calls quit() a second time, which
   * destroys the MIDlet.
   */
  static boolean quitRequested;

  /**
   * True between hideNotify and showNotify. While set, run() keeps its timing loop going but stops
   * repainting.
   */
  static boolean paused;

  /**
   * Index chosen from confirmItems in state 21 and saved with the scores. In state 24, mode 1
   * restarts the level from the beginning after four retries and any nonzero mode shows the
   * retries left. In state 10, mode 2 hides messages flagged by hasAutoMessage.
   */
  static int mode;

  /**
   * Incremented on each retry in state 24 and cleared by loadLevel(1). It becomes results row 0
   * and costs 100 points per retry through timedWeights[0].
   */
  static int wins;

  /**
   * Holds the moment the run began, pushed forward by every span spent paused or in the pause
   * menu, so now minus this value is active play time in ms. loadLevel(1) sets it, and showNotify
   * and setScreen add pause spans to it.
   */
  static long pausedTotalMillis;

  /**
   * Time the current pause began; showNotify and setScreen add the elapsed span to
   * pausedTotalMillis.
   */
  static long pauseStartMillis;

  /**
   * Result rows for a normal level: 0 retries, 1 health lost, 2 and 3 counters saved with
   * checkpoints, 4 items collected, 5 seconds played, 6 the weighted total.
   */
  static int [] timedStats = new int [7];

  /**
   * Weights for timedStats rows 0 to 5. Row 5 is skipped when totalling, and time scores through
   * bonusForTime instead.
   */
  static final int [] timedWeights = new int [] { -100, -5, 50, 100, 10, -1 };

  /**
   * Best total per level, indexed by levelIndex. accessScores loads and saves it, and totalScore
   * is the sum of its entries.
   */
  static int [] bestScores;

  /**
   * Sum of bestScores. On load accessScores rebuilds it from the per-level entries rather than
   * from the stored copy.
   */
  static int totalScore;

  /**
   * Result rows for a bonus run: 0 points, 1 kills, 2 items collected, 3 seconds, 4 the weighted
   * total.
   */
  static int [] bonusStats = new int [5];

  /**
   * Weights applied to bonusStats rows 0 to 3, including 1 point per second played.
   */
  static final int [] bonusWeights = new int [] { 10, 20, 10, 1 };

  /**
   * Best bonus total for runs on the last level index; bestTimed holds the best for any other
   * level index.
   */
  static int bestCampaign;

  static int bestTimed;

  /**
   * Set when a bonus run's time runs out. State 10 checks it at the end of its frame, unloads the
   * level and shows the results screen.
   */
  static boolean resultsPending;

  /**
   * Makes drawHud repaint its top strip. Without it the strip is left as drawn except while time
   * is frozen, and many state changes set it to refresh the HUD.
   */
  static boolean needsRedraw = false;

  /**
   * Shared counter: drawHud uses it for the health-bar blink, and drawMessageBox uses it for the
   * line-by-line text reveal. Both code paths reset it.
   */
  static int blinkTimer = 0;

  /**
   * Counts HUD frames for the frame-1/frame-2 swap at the end of drawHud.
   */
  static int moneyTickCounter = 0;

  /**
   * Step of the 4-colour flash drawn on the HUD while time is frozen; it wraps to 0 on the fifth
   * frame.
   */
  static int hudFreezeFlash = 0;

  /**
   * Countdown for the power-up shown on the HUD. drawHud decrements it only while Hero.powerUp > 0
   * and clears the power-up when it reaches 0.
   */
  static int messageTimer = 0;

  /**
   * Actor created by initHud whose flag 1073758208 starts the health-bar blink in drawHud.
   */
  static Actor hud;

  /**
   * Pause menu entries. Each value is a strings index for the label and also the action code
   * handleAction switches on, as in the menu arrays below.
   */
  static final int [] menuOptions = new int [] { 18, 19, 20, 16, 17, 14, 15 };

  /**
   * Main menu with level select (action 10); state 7 uses it once maxLevel > 1 or all levels are
   * unlocked.
   */
  static final int [] menuFull = new int [] { 9, 10, 11, 0, 12, 13, 14, 15 };

  /**
   * Main menu without level select, shown until a second level is reached.
   */
  static final int [] menuShort = new int [] { 9, 11, 0, 12, 13, 14, 15 };

  /**
   * Two choices whose chosen index becomes mode in state 21.
   */
  static final int [] confirmItems = new int [] { 24, 25 };

  /**
   * drawMenu compares its argument against this array by reference to append the on/off label for
   * sounds and songs.
   */
  static final int [] optionItems = new int [] { 16, 17 };

  /**
   * Position of '0' in the font charset. layoutText maps digits by offset from it, so the charset
   * must keep 0-9 contiguous, as it must keep A-Z and a-z for upperBase and lowerBase.
   */
  static final int digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1".indexOf( '0' );

  static final int upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1".indexOf( 'A' );

  static final int lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1".indexOf( 'a' );

  /**
   * Number of glyph frames per font variant; the glyphs of variant v start at frame v *
   * charsetLength in fontRenderer.
   */
  static final int charsetLength = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1".length();

  /**
   * Offset in message of the page currently shown; state 16 advances it to textNext.
   */
  static int textStart;

  /**
   * Start of the text left over after the last drawText call, or -1 when the whole text fit.
   */
  static int textNext;

  static int fontVariant;

  /**
   * Pixel width of the last line laid out; with left alignment (4) layoutText leaves it 0.
   */
  static int lineWidth;

  /**
   * Widest line of the last drawText call, used after measure-only calls to size boxes and to
   * choose scrolling in drawAdPrompt.
   */
  static int lineMaxWidth;

  /**
   * Scratch glyph ids for the line being laid out, one per character.
   */
  static short[] glyphIds = new short [ 50 ];

  static int menuCursor;

  static int blinkPhase;

  /**
   * Text shown in the message area during play and story screens; null when none.
   */
  static String message;

  /**
   * Message layout: 0 centres messageImage with text below, 1 and 2 place the text at different
   * corners between film strips.
   */
  static int messageType;

  static Image messageImage;

  final static int [] adItems = new int [] { 7, 8 };

  Image adImage1, adImage2, adImage3;

  Image logoImage;

  Image arrowLeft, arrowRight;

  Image arrowLeftDown, arrowRightDown;

  Image newImage;

  /**
   * Ad screen page: -1 before entering, 0 after the first entry frame, then 1 to 4 for the page
   * shown. Pages 1 to 4 map to adUrls[0..3].
   */
  int adSelected = -1;

  /**
   * Horizontal bounce offset of the arrows, kept between 0 and 6 by arrowDir.
   */
  int arrowX = 0;

  int arrowDir = 1;

  String adUrlText;

  /**
   * True when the "ADS_OPENED" record store existed at startup. While false, newImage is loaded
   * and blinks next to the menu entry.
   */
  static boolean adsOpened = false;

  boolean adConfirming = false;

  boolean leftPressed = false;

  boolean rightPressed = false;

  /**
   * Application property names read by loadAdUrls; index i supplies the URL for page i + 1.
   */
  static final String [] propertyKeys = new String [] {"URL-ASP2", "URL-SP06", "URL-MDPL", "URL-OPERATOR"};

  private String [] adUrls;

  /**
   * Scroll offset in pixels of a menu label too wide for its window; drawAdPrompt bounces it using
   * scrollDir.
   */
  int textScroll = 0;

  int scrollDir = 1;

  public static String currentUrl;

  // key sequence that toggles access to all stages from the main menu
  final int [] unlockKeys = new int [] { 256, 512, 256, 512 };

  /**
   * Position reached in unlockKeys. keyToMask gives 256 for KEY_NUM7 and 512 for KEY_NUM9, so the
   * sequence is 7, 9, 7, 9.
   */
  static int unlockKeyIndex;

  /**
   * Graphics target for every static drawing helper. paint() sets it each frame, and drawAdFrame
   * points it at bufferGraphics for the length of one ad frame.
   */
  static Graphics screen;

  /**
   * Set for the length of paint() so a nested paint returns at once instead of running the frame
   * twice.
   */
  static boolean painting;

  /**
   * Index of the current (type, line) pair in messageData during story screens.
   */
  static int messageIndex;

  static boolean hasAutoMessage;

  static boolean messageDismissPending;

  /**
   * Screen to go back to from the quit, mode-choice and help screens. Menu screens set it to their
   * own id each frame.
   */
  static int returnScreen;

  /**
   * Help page 0 to 2; the left and right keys step it modulo 3.
   */
  static int helpPage;

  /**
   * Set by action 20 and by the bonus results screen to show a confirmation overlay before acting.
   */
  static boolean endOfRun;

  /**
   * Progress of the black letterbox bars drawn by drawSlide; drawing clamps it to 8.
   */
  static int slideOffset;

  /**
   * Bar motion: -1 widens the bars, 1 narrows them back to 0, and any other value keeps them at
   * rest.
   */
  static int slideDir;

  static boolean showFlyer;

  /**
   * Colours of the film-strip line drawn by drawFilmStrip, paired with widths.
   */
  static final int [] colors = new int [] { 0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816 };

  /**
   * Segment lengths for colors. They sum to 120, so a strip drawn forward and then backward spans
   * 240 px.
   */
  static final int [] widths = new int [] { 27, 12, 7, 16, 7, 7, 8, 7, 6, 23 };

  static Random rng;

  /**
   * The one open resource stream that every read helper uses, so only one resource can be read at
   * a time. openStream and replaceStream close the previous stream.
   */
  static DataInputStream dataStream;

  /**
   * Percent done for the step loaders. Each loader treats ranges of this value as its steps and
   * must start from 0.
   */
  static int loadProgress;

  /**
   * Item index within the current loader step. It also briefly holds a string-table index between
   * the steps of loadLevelStep and loadStoryStep.
   */
  static int loadIndex;

  /**
   * Bytes of the entry area already consumed, so skipBytes(dataOffsets[i] - readPos) seeks forward
   * to entry i when entries are read sparsely.
   */
  static int readPos;

  /**
   * Entry count read by readOffsets; dataOffsets has one more element than this.
   */
  static int loadTotal;

  /**
   * Start offset of each entry relative to the end of the offset table, with a trailing end
   * offset, so entry i spans dataOffsets[i] to dataOffsets[i + 1].
   */
  static int[] dataOffsets;

  static String[] strings;

  /**
   * One Animation per sprite id. Entries below sharedSpriteCount live for the whole run; the rest
   * are loaded per level and dropped by unloadLevel.
   */
  static Animation[] animations;

  static Image[] sheetImages;

  static SpriteSheet[] sheetRenderers;

  /**
   * Maps a level index to its entry in the "/m" map archive.
   */
  static byte[] levelOrder;

  /**
   * Lookup from a fixed id to an animations index; for example spriteIds[10] supplies the HUD and
   * corner frames.
   */
  static byte[] spriteIds;

  static byte[] spriteInfo;

  /**
   * Per-type flags; bit 0x10 makes updateLevel pass the actor to setSelectedActor before its
   * update.
   */
  static byte[] spriteFlags;

  static int levelCount;

  static int spriteCount;

  /**
   * Sprites shared by all levels; loadLevelStep skips per-level sprite loading when it equals
   * spriteCount.
   */
  static int sharedSpriteCount;

  /**
   * Bit i set means the level needs sprite i; loadLevelStep loads only those.
   */
  static int [] levelMasks;

  /**
   * Bitmap font sheet; layoutText reads glyph widths from frameInfo[id * 2].
   */
  static SpriteSheet fontRenderer;

  /**
   * Arctangent table indexed by step 0 to 32, compared against the ratio (ay << 12) / ax that
   * atan2Angle passes in.
   */
  static short[] atanTable = new short [ 33 ];

  /**
   * Quarter-circle table for steps 0 to 64; results are shifted right by 12 after multiplying by a
   * radius.
   */
  static short[] cosTable = new short [ 65 ];

  static short[] sinTable = new short [ 65 ];

  static int heldButtons;

  /**
   * Bits that became set this frame; isPressed and anyPressed read it.
   */
  static int pressedButtons;

  /**
   * Bits pressed twice in quick succession; set for one frame by pollInput.
   */
  static int tapButtons;

  /**
   * Keys of the last new press, waiting for a second press to count as a tap.
   */
  static int pendingTap;

  /**
   * Frames since the last new press; pollInput compares it with 4 for taps.
   */
  static int holdFrames;

  /**
   * Live key state kept by keyPressed and keyReleased; nextKey returns it when the queue is empty.
   */
  static int keyMask;

  // ring buffer of key states filled by the key callbacks and drained once per frame
  private static int[] keyQueue = new int [6];

  /**
   * Next slot pushKey writes.
   */
  private static int keyQueueHead;

  /**
   * Next slot nextKey reads; the queue is empty when it equals the head.
   */
  private static int keyQueueTail;

  /**
   * When false, drawTiles fills the view black instead of showing the tile buffer.
   */
  static boolean cameraReady;

  /**
   * Makes the next updateLevel rebuild the whole tile cache, for example after a palette change.
   */
  static boolean cameraMoved;

  /**
   * Inclusive tile range currently held in the tile buffer, kept by updateTileCache.
   */
  static int cacheTileX;

  static int cacheTileXEnd;

  static int cacheTileY;

  static int cacheTileYEnd;

  static int bufferWidth;

  static int bufferHeight;

  /**
   * Off-screen image shared by the tile cache, the splash and menu backgrounds and the ad screens,
   * so drawing one of them replaces the others.
   */
  static Image bufferImage;

  static Graphics bufferGraphics;

  static int layerCount;

  /**
   * Layer widths in tiles; layerPixelW holds the same widths times the 20-pixel tile size.
   */
  static int[] layerTilesW;

  static int[] layerTilesH;

  static int[] layerPixelW;

  static int[] layerPixelH;

  /**
   * One byte per cell, row by row. Bit 0x80 mirrors the tile, the low 7 bits pick the frame, and
   * 127 is empty.
   */
  static byte[][] layerData;

  static int [] layerTileCols;

  /**
   * Tileset entry in "/l" for each layer; layers with the same value share one SpriteSheet.
   */
  static int [] layerSource;

  static byte[][] layerRaw;

  static Image[] layerImages;

  static SpriteSheet[] layerRenderers;

  static boolean useRenderers;

  /**
   * Top-left of the 240x275 view in level pixels.
   */
  static int cameraX;

  static int cameraY;

  /**
   * View rectangle as x1, y1, x2, y2, refreshed by updateCamera.
   */
  static short[] cameraBounds = new short [ 4 ];

  /**
   * Fixed pool of 50 actors; slot 0 is the Hero.
   */
  static Actor[] actors = new Actor [ 50 ];

  /**
   * Links shared by two doubly linked lists, the active list from actorHead and the free list from
   * freeHead, so each slot is on exactly one list.
   */
  static int[] actorNext = new int [ 50 ];

  static int[] actorPrev = new int [ 50 ];

  static int actorHead;

  static int freeHead;

  /**
   * Per-frame draw order built by drawWorld, sorted by depth.
   */
  static int[] drawNext = new int [ 50 ];

  /**
   * Saved next link so the list being walked survives the current actor unlinking itself;
   * updateLevel and drawWorld both use it.
   */
  static int iterNext;

  /**
   * Level flags; bit 0x80 selects tile palette 2 when time is not frozen.
   */
  static int mapFlags;

  /**
   * Second thresholds for bonusForTime: finishing under mapParam1 scores 5000, over mapParam2
   * scores 2000.
   */
  static int mapParam1;

  static int mapParam2;

  static int entityCount;

  /**
   * All entity records as shorts. Word 1 holds flags, and words 6 to 9 hold the bounds rectangle
   * read by getEntityBounds.
   */
  static short[] entityData;

  /**
   * First word of each entity record in entityData.
   */
  static short[] entityOffsets;

  /**
   * Actor slot currently spawned for each entity, or -1.
   */
  static short[] entityActors;

  /**
   * Cell mask of each entity's bounds, computed in startLevel to pre-filter view tests in
   * updateLevel.
   */
  static long[] entityCellMasks;

  static String[] levelMessages;

  /**
   * Story entry to show after the level, or negative for none.
   */
  static int finalLevel;

  /**
   * Story script as pairs of bytes: message type, then index into levelMessages.
   */
  static byte[] messageData;

  /**
   * Entity that startLevel spawns first to place the player.
   */
  static int startSpot;

  static Hero player;

  static boolean allLevelsOpen;

  static int tickCount;

  /**
   * The world is drawn this many pixels down, below the HUD strip.
   */
  static int hudOffset;

  static boolean bonusMode;

  /**
   * Ticks left in a bonus run; updateLevel ends the run at 0.
   */
  static int bonusTimeLeft;

  static int bonusElapsed;

  static int bonusPoints;

  static int bonusItems;

  static int bonusKills;

  static int bonusCounter;

  static int bonusExtra;

  /**
   * Snapshot of entityData at the last checkpoint. Like initialEntities it holds 4000 words, which
   * entity data must not exceed.
   */
  static short[] checkpointEntities;

  static short[] initialEntities;

  /**
   * Only indices 20 to 23 are used: timedStats rows 3 and 2, the power-up and the item count.
   */
  static short[] checkpointStats;

  static int popupMessage;

  /**
   * Frames left for the popup bar; state 10 widens the bar over its first two frames.
   */
  static int popupTimer;

  static boolean shaking;

  static int shakeTicks;

  /**
   * Shake offset; drawWorld negates it each frame so the view jitters up and down.
   */
  static int shakeDir;

  /**
   * Point the camera tries to centre; 120 and 137 are half the 240x275 view.
   */
  static int cameraTargetX;

  static int cameraTargetY;

  /**
   * Running event index, or -1. eventStep stays -1 until startEvent runs on the next update.
   */
  static int activeEvent;

  static int eventStep;

  static int eventCounter;

  static int eventCount;

  /**
   * Per event, the step count at which updateLevel ends it.
   */
  static short [] eventIds;

  /**
   * Number of actor tracks per event.
   */
  static byte [] eventLengths;

  static short [][] eventActorIds;

  /**
   * Script bytes per event and track, 8 bytes per step.
   */
  static byte [][] [] eventData;

  /**
   * Entity whose actor endEvent deactivates.
   */
  static int eventActorIdx;

  static Actor eventTarget;

  static boolean cameraLocked;

  static boolean timeFrozen;

  /**
   * Ticks since time froze; updateLevel unfreezes at 60.
   */
  static int freezeTimer;

  static int actorCount;

  static Actor selectedActor;

  static int [] particleTimers;

  static int [] particleX;

  static int [] particleY;

  /**
   * 0 until drawParticles first seeds the particle arrays.
   */
  static int particlesReady;

  /**
   * Levels offered in level select; nextLevel raises it.
   */
  static int maxLevel;

  /**
   * Level the level-select cursor starts on.
   */
  static int lastLevel;

  static boolean soundsOn;

  static boolean songsOn;

  static Player currentPlayer;

  /**
   * Last cue played of each kind, or -1; playCue stops the matching player before starting a new
   * one.
   */
  static int sfxCue;

  static int musicCue;

  static byte[] soundData;

  /**
   * Offsets of each cue in soundData, as read by readOffsets.
   */
  static int[] soundOffsets;

  /**
   * LZMA probability model, allocated only for the length of decompress.
   */
  private static short[] probs;

  /**
   * Screen id for the ad screens, chosen outside the range of the other states.
   */
  private static final int ADS_OPENING_SCREEN = 99999;

  static
  {
    // Slot 0 is always the Hero. After initActorList the free list starts at 0, so the first spawn
    // of a level uses this object.
    actors[ 0 ] = player = new Hero();
    for ( int i = 1; i < 50; i++ )
    {
      actors[ i ] = new Actor();
      actors[ i ].slot = i;
    }
    cameraReady = true;
    // The buffer must exist before the intro and loaders draw into bufferGraphics.
    initBuffer();
    // Fixed-size snapshot buffers; loadLevelStep and loadLevel copy up to entityData.length words
    // into them.
    checkpointEntities = new short[ 4000 ];
    initialEntities = new short[ 4000 ];
    checkpointStats = new short[ 32 ];
    shaking = false;
    shakeTicks = 0;
    shakeDir = 4;
    // These equal half the view size, so the camera starts with its top-left at 0,0.
    cameraTargetX = 120;
    cameraTargetY = 137;
    particleTimers = new int[ 30 ];
    particleX = new int[ 30 ];
    particleY = new int[ 30 ];
    particlesReady = 0;
  }

  /**
   * Switches off full-screen mode, resets the loader and starts the repaint thread run().
   */
  final void start()
  {
    setFullScreenMode( false );
    loadProgress = 0;
    new Thread( this ).start();
  }

  /**
   * Quitting is two-phase. The first call only sets the flag so run() finishes its loop; run()
   * then calls quit() again, which destroys the MIDlet.
   */
  final void quit()
  {
    if ( !quitRequested )
    {
      quitRequested = true;
      return;
    }
    GameMidlet.instance.notifyDestroyed();
  }

  /**
   * Records when the canvas was hidden so showNotify can exclude that span from play time.
   */
  protected final void hideNotify()
  {
    paused = true;
    pauseStartMillis = System.currentTimeMillis();
    System.gc();
  }

  /**
   * Adds the hidden span to pausedTotalMillis. If the game was in play (10) or in state 15 it
   * opens the pause menu (11), and it clears input so keys held while hidden do not fire.
   */
  protected final void showNotify()
  {
    paused = false;
    needsRedraw = true;
    pausedTotalMillis += System.currentTimeMillis() - pauseStartMillis;
    if ( screenState == 10 || screenState == 15 ) {
      setScreen( 11 );
    }
    resetInput();
    System.gc();
  }

  /**
   * Frame loop: each pass paints synchronously, then yields until 80 ms have passed since the last
   * tick.
   */
  public final void run()
  {
    long lastTick = System.currentTimeMillis();

    while ( !quitRequested )
    {
      if ( !paused && isShown() )
      {
        repaint();
        serviceRepaints();
      }
      // While a level loads (state 9) the tick is back-dated by 75 ms, so the next wait lasts only
      // about 5 ms and loading steps run faster.
      if ( screenState == 9 ) {
        lastTick = System.currentTimeMillis() + 5L - 80L;
      }
      // The second test ends the wait if the clock goes backwards, which would otherwise stall the
      // loop.
      while ( System.currentTimeMillis() - lastTick < 80L && System.currentTimeMillis() >= lastTick ) {
        Thread.yield();
      }
      lastTick = System.currentTimeMillis();
    }
    quit();
  }

  /**
   * Changes screens and handles what the transition implies: it stops sound, resets frame and the
   * cursor, accounts pause time, scores results, and saves progress. Callers that preset
   * menuCursor must do so after calling it.
   */
  static final void setScreen( int state )
  {
    // stopPlayer closes the current player whatever cue it is passed, so leaving state 7 silences
    // any sound.
    if ( screenState == 7 ) {
      stopPlayer( 5 );
    }
    frame = 0;
    // The cursor survives entering or leaving state 3, so cancelling the quit prompt returns to
    // the same item.
    if ( state != 3 && screenState != 3 ) {
      menuCursor = 0;
    }
    // A request for the pause menu while on state 24 is dropped, though frame and cursor have
    // already been reset.
    if ( screenState == 24 && state == 11 ) {
      return;
    }
    if ( state == 11 ) {
      stopPlayer( -1 );
    }
    // Leaving the pause menu adds its span to pausedTotalMillis; entering it, a few lines below,
    // starts a new span.
    if ( screenState == 11 ) {
      pausedTotalMillis += System.currentTimeMillis() - pauseStartMillis;
    }
    if ( state == 11 ) {
      pauseStartMillis = System.currentTimeMillis();
    }
    // A bonus run that ends on state 24 goes to results instead, with resultsPending set.
    if ( bonusMode && state == 24 )
    {
      state = 19;
      resultsPending = true;
    }
    if ( state == 19 )
    {
      if ( bonusMode )
      {
        // Bonus score example: 30 points, 5 kills, 12 items and 200 s give 300 + 100 + 120 + 200 =
        // 720.
        bonusStats[ 0 ] = bonusPoints;
        bonusStats[ 1 ] = bonusKills;
        bonusStats[ 2 ] = Hero.collected;
        bonusStats[ 3 ] = (int) ( ( System.currentTimeMillis() - pausedTotalMillis ) / 1000L );
        bonusStats[ 4 ] = 0;
        for ( int i = 0; i < 4; i++ ) {
          bonusStats[ 4 ] += bonusStats[ i ] * bonusWeights[ i ];
        }
        if ( levelIndex == levelCount - 1 )
        {
          if ( bestCampaign < bonusStats[ 4 ] )
          {
            bestCampaign = bonusStats[ 4 ];
            saveHighScores();
          }
        }
        else if ( bestTimed < bonusStats[ 4 ] )
        {
          bestTimed = bonusStats[ 4 ];
          saveHighScores();
        }
      }
      else
      {
        // Normal score example: 1 retry, 20 health lost, rows 2 and 3 zero, 5 items, and 90 s with
        // thresholds 60 and 120 give -100 - 100 + 50 + 3000 = 2850.
        timedStats[ 0 ] = wins;
        timedStats[ 1 ] = Hero.maxHealth - player.health;
        timedStats[ 4 ] = Hero.collected;
        timedStats[ 5 ] = (int) ( ( System.currentTimeMillis() - pausedTotalMillis ) / 1000L );
        timedStats[ 6 ] = 0;
        for ( int i = 0; i < 6; i++ ) {
          if ( i != 5 ) {
            timedStats[ 6 ] += timedStats[ i ] * timedWeights[ i ];
          }
        }
        timedStats[ 6 ] += bonusForTime( timedStats[ 5 ] );
        // Only an improvement is saved, and totalScore grows by the difference so it stays the sum
        // of bestScores.
        if ( bestScores[ levelIndex ] < timedStats[ 6 ] )
        {
          totalScore += timedStats[ 6 ] - bestScores[ levelIndex ];
          bestScores[ levelIndex ] = timedStats[ 6 ];
          saveHighScores();
        }
      }
    }
    screenState = state;
    // Starting a normal level load records it as the level-select start and saves progress.
    if ( screenState == 9 && !bonusMode )
    {
      lastLevel = levelIndex;
      saveHighScores();
    }
  }

  /**
   * Time score: 5000 below mapParam1 seconds, 2000 above mapParam2, and 3000 in between or equal
   * to either bound.
   */
  static final int bonusForTime( int seconds )
  {
    if ( seconds < mapParam1 ) {
      return 5000;
    }
    if ( seconds > mapParam2 ) {
      return 2000;
    }
    return 3000;
  }

  /**
   * Rectangles are x1, y1, x2, y2. Overlap is strict, so rectangles that only touch do not
   * intersect, and a rectangle with x1 == x2 never does.
   */
  static final boolean intersects( short [] a, short [] b )
  {
    if ( a[ 0 ] != a[ 2 ] && b[ 0 ] != b[ 2 ] && a[ 0 ] < b[ 2 ] && a[ 2 ] > b[ 0 ] && a[ 1 ] < b[ 3 ] && a[ 3 ] > b[ 1 ] ) {
      return true;
    }
    return false;
  }

  /**
   * Grows a to the bounding box of a and b.
   */
  static final void unionInto( short [] a, short [] b )
  {
    a[ 0 ] = a[ 0 ] < b[ 0 ] ? a[ 0 ] : b[ 0 ];
    a[ 1 ] = a[ 1 ] < b[ 1 ] ? a[ 1 ] : b[ 1 ];
    a[ 2 ] = a[ 2 ] > b[ 2 ] ? a[ 2 ] : b[ 2 ];
    a[ 3 ] = a[ 3 ] > b[ 3 ] ? a[ 3 ] : b[ 3 ];
  }

  static final void offsetRect( short [] rect, int dx, int dy )
  {
    rect[ 0 ] += dx;
    rect[ 2 ] += dx;
    rect[ 1 ] += dy;
    rect[ 3 ] += dy;
  }

  /**
   * Bounds are inclusive, so points on the edge count as inside.
   */
  static final boolean containsPoint( short [] rect, int x, int y )
  {
    if ( rect[ 0 ] <= x && rect[ 2 ] >= x && rect[ 1 ] <= y && rect[ 3 ] >= y ) {
      return true;
    }
    return false;
  }

  /**
   * Approximates the vector length as max + 3/8 of min using shifts. (100, 100) gives 200 - 50 -
   * 25 + 12 = 137 against the true 141, and (3, 4) gives 6 against 5 because the shifts truncate.
   */
  static final int approxMagnitude( int x, int y )
  {
    int ax = x >= 0 ? x : -x;
    int ay = y >= 0 ? y : -y;
    int lo = ax > ay ? ay : ax;
    return ax + ay - ( lo >> 1 ) - ( lo >> 2 ) + ( lo >> 3 );
  }

  /**
   * Samples points along the segment in 8.8 fixed point and reports false if any sampled tile, by
   * Actor.tileAt in 20-pixel tiles, is 10. loadLevelStep rewrites cell value 3 of layer 2 to 10.
   */
  static final boolean lineClear( int x1, int y1, int x2, int y2 )
  {
    int dx = x2 - x1, dy = y2 - y1;
    int steps;
    // Two samples per 20-pixel tile along the longer axis, at least one. dx = 100 and dy = 40 give
    // max(5, 2) * 2 = 10 samples, each 10 px across.
    int count = ( steps = Math.max( Math.abs( dx / 20 ), Math.abs( dy / 20 ) ) << 1 ) < 1 ? 1 : steps;
    int stepX = ( dx << 8 ) / count;
    int stepY = ( dy << 8 ) / count;
    int px = x1 << 8, py = y1 << 8;
    for ( int i = 0; i < count; i++ )
    {
      px += stepX;
      py += stepY;
      if ( 10 == Actor.tileAt( ( px >> 8 ) / 20, ( py >> 8 ) / 20 ) )
        return false;
    }
    return true;
  }

  /**
   * Draws the 240x25 HUD strip. The background, bars and item count are repainted only when
   * needsRedraw or timeFrozen is set; the corner frames and the bonus marker are drawn every
   * frame.
   */
  final void drawHud( Graphics graphics )
  {
    if ( bonusMode ) {
      needsRedraw = true;
    }
    Animation hudAnim;
    ( hudAnim = animations[ spriteIds[ 10 ] ] ).draw( 10, 120, 0, false );
    // The countdown runs only while a power-up is active, and ending the power-up forces a repaint
    // to clear its colour.
    if ( Hero.powerUp > 0 && --messageTimer == 0 ) {
      Hero.powerUp = 0;
      needsRedraw = true;
    }
    if ( needsRedraw || timeFrozen )
    {
      graphics.setClip( 0, 0, 240, 25 );
      graphics.setColor( 1143422 );
      graphics.fillRect( 26, 9, 163, 16 );
      if ( !timeFrozen )
      {
        if ( bonusMode )
        {
          int[] bands = { 16711680, 16776960, 702413 };
          // Three colour bands over a 300-tick bonus: 300 ticks give 900 / 301 = 2 and 100 ticks
          // give 0, and the bar is 124 * left / 300 px wide.
          int bandIndex = bands.length * bonusTimeLeft / 301;
          graphics.setColor( 0 );
          graphics.fillRect( 64, 11, 124, 10 );
          graphics.setColor( bands[ bandIndex ] );
          graphics.fillRect( 64, 11, 124 * bonusTimeLeft / 300, 10 );
        }
        else
        {
          if ( Hero.powerUp > 0 ) {
            graphics.setColor( 702413 );
          }
          else {
            graphics.setColor( 1143422 );
          }
          graphics.fillRect( 26, 9, 163, 16 );
        }
      }
      else
      {
        int flashColor;
        // Cycles four colours over four frames, then resets the counter and shows the base colour
        // on the fifth.
        switch ( ++hudFreezeFlash )
        {
          case 1:
            flashColor = 702413;
            break;
          case 2:
            flashColor = 3992063;
            break;
          case 3:
            flashColor = 7274495;
            break;
          case 4:
            flashColor = 16777215;
            break;
          default:
            hudFreezeFlash = 0;
            flashColor = 1143422;
            break;
        }
        graphics.setColor( flashColor );
        graphics.fillRect( 26, 9, 38, 16 );
        // The freeze bar grows as freezeTimer rises toward 60, about 2 px per tick across 124 px.
        int freezeWidth = ( 60 - freezeTimer ) * 124 / 60 - 1;
        graphics.setColor( 3992063 );
        graphics.fillRect( 64, 11, freezeWidth, 10 );
      }
      graphics.setColor( 5384232 );
      graphics.fillRect( 56, 3, 110, 6 );
      // Health 60 fills the full 110 px; health at or below zero still draws 1 px.
      int barWidth = ( player.health < 0 ? 1 : player.health ) * 110 / 60;
      if ( blinkTimer % 2 == 0 ) {
        graphics.setColor( 16672872 );
      }
      else {
        graphics.setColor( 16777215 );
      }
      graphics.drawLine( 56, 5, 56 + barWidth, 5 );
      graphics.drawLine( 56, 6, 56 + barWidth, 6 );
      if ( blinkTimer % 2 == 0 ) {
        graphics.setColor( 16711680 );
      }
      else {
        graphics.setColor( 16777215 );
      }
      graphics.drawLine( 56, 3, 56 + barWidth, 3 );
      graphics.drawLine( 56, 4, 56 + barWidth, 4 );
      graphics.drawLine( 56, 7, 56 + barWidth, 7 );
      graphics.drawLine( 56, 8, 56 + barWidth, 8 );
      hudAnim.draw( 9, 120, 0, false );
      hudAnim.draw( 11 + Hero.collected / 10, 120, 0, false );
      hudAnim.draw( 11 + Hero.collected % 10, 130, 0, false );
      // While the blink flag is set, the bar alternates between white and its normal colours for
      // four frames, then the flag clears. Only when no blink or freeze is running does the strip
      // stop redrawing.
      if ( hud.hasFlag( 1073758208 ) )
      {
        if ( blinkTimer == 4 )
        {
          hud.clearFlag( 1073758208 );
          blinkTimer = 0;
        }
        else {
          blinkTimer++;
        }
      }
      else if ( !timeFrozen ) {
        needsRedraw = false;
      }
    }
    // The counter runs 1 to 43; frame 2 shows on counts 40 to 43 and frame 1 on the reset, so the
    // swap happens once every 44 frames.
    if ( moneyTickCounter > 42 )
    {
      moneyTickCounter = 0;
      hudAnim.draw( 1, 120, 0, false );
    }
    else if ( ++moneyTickCounter >= 40 )
    {
      hudAnim.draw( 2, 120, 0, false );
    }
    if ( bonusMode ) {
      hudAnim.draw( 21, 120, 0, false );
    }
  }

  /**
   * Creates the HUD actor and forces a full HUD repaint; states call it after startLevel.
   */
  final void initHud()
  {
    hud = Actor.create( 10, 1, 30720, 0, false );
    blinkTimer = 0;
    needsRedraw = true;
  }

  /**
   * Shorthand that draws rather than measures.
   */
  static final boolean drawText( String text, int start, int x, int y, int align, int lineCount, int charsPerLine, boolean splitOnBar, int font, int palette )
  {
    return drawText( text, start, x, y, align, lineCount, charsPerLine, splitOnBar, font, palette, false );
  }

  static final boolean drawText( String text, int start, int x, int y, int align, int lineCount, int charsPerLine, boolean splitOnBar, int font, int palette, boolean measureOnly )
  {
    return drawText( text, start, x, y, align, lineCount, charsPerLine, splitOnBar, font, palette, measureOnly, true );
  }

  /**
   * Draws or measures up to lineCount lines, 18 px apart, starting at text offset start. With
   * splitOnBar lines end at '|'; otherwise they wrap at the last space within charsPerLine
   * characters. Sets textNext and lineMaxWidth, and returns true only when it ends with y still
   * above the top.
   */
  static final boolean drawText( String text, int start, int x, int y, int align, int lineCount, int charsPerLine, boolean splitOnBar, int font, int palette, boolean measureOnly, boolean applyClip )
  {
    lineMaxWidth = 0;
    fontVariant = font;
    if ( !measureOnly )
    {
      if ( applyClip ) {
        // Callers that set their own clip pass applyClip false, as the scrolling label in
        // drawAdPrompt does.
        screen.setClip( 0, 0, 240, 300 );
      }
      fontRenderer.setPalette( palette );
    }
    int pos = start;
    int length = text.length();
    for ( ; lineCount > 0; lineCount-- )
    {
      if ( splitOnBar )
      {
        // In bar mode pos stops on the '|', which is skipped after the line is drawn.
        for ( ; pos < length && text.charAt( pos ) != '|'; pos++ ) {}
      }
      else if ( ( pos += charsPerLine ) < length )
      {
        // Wrap example: "HELLO WORLD AGAIN" with 8 characters per line gives pos 8, steps back to
        // the space at 5, and ends the line at 6, so lines are "HELLO ", "WORLD " and "AGAIN".
        for ( ; pos > start && text.charAt( pos ) != ' '; pos-- ) {}
        if ( pos > start ) {
          pos++;
        }
      }
      else {
        pos = length;
      }
      // Once a line would start below the screen the call stops without updating textNext.
      if ( y > 300 ) {
        return false;
      }
      // Lines at or above the top are not drawn but still use up text, which lets scrolling text
      // start above the screen.
      if ( y > 0 )
      {
        layoutText( text, start, pos, x, y, align, measureOnly );
        if ( lineMaxWidth < lineWidth ) {
          lineMaxWidth = lineWidth;
        }
      }
      if ( pos == length )
      {
        textNext = -1;
        if ( y < 0 ) {
          return true;
        }
        return false;
      }
      y += 18;
      if ( splitOnBar ) {
        pos++;
      }
      start = pos;
    }
    textNext = start;
    if ( y < 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Counts the lines drawText would produce with the same splitting, without drawing. When the
   * flag is true lines split at '|', so "A|B|C" gives 3.
   */
  static final int textLineCount( String text, int start, int charWidth, boolean wordWrap )
  {
    int pos = start;
    int length = text.length();
    for ( int lines = 0; true; lines++ )
    {
      if ( wordWrap )
      {
        for ( ; pos < length && text.charAt( pos ) != '|'; pos++ ) {}
      }
      else if ( ( pos += charWidth ) < length )
      {
        for ( ; pos > start && text.charAt( pos ) != ' '; pos-- ) {}
        if ( pos > start ) {
          pos++;
        }
      }
      else {
        pos = length;
      }
      if ( pos == length ) {
        return lines + 1;
      }
      if ( wordWrap ) {
        pos++;
      }
      start = pos;
    }
  }

  /**
   * Maps characters to glyph ids, sums their widths, and draws them unless measureOnly. align 8
   * right-aligns and 1 centres on x; align 4 draws from x and leaves the width at 0.
   */
  static final void layoutText( String text, int start, int end, int x, int y, int align, boolean measureOnly )
  {
    int drawX = x;
    int widthSum = 0;
    for ( int i = start; i < end; i++ )
    {
      char ch;
      int glyph;
      if ( ( ch = text.charAt( i ) ) >= 'a' && ch <= 'z' ) {
        glyph = ch - 'a' + lowerBase;
      }
      else if ( ch >= 'A' && ch <= 'Z' ) {
        glyph = ch - 'A' + upperBase;
      }
      else if ( ch >= '0' && ch <= '9' ) {
        glyph = ch - '0' + digitBase;
      }
      else {
        // Characters outside the charset get -1 from indexOf and become glyph 0, the space, which
        // is not drawn but still advances.
        glyph = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1".indexOf( ch );
      }
      if ( glyph < 0 ) {
        glyph = 0;
      }
      // Each font variant occupies its own block of charsetLength frames in fontRenderer.
      glyphIds[ i - start ] = (short) ( glyph + fontVariant * charsetLength );
      if ( glyph >= 0 && align != 4 )
      {
        widthSum += fontRenderer.frameInfo[ ( glyph + fontVariant * charsetLength ) * 2 ];
        // Variants above 0 get 1 px extra spacing per glyph, both here and when drawing.
        if ( fontVariant > 0 ) {
          widthSum++;
        }
      }
    }
    lineWidth = widthSum;
    if ( !measureOnly )
    {
      if ( align == 8 ) {
        drawX = x - widthSum;
      }
      else if ( align == 1 ) {
        drawX = x - widthSum / 2;
      }
      for ( int i = start; i < end; i++ )
      {
        short glyphId;
        // Glyph 0 of any variant is the space; only its advance is applied.
        if ( ( glyphId = glyphIds[ i - start ] ) % charsetLength != 0 )
        {
          int shadow = 0;
          char shadowChar;
          // these glyphs sit one pixel lower in the second font
          if ( fontVariant == 1 && (
            ( shadowChar = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1".charAt( glyphId - fontVariant * charsetLength ) ) == '3' ||
            shadowChar == 'E' ||
            shadowChar == 'I' ||
            shadowChar == 'e' ) ) {
            shadow = 1;
          }
          // Anchor 36 is BOTTOM | LEFT, so y is the bottom of the line.
          fontRenderer.drawFrame( screen, glyphId, drawX, y + shadow, 0, 36 );
        }
        if ( glyphId >= 0 )
        {
          drawX += fontRenderer.frameInfo[ glyphId << 1 ];
          if ( fontVariant > 0 ) {
            drawX++;
          }
        }
      }
    }
  }

  /**
   * Draws a list of menu entries centred vertically. Entry 0 is drawn by drawAdPrompt, and the
   * entry under menuCursor is wrapped in the '~' and '$' glyphs.
   */
  final void drawMenu( int[] items )
  {
    int count = items.length;
    for ( int i = 0; i < count; i++ )
    {
      // Centring example: 8 entries give (300 - 144) / 2 = 78, so entry 0 is at y 114 and each
      // next one 18 px lower.
      int y = ( 300 - count * 18 ) / 2 + ( i + 2 ) * 18;
      String label = strings[ items[ i ] ];
      if ( items == optionItems )
      {
        if ( i == 0 ) {
          label = label + " : " + strings[ soundsOn ? 31 : 33 ];
        }
        else {
          label = label + " : " + strings[ songsOn ? 31 : 33 ];
        }
      }
      if ( items[ i ] == 0 )
      {
        // drawAdPrompt adds the markers itself when the selected entry is 0.
        drawAdPrompt( items[ menuCursor ], y );
      }
      else if ( menuCursor == i ) {
        drawText( "~ " + label + " $", 0, 120, y, 1, 1, 23, false, 0, 0 );
      }
      else {
        drawText( label, 0, 120, y, 1, 1, 23, false, 0, 0 );
      }
    }
  }

  /**
   * Draws the bottom line in the small font: the second argument left-aligned at x 0 and the first
   * right-aligned at x 240.
   */
  final void drawTitleFooter( String title, String footer )
  {
    drawText( footer, 0, 0, 300, 4, 1, 36, false, 1, 0 );
    drawText( title, 0, 240, 300, 8, 1, 36, false, 1, 0 );
  }

  /**
   * Overlay menu: draws the letterbox bars, then only the current entry, at the bottom, between
   * the markers.
   */
  final void drawSelectedItem( int[] items )
  {
    drawSlide();
    blinkPhase = 2 - blinkPhase;
    String label = strings[ items[ menuCursor ] ];
    if ( items[ menuCursor ] == 16 ) {
      label = label + " : " + strings[ soundsOn ? 31 : 33 ];
    }
    if ( items[ menuCursor ] == 17 ) {
      label = label + " : " + strings[ songsOn ? 31 : 33 ];
    }
    drawText( "$ " + label + " ~", 0, 120, 291, 1, 1, 23, false, 0, 0 );
  }

  /**
   * Up (KEY_NUM2 / -1) or KEY_NUM4 / -2 (mask 5) moves up, and KEY_NUM8 / -6 or KEY_NUM6 / -5
   * (mask 10) moves down, wrapping at both ends. Returns whether the cursor moved.
   */
  final boolean moveCursor( int count )
  {
    if ( isPressed( 5 ) )
    {
      menuCursor--;
      if ( menuCursor < 0 ) {
        menuCursor = count - 1;
      }
      return true;
    }
    if ( isPressed( 10 ) )
    {
      menuCursor++;
      if ( menuCursor >= count ) {
        menuCursor = 0;
      }
      return true;
    }
    return false;
  }

  /**
   * Runs a menu action when mask 24576, the bits for key -21 and for -20 / KEY_NUM5, is pressed.
   * Each action switches screens or toggles a setting, then the click cue plays.
   */
  final void handleAction( int action )
  {
    if ( isPressed( 24576 ) )
    {
      // setScreen resets frame to 0; actions that do not change screen leave -1, so the next paint
      // sees frame 0.
      frame = -1;
      switch ( action )
      {
        case 0:
          setScreen( ADS_OPENING_SCREEN );
          break;
        case 9:
          levelIndex = 0;
          setScreen( 21 );
          // Set after setScreen, which would otherwise reset the cursor.
          menuCursor = mode;
          returnScreen = 7;
          break;
        case 10:
          setScreen( 8 );
          menuCursor = lastLevel;
          break;
        case 11:
          levelIndex = levelCount - 1;
          menuCursor = 0;
          bonusMode = true;
          setScreen( 9 );
          break;
        case 12:
          setScreen( 18 );
          break;
        case 13:
          setScreen( 6 );
          break;
        case 14:
          setScreen( 22 );
          break;
        case 15:
          System.gc();
          setScreen( 3 );
          break;
        case 16:
          soundsOn = !soundsOn;
          break;
        case 17:
          songsOn = !songsOn;
          break;
        case 18:
          needsRedraw = true;
          setScreen( 10 );
          break;
        case 19:
          setScreen( 27 );
          break;
        case 20:
          endOfRun = true;
          setScreen( 12 );
          break;
        default:
          break;
      }
      playCue( 6 );
      // Turning songs off stops the current player at once.
      if ( !songsOn ) {
        stopPlayer( -1 );
      }
    }
  }

  /**
   * Draws the story message box. The text reveals one more line every 4 frames, up to 4 lines for
   * types 1 and 2 and 3 lines for type 0.
   */
  final void drawMessageBox( int type )
  {
    if ( type == 1 )
    {
      drawTitleFooter( strings[ 27 ], strings[ 34 ] );
      if ( message != null )
      {
        blinkTimer++;
        if ( messageType == 1 )
        {
          if ( blinkTimer >= 16 ) {
            blinkTimer = 15;
          }
          drawText( message, textStart, 58, 38, 4, blinkTimer / 4 + 1, 19, false, 0, 0 );
          drawFilmStrip( 11, 15 );
          drawFilmStrip( 101, 15 );
          drawFilmStrip( 165, -15 );
          drawFilmStrip( 255, -15 );
          return;
        }
        if ( messageType == 2 )
        {
          if ( blinkTimer >= 16 ) {
            blinkTimer = 15;
          }
          drawText( message, textStart, 12, 192, 4, blinkTimer / 4 + 1, 19, false, 0, 0 );
          drawFilmStrip( 11, 15 );
          drawFilmStrip( 101, 15 );
          drawFilmStrip( 165, -15 );
          drawFilmStrip( 255, -15 );
          return;
        }
        if ( messageType == 0 )
        {
          screen.setClip( 0, 0, 240, 300 );
          int top;
          // Type 0 centres the picture plus text vertically and frames the picture with strips
          // above and below.
          drawFilmStrip( ( top = 150 - ( messageImage.getHeight() + 4 + 36 ) / 2 ) - 1, 0 );
          drawFilmStrip( top + messageImage.getHeight(), 0 );
          screen.drawImage( messageImage, 120, top, 17 );
          if ( blinkTimer >= 12 ) {
            blinkTimer = 11;
          }
          int textY = top + messageImage.getHeight() + 8 + 18;
          drawText( message, textStart, 120, textY, 1, blinkTimer / 4 + 1, 23, false, 0, 0 );
        }
      }
    }
  }

  /**
   * Checks for the marker record store without creating it. Only a missing store loads the "new"
   * badge; other errors leave both the badge and the flag unset.
   */
  private void checkAdsOpened() throws IOException
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore( "ADS_OPENED", false );
      recordStore.closeRecordStore();
      adsOpened = true;
    }
    catch ( RecordStoreNotFoundException recordStoreNotFoundException )
    {
      this.newImage = Image.createImage( "/new.png" );
    }
    catch ( Exception exception )
    {
    }
  }

  /**
   * Draws menu entry 0. A label that fits is centred; a wider one scrolls back and forth in a
   * 126-pixel window. The "new" badge blinks beside it when loaded.
   */
  private void drawAdPrompt( int selectedItem, int y )
  {
    String label;
    drawText( label = strings[ 0 ], 0, 120, y - 10, 1, 1, 23, true, 0, 1, true );
    int measured = lineMaxWidth;
    int extra = 0;
    // Without the badge the label may be 60 px wider before it has to scroll.
    if ( this.newImage == null ) {
      extra = 60;
    }
    int badgeX;
    if ( measured < 125 + extra )
    {
      if ( selectedItem == 0 ) {
        drawText( "~ " + label + " $", 0, 120, y, 1, 1, 23, true, 0, 1 );
      }
      else {
        drawText( label, 0, 120, y, 1, 1, 23, true, 0, 1 );
      }
      // Right edge of the centred label plus 3 px.
      badgeX = 240 - ( 240 - lineWidth >> 1 ) + 3;
    }
    else
    {
      // label too wide: scroll it back and forth inside a clip window
      screen.setClip( 57, y - 18, 126, 36 );
      drawText( label, 0, 57 - this.textScroll, y, 4, 1, 23, true, 0, 1, false, false );
      if ( 0 == selectedItem )
      {
        screen.setClip( 0, 0, 240, 300 );
        drawText( "~", 0, 48, y, 8, 1, 23, true, 0, 1, false, false );
        drawText( "$", 0, 192, y, 4, 1, 23, true, 0, 1, false, false );
      }
      // The offset bounces between -3 and 3 px past the hidden width, for example between -3 and
      // 78 for a 200-pixel label.
      if ( this.textScroll > measured - 125 + 3 || this.textScroll < -3 ) {
        this.scrollDir *= -1;
      }
      this.textScroll += this.scrollDir;
      badgeX = 204;
    }
    // The badge shows on 9 frames of every 18.
    if ( this.newImage != null && frame % 18 >= 9 )
    {
      screen.setClip( 0, 0, 240, 300 );
      screen.drawImage( this.newImage, badgeX, y - 2, 36 );
    }
  }

  /**
   * Fills the buffer with 16 bands of blue fading from the centre outward, each 19 px tall,
   * mirrored above and below y 150.
   */
  private static void drawBackdrop()
  {
    int shade = 255;
    for ( int rowIndex = 0; rowIndex < 16; rowIndex++ )
    {
      bufferGraphics.setColor( shade );
      bufferGraphics.fillRect( 0, 150 + 150 * rowIndex / 16, 240, 19 );
      bufferGraphics.fillRect( 0, 150 - 150 * ( rowIndex + 1 ) / 16, 240, 19 );
      shade -= 15;
    }
  }

  /**
   * Reads the four URL properties. An empty value or "NO" in any case becomes null, which hides
   * that page's open prompt.
   */
  private void loadAdUrls() throws IOException
  {
    this.adUrls = new String[4];
    for ( int i = 0; i < 4; ++i )
    {
      String value;
      this.adUrls[i] = GameMidlet.instance.getAppProperty( propertyKeys[i] );
      if ( this.adUrls[i] == null || ( value = this.adUrls[i].trim() ).length() != 0 && value.toUpperCase().compareTo( "NO" ) != 0 ) continue;
      this.adUrls[i] = null;
    }
  }

  private void loadAdImages() throws Exception
  {
    this.arrowLeft = Image.createImage( "/ad_leftarrow.png" );
    this.arrowRight = Image.createImage( "/ad_rightarrow.png" );
    this.arrowLeftDown = Image.createImage( "/ad_leftarrowpressed.png" );
    this.arrowRightDown = Image.createImage( "/ad_rightarrowpressed.png" );
    this.adImage1 = Image.createImage( "/ad_1.png" );
    this.adImage2 = Image.createImage( "/ad_2.png" );
    this.adImage3 = Image.createImage( "/ad_3.png" );
    this.logoImage = Image.createImage( "/logo.png" );
    System.gc();
  }

  /**
   * Moves between pages 1 to 4 with KEY_NUM6 / -5 and KEY_NUM4 / -2, wrapping, and records which
   * arrow to draw pressed. 24576 opens the page URL when there is one; 4096 (key -22) returns to
   * the main menu.
   */
  private void updateAdMenu()
  {
    if ( !this.adConfirming )
    {
      if ( isPressed( 8 ) )
      {
        ++this.adSelected;
        this.rightPressed = true;
        if ( this.adSelected > 4 ) this.adSelected = 1;
      }
      if ( isPressed( 4 ) )
      {
        this.adSelected--;
        this.leftPressed = true;
        if ( this.adSelected < 1 ) this.adSelected = 4;
      }
      if ( hasAdUrl( this.adSelected - 1 ) && isPressed( 24576 ) )
      {
        this.openAdUrl();
      }
      if ( isPressed( 4096 ) )
      {
        setScreen( 7 );
        return;
      }
    }
    else
    {
      moveCursor( adItems.length );
      if ( isPressed( 24576 ) )
      {
        switch ( adItems[ menuCursor ] )
        {
          case 7:
            this.adConfirming = false;
            return;
          case 8:
            setScreen( 7 );
            break;
          default:
            break;
        }
      }
    }
  }

  private boolean hasAdUrl( int i )
  {
    if ( this.adUrls[i] != null ) return true;
    return false;
  }

  /**
   * Draws the current ad page into screen, which drawAdFrame has pointed at the buffer. Pages 1 to
   * 3 show the logo, an image and a caption; page 4 shows the URL text; both blink an open prompt
   * when the page has a URL.
   */
  private void drawAdScreen() throws IOException
  {
    screen.setClip( 0, 0, 240, 300 );
    if ( !this.adConfirming )
    {
      Image adImage = null;
      String text4AdImage = "";
      switch ( this.adSelected )
      {
        case 1:
          adImage = this.adImage1;
          text4AdImage = strings[1];
          break;
        case 2:
          adImage = this.adImage2;
          text4AdImage = strings[3];
          break;
        case 3:
          adImage = this.adImage3;
          text4AdImage = strings[2];
          break;
        default:
          break;
      }
      fillBand( screen, 0, 0, 300 );
      drawBackdrop();

      if ( adImage != null )
      {
        screen.drawImage( this.logoImage, 120, 8, 17 );
        screen.drawImage( adImage, 120, 20 + this.logoImage.getHeight(), 17 );
        drawText( text4AdImage, 0, 120, 265, 1, 2, 23, true, 1, 0 );
        if ( this.hasAdUrl( this.adSelected - 1 ) && frame % 18 >= 9 )
        {
          int adsAvailH = textLineCount( strings[5], 0, 23, true );
          // Measures first so the box can be sized to the widest prompt line plus 4 px before the
          // prompt is drawn on it.
          drawText( strings[5], 0, 120, 150, 1, 3, 23, true, 1, 0, true );
          lineMaxWidth += 4;
          int adsAvailY = 150 - ( adsAvailH * 18 >> 1 );
          screen.setClip( 0, 0, 240, 300 );
          screen.setColor( -2228224 );
          screen.fillRect( 240 - lineMaxWidth >> 1, adsAvailY, lineMaxWidth, adsAvailH * 18 + 3 );
          drawText( strings[5], 0, 120, adsAvailY + 18, 1, 3, 23, true, 1, 0 );
        }
      }
      if ( this.adSelected == 4 )
      {
        screen.drawImage( this.logoImage, 120, 8, 17 );
        int h = textLineCount( this.adUrlText, 0, 23, true );
        int adUrlsY;
        int y_end = ( adUrlsY = ( 300 - h * 18 >> 1 ) + 18 ) + ( h - 1 ) * 18 + 5;
        drawText( this.adUrlText, 0, 120, adUrlsY, 1, h, 23, true, 1, 0 );
        if ( this.hasAdUrl( this.adSelected - 1 ) && frame % 18 >= 9 )
        {
          drawText( strings[6], 0, 120, y_end + 18 + 6, 1, 3, 23, true, 1, 0, true );
          lineMaxWidth += 4;
          int promptLines = textLineCount( strings[6], 0, 23, true );
          screen.setClip( 0, 0, 240, 300 );
          screen.setColor( -2228224 );
          screen.fillRect( 240 - lineMaxWidth >> 1, y_end, lineMaxWidth, 18 * promptLines + 1 );
          drawText( strings[6], 0, 120, y_end + 18 - 1, 1, 3, 23, true, 1, 0 );
        }
      }

      screen.setClip( 0, 0, 240, 300 );
      Image arrowToUse;
      // A pressed arrow image shows for one frame after the key, then reverts.
      if ( !this.rightPressed ) {
        arrowToUse = this.arrowRight;
      }
      else
      {
        arrowToUse = this.arrowRightDown;
        this.rightPressed = false;
      }
      screen.drawImage( arrowToUse, 239 - this.arrowX, 150, 10 );
      if ( !this.leftPressed ) {
        arrowToUse = this.arrowLeft;
      }
      else
      {
        arrowToUse = this.arrowLeftDown;
        this.leftPressed = false;
      }
      screen.drawImage( arrowToUse, this.arrowX, 150, 6 );

      if ( !this.adConfirming )
      {
        // The arrows move 1 px every second frame and reverse at 0 and 6.
        if ( frame % 2 == 0 )
        {
          this.arrowX += this.arrowDir;
          if ( this.arrowX == 0 )
          {
            this.arrowDir = 1;
          }
          if ( this.arrowX == 6 )
          {
            this.arrowDir = -1;
          }
        }
        drawText( "#", 0, 226, 298, 6, 3, 23, true, 0, 0 );

        if ( this.hasAdUrl( this.adSelected - 1 ) )
        {
          drawText( "OK", 0, 1, 300, 6, 3, 23, true, 0, 0 );
          return;
        }
      }
    }
    else
    {
      fillBand( screen, 0, 283, 17 );
      this.drawSelectedItem( adItems );
      this.drawTitleFooter( strings[27], strings[28] );
    }
  }

  /**
   * Drops the ad images and resets all ad state, so the next visit starts again from the entry
   * frame.
   */
  private void releaseAdImages()
  {
    this.adImage1 = null;
    this.adImage2 = null;
    this.adImage3 = null;
    this.logoImage = null;
    this.arrowLeft = null;
    this.arrowRight = null;
    this.arrowLeftDown = null;
    this.arrowRightDown = null;
    this.adUrls = null;
    this.adSelected = -1;
    this.arrowX = 0;
    this.arrowDir = 1;
    this.adConfirming = false;
    this.leftPressed = false;
    this.rightPressed = false;
    System.gc();
  }

  /**
   * Asks the platform to open the page URL; failures are ignored.
   */
  public final void openAdUrl()
  {
    currentUrl = this.adUrls[this.adSelected - 1];
    if ( currentUrl != null )
    {
      try
      {
        GameMidlet.instance.platformRequest( currentUrl );
      }
      catch ( Exception exception )
      {
      }
    }
  }

  /**
   * Entry takes two calls. The first draws a waiting screen and sets page 0. The second loads
   * images and URLs, shows page 1, and creates the marker record store so the badge no longer
   * appears.
   */
  private void enterAdScreen() throws Exception
  {
    if ( this.adSelected == -1 )
    {
      screen.setClip( 0, 0, 240, 300 );
      drawBackdrop();
      screen.setClip( 0, 0, 240, 300 );
      drawText( strings[41], 0, 120, 150, 1, 1, 23, false, 1, 0 );
      this.adSelected = 0;
      return;
    }
    this.adSelected = 1;
    frame = 0;
    this.loadAdImages();
    this.loadAdUrls();
    this.adUrlText = strings[4];
    if ( !adsOpened )
    {
      try
      {
        RecordStore recordStore = RecordStore.openRecordStore( "ADS_OPENED", true );
        recordStore.closeRecordStore();
      }
      catch ( Exception exception )
      {
        return;
      }
      finally
      {
        this.newImage = null;
      }
    }
  }

  /**
   * One ad frame: redirects the static screen to bufferGraphics so every helper draws off-screen,
   * updates and draws the page, or releases everything once the screen has changed, then blits the
   * buffer.
   */
  private void drawAdFrame( Graphics gBuffer ) throws Exception
  {
    try
    {
      Graphics gOriginal = screen;
      screen = bufferGraphics;
      if ( this.adSelected <= 0 )
      {
        this.enterAdScreen();
      }
      else
      {
        this.updateAdMenu();
        if ( screenState == ADS_OPENING_SCREEN )
        {
          this.drawAdScreen();
        }
        else
        {
          this.releaseAdImages();
        }
      }
      // screen is restored before the blit; paint() sets it again at the start of every frame
      // anyway.
      screen = gOriginal;
      gBuffer.drawImage( bufferImage, 0, 0, 20 );
    }
    catch ( Exception e )
    {
      System.out.println( e.toString() );
    }
  }

  /**
   * Per-frame entry point. It samples input once, runs the current screen's logic and drawing,
   * swallows any exception so the loop keeps going, and always draws the last screen row.
   */
  protected final void paint( Graphics graphics )
  {
    if ( painting ) {
      return;
    }
    painting = true;
    screen = graphics;
    frame++;
    pollInput();
    try
    {
      switch ( screenState )
      {
        case 0:
        {
          // Intro: logo for frames 1 to 19, text until 39, a second image until 74, more text
          // until 94, then a prompt that sets both sound switches. The shared loader advances one
          // step per frame throughout.
          fillBand( graphics, 0, 0, 300 );
          if ( loadProgress < 100 ) {
            loadProgress = loadStep();
          }
          if ( frame < 20 )
          {
            if ( frame == 1 )
            {
              Image logo = Image.createImage( "/logo.png" );
              fillBand( bufferGraphics, 0, 0, 300 );
              bufferGraphics.drawImage( logo, 120, 150, 3 );
            }
            graphics.drawImage( bufferImage, 0, 0, 20 );
            checkAdsOpened();
            break;
          }
          if ( frame < 40 )
          {
            int textLines = textLineCount( strings[ 37 ], 0, 36, true );
            drawText( strings[ 37 ], 0, 120, ( 300 - textLines * 18 ) / 2 + 18, 1, 20, 36, true, 1, 0 );
            break;
          }
          if ( frame < 75 )
          {
            if ( frame == 40 )
            {
              Image ubi = Image.createImage( "/ubi.png" );
              fillBand( bufferGraphics, 0, 0, 300 );
              bufferGraphics.drawImage( ubi, 120, 150, 3 );
            }
            graphics.drawImage( bufferImage, 0, 0, 20 );
            break;
          }
          if ( frame < 95 )
          {
            int textLines = textLineCount( strings[ 38 ], 0, 23, true );
            drawText( strings[ 38 ], 0, 120, ( 300 - textLines * 18 ) / 2, 1, 20, 23, true, 1, 0 );
            break;
          }
          loadProgress = 0;
          drawText( strings[ 39 ], 0, 120, 150, 1, 20, 23, false, 0, 0 );
          drawTitleFooter( strings[ 33 ], strings[ 31 ] );
          // Mask 24576 turns sound and music on and 4096 (key -22) turns both off; both go to the
          // title screen.
          if ( isPressed( 24576 ) )
          {
            soundsOn = true;
            songsOn = true;
            setScreen( 26 );
            resetSprites( 200 );
            break;
          }
          if ( isPressed( 4096 ) )
          {
            soundsOn = false;
            songsOn = false;
            setScreen( 26 );
            resetSprites( 200 );
          }
          break;
        }
        case 1:
          // Startup state: loads strings and font, then sound, then starts the intro from frame 0.
          initResources();
          loadSound();
          setScreen( 0 );
          frame = 0;
          break;
        case 3:
          // Quit confirmation drawn over the menu background or over the game. 8192 (key -21)
          // quits and 4096 returns.
          if ( returnScreen == 7 )
          {
            graphics.setClip( 0, 0, 240, 300 );
            graphics.drawImage( bufferImage, 0, 0, 20 );
            drawText( strings[ 42 ], 0, 120, 150, 1, 1, 23, false, 1, 0 );
          }
          else
          {
            graphics.translate( 0, hudOffset );
            drawWorld( graphics );
            graphics.translate( 0, -hudOffset );
            drawHud( graphics );
            drawSlide();
            drawText( strings[ 42 ], 0, 120, 291, 1, 1, 23, false, 1, 0 );
          }
          drawTitleFooter( strings[ 33 ], strings[ 31 ] );
          if ( isPressed( 8192 ) )
          {
            quit();
            break;
          }
          if ( isPressed( 4096 ) )
          {
            menuCursor = 0;
            setScreen( returnScreen );
          }
          break;
        case 6:
        {
          fillBand( graphics, 0, 0, 300 );
          int textLines = textLineCount( strings[ 40 ], 0, 23, true );
          // Scrolls the credits up 2 px a frame and restarts once the last line has left the top.
          drawText( strings[ 40 ], 0, 120, 300 - frame * 2, 1, textLines, 23, true, 1, 0 );
          if ( frame * 2 - 300 >= textLines * 18 ) {
            frame = 0;
          }
          fillBand( graphics, 0, 0, 18 );
          fillBand( graphics, 0, 282, 18 );
          drawTitleFooter( strings[ 30 ], strings[ 27 ] );
          if ( isPressed( 20480 ) ) {
            setScreen( 7 );
          }
          break;
        }
        case 7:
        {
          if ( frame == 1 )
          {
            playCue( 5 );
            loadSplash( 1 );
          }
          hintShown = false;
          // The unlock sequence advances on each matching key; the fourth match toggles
          // allLevelsOpen. Any other new key restarts it.
          if ( isPressed( unlockKeys[ unlockKeyIndex ] ) )
          {
            if ( unlockKeyIndex++ >= 3 )
            {
              allLevelsOpen = !allLevelsOpen;
              unlockKeyIndex = 0;
            }
          }
          else if ( anyPressed() ) {
            unlockKeyIndex = 0;
          }
          graphics.setClip( 0, 0, 240, 300 );
          graphics.drawImage( bufferImage, 0, 0, 20 );
          int [] items = maxLevel > 1 ? menuFull : menuShort;
          if ( allLevelsOpen ) {
            items = menuFull;
          }
          drawMenu( items );
          moveCursor( items.length );
          handleAction( items[ menuCursor ] );
          drawTitleFooter( strings[ 27 ], strings[ 28 ] );
          returnScreen = 7;
          break;
        }
        case 8:
        {
          graphics.setClip( 0, 0, 240, 300 );
          graphics.drawImage( bufferImage, 0, 0, 20 );
          int shownLevels = maxLevel;
          if ( allLevelsOpen ) {
            shownLevels = levelCount - 1;
          }
          for ( int i = 0; i < shownLevels; i++ )
          {
            // Same vertical centring as drawMenu, one entry per unlocked level.
            int y = ( 300 - shownLevels * 18 ) / 2 + ( i + 2 ) * 18;
            if ( menuCursor == i ) {
              drawText( "~ " + strings[ 53 ] + " " + ( i + 1 ) + " $", 0, 120, y, 1, 1, 23, true, 0, 0 );
            }
            else {
              drawText( strings[ 53 ] + " " + ( i + 1 ), 0, 120, y, 1, 1, 23, true, 0, 0 );
            }
          }
          drawTitleFooter( strings[ 30 ], strings[ 28 ] );
          moveCursor( shownLevels );
          if ( isPressed( 24576 ) )
          {
            levelIndex = menuCursor;
            setScreen( 21 );
            // After setScreen the cursor is preset to the saved mode for the mode choice.
            menuCursor = mode;
            returnScreen = 8;
            bonusMode = false;
            playCue( 6 );
            break;
          }
          if ( isPressed( 4096 ) )
          {
            menuCursor = 0;
            setScreen( 7 );
          }
          break;
        }
        case 9:
        {
          // Runs one level-loading step per frame. At 100 the level starts fresh, and progress is
          // reset for the next loader.
          if ( loadLevelStep( levelIndex ) >= 100 )
          {
            loadProgress = 0;
            loadLevel( 1 );
            startLevel();
            initHud();
            resetInput();
            playCue( 1 );
            setScreen( 10 );
            break;
          }
          Animation animation = animations[ spriteIds[ 20 ] ];
          fillBand( graphics, 0, 0, 300 );
          animation.sheet.setPalette( frame % 4 );
          Actor.drawShape( graphics, Actor.loadingShapes[ frame % 4 ], 120, 150 );
          animation.draw( 0, 120, 207, false );
          drawText( strings[ 41 ], 0, 120, 157, 1, 1, 23, false, 0, 0 );
          graphics.setClip( 0, 0, 240, 300 );
          graphics.setColor( 5592405 );
          graphics.drawLine( 0, 270, 240, 270 );
          graphics.setColor( 16777215 );
          graphics.drawLine( 0, 270, 240 * loadProgress / 100, 270 );
          break;
        }
        case 10:
        {
          // Read before updateLevel, which may start or end an event during this frame.
          boolean inEvent = activeEvent >= 0;
          updateLevel();
          graphics.translate( 0, hudOffset );
          drawWorld( graphics );
          if ( bonusMode )
          {
            int bonusSum = bonusPoints + bonusItems + bonusKills;
            drawText( strings[ 52 ] + " : " + bonusSum, 0, 237, 15, 8, 1, 23, false, 0, 0 );
          }
          graphics.translate( 0, -hudOffset );
          if ( messageDismissPending && message == null )
          {
            messageDismissPending = false;
            needsRedraw = true;
          }
          drawHud( graphics );
          graphics.setClip( 0, 0, 240, 300 );
          graphics.setColor( 0 );
          // Popup bar: 80 px on its first frame, 160 on the second, then full width with text
          // until the timer runs out.
          if ( popupTimer > 0 )
          {
            if ( popupTimer >= 20 ) {
              graphics.fillRect( 0, hudOffset, 80, 18 );
            }
            else if ( popupTimer >= 19 ) {
              graphics.fillRect( 0, hudOffset, 160, 18 );
            }
            else
            {
              graphics.fillRect( 0, hudOffset, 240, 18 );
              drawText( strings[ popupMessage ], 0, 120, 18 + hudOffset, 1, 1, 23, false, 0, 0 );
            }
            popupTimer--;
          }
          drawText( "#", 0, 3, 297, 4, 1, 23, false, 0, 0 );
          if ( hintShown ) {
            drawSlide();
          }
          if ( message != null )
          {
            if ( hasAutoMessage && mode != 2 )
            {
              // With this mode, auto messages are replaced by a black band; messageDismissPending
              // makes the HUD repaint once the message is gone.
              fillBand( screen, 0, 0, 60 );
              messageDismissPending = true;
            }
            if ( !hasAutoMessage || mode != 2 )
            {
              int msgLines = textLineCount( message, textStart, 36, false );
              drawText( message, textStart, 120, 18 * ( 5 - msgLines ) / 2, 1, msgLines, 36, false, 1, 0 );
              // Skipping during an event runs updates without drawing until the message clears.
              if ( inEvent && isPressed( 4096 ) )
              {
                while ( message != null )
                {
                  updateLevel();
                }
              }
            }
          }
          // Field 16394 of the event target decides whether the event shows a skip prompt; the
          // confirm keys run the whole event to its end.
          if ( eventTarget != null && eventTarget.getField( (short) 16394 ) == 0 && inEvent )
          {
            drawTitleFooter( strings[ message == null ? 27 : 34 ], strings[ 36 ] );
            if ( isPressed( 24576 ) )
            {
              finishEvent();
            }
          }
          if ( isPressed( 8192 ) && !inEvent )
          {
            setScreen( 11 );
            break;
          }
          // Checked last so the frame's drawing finishes before the level is freed.
          if ( resultsPending )
          {
            unloadLevel();
            resultsPending = false;
            setScreen( 19 );
          }
          break;
        }
        case 11:
          graphics.translate( 0, hudOffset );
          drawWorld( graphics );
          graphics.translate( 0, -hudOffset );
          drawHud( graphics );
          if ( hintShown ) {
            drawSlide();
          }
          drawSelectedItem( menuOptions );
          drawTitleFooter( strings[ 27 ], strings[ 28 ] );
          moveCursor( menuOptions.length );
          handleAction( menuOptions[ menuCursor ] );
          returnScreen = 11;
          break;
        case 12:
          if ( endOfRun )
          {
            graphics.translate( 0, hudOffset );
            drawWorld( graphics );
            graphics.translate( 0, -hudOffset );
            drawHud( graphics );
            drawSlide();
            drawText( strings[ 21 ], 0, 120, 291, 1, 1, 36, false, 1, 0 );
            drawTitleFooter( strings[ 33 ], strings[ 31 ] );
            if ( isPressed( 8192 ) )
            {
              endOfRun = false;
              break;
            }
            if ( isPressed( 4096 ) )
            {
              endOfRun = false;
              setScreen( 11 );
            }
            break;
          }
          // Restart path: with endOfRun false, any frame here reloads the level from its start.
          // The 8192 key above reaches it by clearing the flag.
          loadLevel( 1 );
          startLevel();
          initHud();
          resetInput();
          playCue( 1 );
          setScreen( 10 );
          break;
        case 15:
          // The first 5 frames show a black view; later frames end the sequence on any key or
          // after frame 20.
          if ( frame < 6 )
          {
            cameraReady = false;
          }
          else
          {
            Hero.target.setFlag( 1073742080 );
            if ( anyPressed() )
            {
              cameraReady = true;
              setTimeFrozen( false );
              setScreen( 10 );
              player.resume();
            }
            else if ( frame > 20 )
            {
              cameraReady = true;
              setScreen( 10 );
              break;
            }
          }
          graphics.translate( 0, hudOffset );
          drawWorld( screen );
          drawParticles( graphics, ( player.x >> 8 ) - cameraX, ( player.y >> 8 ) - cameraY + ( player.getField( (short) 8221 ) + player.getField( (short) 8223 ) ) / 2 );
          graphics.translate( 0, -hudOffset );
          drawHud( graphics );
          break;
        case 16:
        {
          fillBand( graphics, 0, 0, 300 );
          if ( messageType != 0 )
          {
            drawCorners( 2 );
          }
          drawMessageBox( 1 );
          if ( isPressed( 24576 ) )
          {
            // More text in the current message: show its next page.
            if ( textNext > 0 )
            {
              blinkTimer = 0;
              textStart = textNext;
              break;
            }
            messageIndex++;
            textStart = 0;
            int idx = messageIndex * 2;
            // Pairs with a negative type leave the message unchanged; once past the last pair the
            // story ends and the next level begins.
            if ( messageIndex < messageData.length / 2 && messageData[ idx ] >= 0 )
            {
              blinkTimer = 0;
              messageType = messageData[ idx ];
              byte lineIndex = messageData[ idx + 1 ];
              if ( levelMessages != null && lineIndex < levelMessages.length )
              {
                message = levelMessages[ lineIndex ];
              }
              break;
            }
            if ( messageIndex >= messageData.length / 2 )
            {
              blinkTimer = 0;
              nextLevel();
            }
          }
          break;
        }
        case 17:
          // No story for this level: go straight on.
          if ( finalLevel < 0 )
          {
            nextLevel();
            break;
          }
          if ( loadStoryStep( finalLevel ) >= 100 )
          {
            loadProgress = 0;
            prepareMessage();
            playCue( 2 );
            setScreen( 16 );
            break;
          }
          fillBand( graphics, 0, 0, 300 );
          graphics.setColor( 5592405 );
          graphics.drawLine( 0, 270, 240, 270 );
          graphics.setColor( 16777215 );
          graphics.drawLine( 0, 270, 240 * loadProgress / 100, 270 );
          break;
        case 18:
          graphics.setClip( 0, 0, 240, 300 );
          graphics.drawImage( bufferImage, 0, 0, 20 );
          drawMenu( optionItems );
          drawTitleFooter( strings[ 30 ], strings[ 35 ] );
          moveCursor( 2 );
          if ( isPressed( 24576 ) )
          {
            if ( menuCursor == 0 ) {
              soundsOn = !soundsOn;
            }
            else {
              songsOn = !songsOn;
            }
            playCue( 6 );
            break;
          }
          if ( isPressed( 4096 ) )
          {
            setScreen( 7 );
          }
          break;
        case 19:
        {
          if ( endOfRun && bonusMode )
          {
            fillBand( graphics, 0, 0, 300 );
            drawText( strings[ 46 ], 0, 120, 150, 1, 1, 36, false, 1, 0 );
            drawTitleFooter( strings[ 33 ], strings[ 31 ] );
            if ( isPressed( 4096 ) )
            {
              setScreen( 7 );
              endOfRun = false;
              break;
            }
            if ( isPressed( 8192 ) )
            {
              levelIndex = levelCount - 1;
              bonusMode = true;
              setScreen( 9 );
              endOfRun = false;
            }
            break;
          }
          if ( frame == 1 ) {
            loadSplash( 1 );
          }
          graphics.setClip( 0, 0, 240, 300 );
          graphics.drawImage( bufferImage, 0, 0, 20 );
          int labelIndex;
          int revealFrames;
          int rowCount;
          int timeRowIndex;
          int [] valueArray;
          int [] weightArray;
          if ( bonusMode )
          {
            labelIndex = 63;
            revealFrames = 20;
            rowCount = 4;
            timeRowIndex = 3;
            valueArray = bonusStats;
            weightArray = bonusWeights;
          }
          else
          {
            labelIndex = 55;
            revealFrames = 28;
            rowCount = 6;
            timeRowIndex = 5;
            valueArray = timedStats;
            weightArray = timedWeights;
          }
          drawText( strings[ labelIndex ], 0, 120, 100, 1, 1, 36, false, 1, 0 );
          // Rows appear one every 4 frames until revealFrames, then all rows show.
          for ( int row = 0; row < ( frame >= revealFrames ? rowCount : frame / 4 ); row++ )
          {
            drawText( strings[ labelIndex + 1 + row ], 0, 12, 134 + row * 14, 4, 1, 36, false, 1, 0 );
            String valueText;
            if ( row == timeRowIndex )
            {
              int totalSeconds;
              // Clock example: 3725 s gives 1 hour, 2 minutes and 5 s, shown as "1:02:05".
              int hours = ( totalSeconds = valueArray[ row ] ) / 3600;
              int remainder = totalSeconds - hours * 3600;
              String clock = hours + ":";
              int minutes = remainder / 60;
              int seconds = remainder - minutes * 60;
              if ( minutes < 10 ) {
                clock = clock + "0";
              }
              String fullClock = clock + minutes + ":";
              if ( seconds < 10 ) {
                fullClock = fullClock + "0";
              }
              valueText = fullClock + seconds;
            }
            else
            {
              valueText = valueArray[ row ] + "";
            }
            drawText( valueText, 0, 180, 134 + row * 14, 8, 1, 23, false, 1, 0 );
            String scoreText;
            if ( row == timeRowIndex && !bonusMode ) {
              scoreText = bonusForTime( valueArray[ row ] ) + "";
            }
            else {
              scoreText = valueArray[ row ] * weightArray[ row ] + "";
            }
            drawText( scoreText, 0, 228, 134 + row * 14, 8, 1, 36, false, 1, 0 );
          }
          if ( frame > revealFrames )
          {
            drawText( strings[ 62 ], 0, 12, 270, 4, 1, 36, false, 1, 0 );
            drawText( valueArray[ rowCount ] + "", 0, 228, 270, 8, 1, 36, false, 1, 0 );
            graphics.setColor( 0 );
            graphics.fillRect( 0, 286, 240, 14 );
            if ( frame % 8 >= 4 ) {
              drawText( strings[ 50 ], 0, 120, 297, 1, 3, 28, false, 1, 0 );
            }
            // A bonus run asks whether to play again via endOfRun; a normal level goes on to its
            // story.
            if ( anyPressed() )
            {
              if ( bonusMode )
              {
                endOfRun = true;
                break;
              }
              setScreen( 17 );
            }
          }
          break;
        }
        case 21:
          graphics.setClip( 0, 0, 240, 300 );
          graphics.drawImage( bufferImage, 0, 0, 20 );
          drawMenu( confirmItems );
          drawTitleFooter( strings[ 30 ], strings[ 28 ] );
          moveCursor( confirmItems.length );
          if ( isPressed( 24576 ) )
          {
            // The chosen entry becomes mode, is saved at once, and the level starts loading.
            mode = menuCursor;
            menuCursor = 0;
            setScreen( 9 );
            bonusMode = false;
            saveHighScores();
            playCue( 6 );
            break;
          }
          if ( isPressed( 4096 ) )
          {
            setScreen( returnScreen );
            menuCursor = returnScreen == 7 ? 0 : levelIndex;
          }
          break;
        case 22:
          fillBand( graphics, 0, 0, 300 );
          drawCorners( 1 );
          switch ( helpPage )
          {
            case 0:
              drawText( strings[ 68 ], 0, 120, 51, 1, 14, 23, true, 1, 0 );
              break;
            case 1:
              drawText( strings[ 72 ], 0, 120, 51, 1, 14, 23, true, 1, 0 );
              break;
            case 2:
              drawText( strings[ 74 ], 0, 120, 51, 1, 14, 23, true, 1, 0 );
              break;
            default:
              break;
          }
          drawText( "$   " + ( helpPage + 1 ) + " / 3" + "   ~", 0, 120, 299, 1, 1, 23, false, 1, 0 );
          drawTitleFooter( strings[ 30 ], strings[ 27 ] );
          if ( isPressed( 4096 ) )
          {
            setScreen( returnScreen );
            break;
          }
          if ( isPressed( 4 ) )
          {
            // Adding 2 modulo 3 steps back without going negative.
            helpPage = ( helpPage + 2 ) % 3;
            break;
          }
          if ( isPressed( 8 ) )
          {
            helpPage = ( helpPage + 1 ) % 3;
          }
          break;
        case 24:
          fillBand( graphics, 0, 0, 300 );
          drawText( strings[ 44 ], 0, 120, 36, 1, 4, 24, false, 0, 0 );
          // Shows the retries left, 4 - wins - 1, when the mode counts them.
          drawText( strings[ mode == 1 && wins + 1 >= 4 ? 49 : 47 ], 0, 120, 150, 1, 20, 20, false, 0, 0 );
          if ( mode != 0 && 4 - wins - 1 > 0 ) {
            drawText( strings[ 48 ] + " - " + ( 4 - wins - 1 ), 0, 120, 222, 1, 20, 20, false, 0, 0 );
          }
          drawTitleFooter( strings[ 33 ], strings[ 31 ] );
          if ( isPressed( 8192 ) )
          {
            // In mode 1 the fourth retry resets the counter and restarts the level from the
            // beginning; other retries resume from the checkpoint.
            wins++;
            if ( mode == 1 && wins >= 4 )
            {
              wins = 0;
              loadLevel( 1 );
            }
            else {
              loadLevel( 0 );
            }
            startLevel();
            initHud();
            resetInput();
            setScreen( 10 );
            break;
          }
          if ( isPressed( 4096 ) )
          {
            unloadLevel();
            // Going back to the menu frees the level and restores sprite images for menu use.
            resetSprites( 200 );
            setScreen( 7 );
          }
          break;
        case 26:
          if ( frame == 1 )
          {
            loadSplash( 0 );
            playCue( 5 );
          }
          graphics.setClip( 0, 0, 240, 300 );
          graphics.drawImage( bufferImage, 0, 0, 20 );
          if ( frame % 8 >= 4 ) {
            drawText( strings[ 50 ], 0, 120, 264, 1, 3, 28, false, 0, 0 );
          }
          if ( anyPressed() ) {
            setScreen( 7 );
          }
          break;
        case 27:
          graphics.translate( 0, hudOffset );
          drawWorld( graphics );
          graphics.translate( 0, -hudOffset );
          drawHud( graphics );
          drawSlide();
          drawText( strings[ 43 ], 0, 120, 291, 1, 1, 36, false, 1, 0 );
          drawTitleFooter( strings[ 33 ], strings[ 31 ] );
          if ( isPressed( 8192 ) )
          {
            unloadLevel();
            resetSprites( 200 );
            setScreen( 7 );
            break;
          }
          if ( isPressed( 4096 ) )
          {
            setScreen( 11 );
          }
          break;
        case ADS_OPENING_SCREEN:
          this.drawAdFrame( graphics );
          break;
        default:
          break;
      }
    }
    catch ( Exception e )
    {
    }
    painting = false;
    graphics.setStrokeStyle( Graphics.SOLID );
    // Draws the last screen row black every frame, whatever screen state ran.
    graphics.setClip( 0, 299, 240, 300 );
    graphics.setColor( -16777216 );
    graphics.drawLine( 0, 300, 239, 300 );
  }

  /**
   * Shows the first message pair and resets paging. Type 0 loads a picture only for level indices
   * 0, 2 and 4, so other levels keep the previous messageImage.
   */
  static final void prepareMessage()
  {
    messageType = messageData[ 0 ];
    if ( levelMessages != null ) {
      message = levelMessages[ messageData[ 1 ] ];
    }
    blinkTimer = 0;
    messageIndex = 0;
    textStart = 0;
    if ( messageType == 0 )
    {
      try
      {
        if ( levelIndex == 0 ) {
          messageImage = Image.createImage( "/g1.png" );
        }
        else if ( levelIndex == 2 ) {
          messageImage = Image.createImage( "/g2.png" );
        }
        else if ( levelIndex == 4 ) {
          messageImage = Image.createImage( "/g3.png" );
        }
        return;
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        return;
      }
    }
  }

  /**
   * Draws the black letterbox bars. At rest they are 60 px on top and 30 px below; slideDir -1
   * widens them over 4 frames until they cover the screen, and 1 narrows them back.
   */
  static final void drawSlide()
  {
    int reachedFull = 0;
    int showText = 0;
    if ( slideDir == 1 )
    {
      slideOffset--;
      if ( slideOffset < 0 )
      {
        slideOffset = 0;
        slideDir = 0;
      }
      showFlyer = false;
    }
    else if ( slideDir == -1 )
    {
      // The offset keeps growing past 8; only its clamped copy drives the bars, while larger
      // values gate the flyer text.
      slideOffset += 2;
      if ( slideOffset > 8 ) {
        reachedFull = 1;
      }
      if ( slideOffset > 32 && levelIndex == levelCount - 2 ) {
        showText = 1;
      }
    }
    else
    {
      slideOffset = 0;
      showFlyer = false;
    }
    int tempSlideOffset = slideOffset > 8 ? 8 : slideOffset;
    // Offset 4 gives bars of 60 + 45 = 105 px on top and 30 + 60 = 90 px below; offset 8 gives 151
    // and 151, covering all 300 rows.
    int topBand = 60 + tempSlideOffset * 91 / 8;
    int bottomBand = 30 + tempSlideOffset * 121 / 8;
    screen.setClip( 0, 0, 240, 300 );
    screen.setColor( 0 );
    screen.fillRect( 0, 0, 240, topBand );
    screen.fillRect( 0, 300 - bottomBand, 240, bottomBand );
    if ( tempSlideOffset != 8 )
    {
      screen.setColor( 4276545 );
      screen.drawLine( 0, topBand, 240, topBand );
      screen.drawLine( 0, 300 - bottomBand - 1, 240, 300 - bottomBand - 1 );
      screen.setColor( 6974058 );
      screen.drawLine( 0, topBand + 1, 240, topBand + 1 );
      screen.drawLine( 0, 300 - bottomBand - 2, 240, 300 - bottomBand - 2 );
    }
    // The flyer shows only while widening past offset 8; its text needs offset above 32 on the
    // second-to-last level.
    if ( showFlyer && reachedFull != 0 )
    {
      animations[ spriteIds[ 39 ] ].draw( 0, 120, 150, false );
      if ( showText != 0 ) {
        drawText( strings[ 51 ], 0, 120, 192, 1, 1, 23, false, 0, 0 );
      }
    }
  }

  /**
   * Fills a full-width band and leaves the clip set to it.
   */
  public static final void fillBand( Graphics graphics, int color, int top, int height )
  {
    graphics.setClip( 0, top, 240, height );
    graphics.setColor( color );
    graphics.fillRect( 0, top, 240, height );
  }

  static final void drawCorners( int kind )
  {
    Animation corner = animations[ spriteIds[ 10 ] ];
    if ( kind == 1 )
    {
      corner.draw( 3, 120, 0, false );
      corner.draw( 4, 120, 282, false );
      return;
    }
    corner.draw( 6, 12, 26, false );
    corner.draw( 7, 206, 194, false );
  }

  /**
   * Reads the uncompressed splash sheet and paints its 180 tiles of 20x20 in 12 columns, a full
   * 240x300 picture, into the buffer, then closes the stream.
   */
  static final void loadSplash( int palette ) throws Exception
  {
    replaceStream( new DataInputStream( "".getClass().getResourceAsStream( "/splash.gli" ) ) );
    SpriteSheet splash;
    ( splash = new SpriteSheet() ).kind = 1;
    splash.load();
    splash.createImages( 0, -1 );
    SpriteSheet.configure( 1, -1 );
    splash.setPalette( palette );
    bufferGraphics.setClip( 0, 0, 240, 300 );
    for ( int k = 179; k >= 0; k-- )
    {
      splash.drawFrame( bufferGraphics, k, k % 12 * 20, k / 12 * 20, 0, 20 );
    }
    SpriteSheet.configure( 1, 0 );
    openStream( null );
    System.gc();
  }

  /**
   * Draws a 1-pixel film-strip line at y: the colour ramp forward and then backward from startX,
   * 240 px in all, clipped to the screen.
   */
  static final void drawFilmStrip( int y, int startX )
  {
    int x = startX;
    screen.setClip( 0, 0, 240, 300 );
    for ( int k = 0; k < colors.length; k++ )
    {
      screen.setColor( colors[ k ] );
      screen.drawLine( x, y, x + widths[ k ] - 1, y );
      x += widths[ k ];
    }
    for ( int k = colors.length - 1; k >= 0; k-- )
    {
      screen.setColor( colors[ k ] );
      screen.drawLine( x, y, x + widths[ k ] - 1, y );
      x += widths[ k ];
    }
  }

  /**
   * Uniform value from min to max inclusive.
   */
  static final int randomRange( int min, int max )
  {
    return Math.abs( rng.nextInt() ) % ( max - min + 1 ) + min;
  }

  // angle on a 256-step circle
  static final int atan2Angle( int x, int y )
  {
    // Example: (10, 0) looks up ratio 0; (0, 10) gives 64 minus the same lookup.
    if ( x == 0 && y == 0 ) {
      return 0;
    }
    int ax = x >= 0 ? x : -x;
    int ay = y >= 0 ? y : -y;
    int angle;
    // Works on the octant where the ratio is at most 1 and mirrors the result, so atanLookup only
    // covers 0 to 32.
    if ( ax >= ay ) {
      angle = atanLookup( ( ay << 12 ) / ax );
    }
    else {
      angle = 64 - atanLookup( ( ax << 12 ) / ay );
    }
    if ( x >= 0 )
    {
      if ( y >= 0 ) {
        return angle;
      }
      return 256 - angle;
    }
    if ( y >= 0 ) {
      return 128 - angle;
    }
    return 128 + angle;
  }

  /**
   * Binary search over 33 ascending entries, then returns whichever bounding index has the closer
   * value.
   */
  static final int atanLookup( int value )
  {
    int lo = 0;
    int hi = 32;
    int mid = 16;
    for ( int step = 16; step > 0; )
    {
      step >>= 1;
      if ( atanTable[ mid ] > value )
      {
        hi = mid;
        mid -= step;
      }
      else
      {
        lo = mid;
        mid += step;
      }
    }
    if ( atanTable[ hi ] - value < value - atanTable[ lo ] ) {
      return hi;
    }
    return lo;
  }

  /**
   * Folds the angle onto 0 to 64, scales the table value by radius >> 12, and negates it for
   * angles strictly between 64 and 192.
   */
  static final int sinScaled( int radius, int angle )
  {
    int a = angle;
    if ( angle >= 128 ) {
      a = 256 - a;
    }
    if ( a > 64 ) {
      a = 128 - a;
    }
    int result = radius * sinTable[ a ] >> 12;
    if ( angle > 64 && angle < 192 ) {
      return -result;
    }
    return result;
  }

  /**
   * Same fold as sinScaled, but the result is negated for angles above 128.
   */
  static final int cosScaled( int radius, int angle )
  {
    int a = angle;
    if ( angle >= 128 ) {
      a = 256 - a;
    }
    if ( a > 64 ) {
      a = 128 - a;
    }
    int result = radius * cosTable[ a ] >> 12;
    if ( angle <= 128 ) {
      return result;
    }
    return -result;
  }

  /**
   * Replaces the shared stream. It reads the given stream fully in 31000-byte chunks,
   * LZMA-decompresses it with decompress, and serves the result from memory. Passing null just
   * closes the current stream; read errors are swallowed.
   */
  static final void openStream( DataInputStream stream ) throws Exception
  {
    if ( dataStream != null )
    {
      dataOffsets = null;
      dataStream.close();
    }
    if ( stream == null )
    {
      dataStream = null;
      return;
    }
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte [] buffer = new byte[ 31000 ];
      for ( int count; ( count = stream.read( buffer ) ) > 0; ) {
        bytes.write( buffer, 0, count );
      }
      stream.close();
      decompress( bytes.toByteArray() );
      dataStream = new DataInputStream( new ByteArrayInputStream( lzOutput ) );
      // decompress leaves its output in lzOutput; clearing it leaves the ByteArrayInputStream as
      // the only reference.
      lzOutput = null;
    }
    catch ( Exception e ) {
    }
  }

  /**
   * Like openStream but uses the stream as given, without decompressing.
   */
  static final void replaceStream( DataInputStream newStream ) throws Exception
  {
    if ( dataStream != null )
    {
      dataOffsets = null;
      dataStream.close();
    }
    dataStream = newStream;
  }

  /**
   * Reads the entry count and the end offset of each entry; entry 0 starts right after this table,
   * so positions are relative to here.
   */
  static final void readOffsets() throws Exception
  {
    readPos = 0;
    loadIndex = 0;
    loadTotal = readShort();
    dataOffsets = new int[ loadTotal + 1 ];
    dataOffsets[ 0 ] = 0;
    for ( int i = 1; i < loadTotal + 1; i++ ) {
      dataOffsets[ i ] = readInt();
    }
  }

  static final void skipBytes( long count ) throws Exception
  {
    dataStream.skip( count );
  }

  static final byte readByte() throws Exception
  {
    return dataStream.readByte();
  }

  static final void readBytes( byte[] buffer ) throws Exception
  {
    dataStream.read( buffer );
  }

  static final short readShort() throws Exception
  {
    return dataStream.readShort();
  }

  /**
   * Big-endian: high byte first, low byte unsigned.
   */
  static final short makeShort( byte high, byte low )
  {
    return (short) ( ( high << 8 ) | ( low & 0xff ) );
  }

  static final int readInt() throws Exception
  {
    return dataStream.readInt();
  }

  /**
   * Reads 4 bytes big-endian; writeIntAt is its inverse.
   */
  static final int readIntAt( byte[] buffer, int index )
  {
    return ( ( buffer[ index++ ] & 0xff ) << 24 ) |
           ( ( buffer[ index++ ] & 0xff ) << 16 ) |
           ( ( buffer[ index++ ] & 0xff ) << 8 ) |
           ( buffer[ index ] & 0xff );
  }

  static final void writeIntAt( byte[] buffer, int index, int value )
  {
    buffer[ index++ ] = (byte) ( 0xff & ( value >> 24 ) );
    buffer[ index++ ] = (byte) ( 0xff & ( value >> 16 ) );
    buffer[ index++ ] = (byte) ( 0xff & ( value >> 8 ) );
    buffer[ index ] = (byte) ( 0xff & value );
  }

  /**
   * Loads string table tableIndex from "/t": a count followed by that many UTF strings. The stream
   * is closed afterwards.
   */
  static final String[] loadStrings( int tableIndex ) throws Exception
  {
    openStream( new DataInputStream( "".getClass().getResourceAsStream( "/t" ) ) );
    readOffsets();
    skipBytes( dataOffsets[ tableIndex ] );
    String[] result = new String[ readShort() ];
    for ( int i = 0; i < result.length; i++ ) {
      result[ i ] = dataStream.readUTF();
    }
    openStream( null );
    return result;
  }

  static final void initResources() throws Exception
  {
    System.gc();
    rng = new Random();
    System.gc();
    strings = loadStrings( 0 );
    System.gc();
    String version = GameMidlet.instance.getAppProperty( "MIDlet-Version" );
    String about;
    // Keeps everything up to 9 characters from the "|VERS" marker, inserts the MIDlet-Version
    // property, and keeps the rest from the next '|'.
    int verStart = ( about = strings[ 40 ] ).indexOf( "|VERS" );
    int verEnd = about.indexOf( 124, verStart + 1 );
    strings[ 40 ] = about.substring( 0, verStart + 9 ) + version + about.substring( verEnd );
    openStream( new DataInputStream( "".getClass().getResourceAsStream( "/font.gli" ) ) );
    fontRenderer = new SpriteSheet();
    fontRenderer.load();
    fontRenderer.kind = 2;
    fontRenderer.createImages( 0, -1 );
    SpriteSheet.configure( 2, 60 );
    openStream( null );
    System.gc();
  }

  // loads shared resources a bit at a time; returns progress in percent
  static final int loadStep()
  {
    try
    {
      if ( loadProgress < 5 ) {
        loadProgress++;
      }
      else if ( loadProgress < 7 )
      {
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/c" ) ) );
        spriteCount = readByte();
        sharedSpriteCount = readByte();
        levelCount = readByte();
        levelOrder = new byte[ levelCount ];
        levelMasks = new int[ levelCount ];
        readBytes( levelOrder );
        for ( int k = 0; k < levelCount; k++ ) {
          levelMasks[ k ] = readInt();
        }
        byte idCount;
        spriteIds = new byte[ idCount = readByte() ];
        spriteInfo = new byte[ idCount ];
        spriteFlags = new byte[ idCount ];
        readBytes( spriteIds );
        readBytes( spriteInfo );
        readBytes( spriteFlags );
        for ( int ii = 0; ii < 33; ii++ ) {
          atanTable[ ii ] = makeShort( readByte(), readByte() );
        }
        for ( int ii = 0; ii < 65; ii++ ) {
          cosTable[ ii ] = makeShort( readByte(), readByte() );
        }
        for ( int ii = 0; ii < 65; ii++ ) {
          sinTable[ ii ] = makeShort( readByte(), readByte() );
        }
        openStream( null );
        loadProgress = 7;
      }
      else if ( loadProgress < 8 )
      {
        loadHighScores();
        loadProgress = 8;
      }
      else if ( loadProgress < 9 )
      {
        sheetImages = new Image[ spriteCount ];
        sheetRenderers = new SpriteSheet[ spriteCount ];
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/ia" ) ) );
        loadProgress = 9;
      }
      else if ( loadProgress < 10 )
      {
        readOffsets();
        loadProgress = 10;
      }
      else if ( loadProgress < 60 )
      {
        loadSpriteSheet( loadIndex, loadIndex );
        // Spreads the remaining span over the items left. With progress 10 and 5 items the steps
        // go 20, 30, 40, 50, 60, so the last item lands exactly on the target.
        loadProgress += ( 60 - loadProgress ) / ( loadTotal - loadIndex++ );
      }
      else if ( loadProgress < 61 )
      {
        openStream( null );
        loadProgress = 61;
      }
      else if ( loadProgress < 62 )
      {
        animations = new Animation[ spriteCount ];
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/aa" ) ) );
        loadProgress = 62;
      }
      else if ( loadProgress < 63 )
      {
        readOffsets();
        loadProgress = 63;
      }
      else if ( loadProgress < 90 )
      {
        animations[ loadIndex ] = new Animation();
        animations[ loadIndex ].load();
        loadProgress += ( 90 - loadProgress ) / ( loadTotal - loadIndex++ );
      }
      else if ( loadProgress < 91 )
      {
        openStream( null );
        loadProgress = 91;
        loadIndex = 0;
      }
      else if ( loadProgress < 100 )
      {
        releaseSprite( loadIndex, true, false );
        loadProgress += ( 100 - loadProgress ) / ( loadTotal - loadIndex++ );
      }
      System.gc();
    }
    catch ( Exception e ) {
    }
    return loadProgress;
  }

  // loads one level a bit at a time; returns progress in percent
  static final int loadLevelStep( int level )
  {
    // Level loader steps: per-level sprites from "/ib" and "/ab", the map from "/m", tilesets from
    // "/l", then entities, events and messages from "/s". It skips to 33 when no sprites are
    // level-specific, and errors stop progress silently.
    try
    {
      if ( loadProgress < 1 )
      {
        unloadLevel();
        if ( sharedSpriteCount == spriteCount ) {
          loadProgress = 33;
        }
        else {
          loadProgress = 1;
        }
      }
      else if ( loadProgress < 2 )
      {
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/ib" ) ) );
        loadProgress = 2;
      }
      else if ( loadProgress < 3 )
      {
        readOffsets();
        loadProgress = 3;
      }
      else if ( loadProgress < 20 )
      {
        int spriteIndex = loadIndex + sharedSpriteCount;
        // Only sprites this level needs are read; skipBytes seeks over the others using readPos.
        if ( ( levelMasks[ levelIndex ] & 1 << spriteIndex ) != 0 )
        {
          skipBytes( dataOffsets[ loadIndex ] - readPos );
          loadSpriteSheet( spriteIndex, loadIndex );
          readPos = dataOffsets[ loadIndex + 1 ];
        }
        loadProgress += ( 20 - loadProgress ) / ( loadTotal - loadIndex++ );
      }
      else if ( loadProgress < 21 )
      {
        openStream( null );
        loadProgress = 21;
      }
      else if ( loadProgress < 22 )
      {
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/ab" ) ) );
        readOffsets();
        loadProgress = 22;
      }
      else if ( loadProgress < 32 )
      {
        int spriteIndex = loadIndex + sharedSpriteCount;
        if ( ( levelMasks[ levelIndex ] & 1 << spriteIndex ) != 0 )
        {
          skipBytes( dataOffsets[ loadIndex ] - readPos );
          animations[ spriteIndex ] = new Animation();
          animations[ spriteIndex ].load();
          readPos = dataOffsets[ loadIndex + 1 ];
        }
        loadProgress += ( 32 - loadProgress ) / ( loadTotal - loadIndex++ );
      }
      else if ( loadProgress < 33 )
      {
        openStream( null );
        loadProgress = 33;
      }
      else if ( loadProgress < 34 )
      {
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/m" ) ) );
        readOffsets();
        // Map entries are ordered by levelOrder, not by level index.
        skipBytes( dataOffsets[ levelOrder[ level ] ] );
        loadProgress = 34;
      }
      else if ( loadProgress < 35 )
      {
        readByte();
        layerCount = readByte();
        layerTilesW = new int[ layerCount ];
        layerTilesH = new int[ layerCount ];
        layerPixelW = new int[ layerCount ];
        layerPixelH = new int[ layerCount ];
        layerData = new byte[ layerCount ][];
        layerTileCols = new int[ layerCount ];
        layerSource = new int[ layerCount ];
        loadProgress = 35;
        loadIndex = 0;
      }
      else if ( loadProgress < 40 )
      {
        int layer = loadIndex;
        layerSource[ layer ] = readByte();
        layerTilesW[ layer ] = readShort();
        layerTilesH[ layer ] = readShort();
        readByte();
        readByte();
        skipBytes( 10L );
        // Layers are in 20-pixel tiles; all pixel sizes derive from that.
        layerPixelW[ layer ] = layerTilesW[ layer ] * 20;
        layerPixelH[ layer ] = layerTilesH[ layer ] * 20;
        int cellCount = layerTilesW[ layer ] * layerTilesH[ layer ];
        layerData[ layer ] = new byte[ cellCount ];
        readBytes( layerData[ layer ] );
        loadProgress += ( 40 - loadProgress ) / ( layerCount - loadIndex++ );
      }
      else if ( loadProgress < 41 )
      {
        openStream( null );
        loadProgress = 41;
      }
      else if ( loadProgress < 42 )
      {
        // Layer 2 is not drawn as tiles. Empty cells (-1) become 0 and value 3 becomes 10, the
        // value lineClear tests.
        for ( int i = 0; i < layerData[ 2 ].length; i++ )
        {
          if ( layerData[ 2 ][ i ] == -1 ) {
            layerData[ 2 ][ i ] = 0;
          }
          else if ( layerData[ 2 ][ i ] == 3 ) {
            layerData[ 2 ][ i ] = 10;
          }
        }
        useRenderers = true;
        if ( useRenderers ) {
          layerRenderers = new SpriteSheet[ layerCount ];
        }
        else
        {
          layerRaw = new byte[ layerCount ][];
          layerImages = new Image[ layerCount ];
        }
        loadProgress = 42;
      }
      else if ( loadProgress < 43 )
      {
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/l" ) ) );
        readOffsets();
        loadProgress = 43;
      }
      else if ( loadProgress < 61 )
      {
        int layer = loadIndex;
        if ( layer != 2 )
        {
          if ( useRenderers )
          {
            // Layers that share a tileset reuse the first layer's SpriteSheet instead of reading
            // it again.
            int firstLayer = firstLayerWithSource( layer );
            if ( firstLayer == layer )
            {
              int source = layerSource[ layer ];
              skipBytes( dataOffsets[ source ] - readPos );
              layerRenderers[ layer ] = new SpriteSheet();
              layerRenderers[ layer ].kind = 1;
              layerRenderers[ layer ].load();
              readPos = dataOffsets[ source + 1 ];
            }
            else {
              layerRenderers[ layer ] = layerRenderers[ firstLayer ];
            }
          }
          else
          {
            int firstLayer = firstLayerWithSource( layer );
            if ( firstLayer == layer )
            {
              int source = layerSource[ layer ];
              skipBytes( dataOffsets[ source ] - readPos );
              layerRaw[ layer ] = new byte[ dataOffsets[ source + 1 ] - dataOffsets[ source ] ];
              readBytes( layerRaw[ layer ] );
              readPos = dataOffsets[ source + 1 ];
              System.gc();
            }
          }
        }
        loadProgress += ( 61 - loadProgress ) / ( layerCount - loadIndex++ );
      }
      else if ( loadProgress < 62 )
      {
        openStream( null );
        loadProgress = 62;
        loadIndex = 0;
      }
      else if ( loadProgress < 65 )
      {
        int layer = loadIndex;
        if ( layer != 2 )
        {
          if ( useRenderers )
          {
            if ( layerRenderers[ layer ] != null ) {
              layerRenderers[ layer ].createImages( 0, -1 );
            }
          }
          else if ( layerRaw[ layer ] != null )
          {
            layerImages[ layer ] = Image.createImage( layerRaw[ layer ], 0, layerRaw[ layer ].length );
            layerTileCols[ layer ] = layerImages[ layer ].getWidth() / 20;
            layerRaw[ layer ] = null;
          }
          else
          {
            int firstLayer = firstLayerWithSource( layer );
            layerImages[ layer ] = layerImages[ firstLayer ];
            layerTileCols[ layer ] = layerTileCols[ firstLayer ];
          }
        }
        loadProgress += ( 65 - loadProgress ) / ( layerCount - loadIndex++ );
      }
      else if ( loadProgress < 66 )
      {
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/s" ) ) );
        readOffsets();
        skipBytes( dataOffsets[ level ] );
        loadProgress = 66;
      }
      else if ( loadProgress < 70 )
      {
        mapFlags = readInt();
        mapParam1 = readShort();
        mapParam2 = readShort();
        entityCount = readShort();
        entityOffsets = new short[ entityCount ];
        entityActors = new short[ entityCount ];
        entityCellMasks = new long[ entityCount ];
        // The size field is in bytes, halved to words.
        entityData = new short[ readShort() / 2 ];
        loadProgress = 70;
      }
      else if ( loadProgress < 77 )
      {
        short offset = 0;
        // Each record is 10 words plus the extra count read first. An extra of 2 gives 12 words,
        // so the next record starts at word 12.
        for ( int i = 0; i < entityCount; i++ )
        {
          int half = offset / 2;
          entityOffsets[ i ] = (short) half;
          int words = readByte() + 10;
          for ( int j = 0; j < words; j++ ) {
            entityData[ half + j ] = readShort();
          }
          offset += words * 2;
        }
        startSpot = readShort();
        loadProgress = 77;
      }
      else if ( loadProgress < 80 )
      {
        eventCount = readByte();
        eventIds = new short[ eventCount ];
        eventLengths = new byte[ eventCount ];
        eventActorIds = new short[ eventCount ][];
        eventData = new byte[ eventCount ][][];
        for ( int i = 0; i < eventCount; i++ )
        {
          eventIds[ i ] = readShort();
          byte actorsInEvent = readByte();
          eventLengths[ i ] = actorsInEvent;
          eventActorIds[ i ] = new short[ actorsInEvent ];
          eventData[ i ] = new byte[ actorsInEvent ][];
          for ( int j = 0; j < actorsInEvent; j++ )
          {
            eventActorIds[ i ][ j ] = readShort();
            byte stepCount = readByte();
            eventData[ i ][ j ] = new byte[ stepCount * 8 ];
            readBytes( eventData[ i ][ j ] );
          }
        }
        loadProgress = 80;
      }
      else if ( loadProgress < 81 )
      {
        loadProgress = 81;
      }
      else if ( loadProgress < 82 )
      {
        // Message table index and the story entry that follows the level.
        loadIndex = readByte();
        finalLevel = readByte();
        openStream( null );
        loadProgress = 82;
      }
      else if ( loadProgress < 86 )
      {
        if ( loadIndex >= 0 ) {
          levelMessages = loadStrings( loadIndex );
        }
        loadProgress = 86;
      }
      else if ( loadProgress < 88 )
      {
        // Snapshot so loadLevel(1) can restore the level's starting state.
        System.arraycopy( entityData, 0, initialEntities, 0, entityData.length );
        loadProgress = 88;
      }
      else if ( loadProgress < 100 )
      {
        resetSprites( 160 );
        SpriteSheet.configure( 1, 160 );
        SpriteSheet.configure( 2, -1 );
        loadProgress = 100;
      }
      System.gc();
    }
    catch ( Exception e ) {
    }
    return loadProgress;
  }

  /**
   * Rebuilds the images of every loaded sprite sheet, with the SpriteSheet settings switched
   * between calls.
   */
  static final void resetSprites( int alpha )
  {
    SpriteSheet.configure( 0, 0 );
    for ( int i = 0; i < spriteCount; i++ ) {
      releaseSprite( i, false, false );
    }
    SpriteSheet.configure( 0, alpha );
  }

  /**
   * Frees everything level-specific: map layers, entities, events and messages, plus the sprites
   * beyond the shared range. It then rebuilds the images of the shared sprites.
   */
  static final void unloadLevel()
  {
    clearLevelData();
    entityData = null;
    entityOffsets = null;
    entityActors = null;
    entityCellMasks = null;
    eventIds = null;
    eventLengths = null;
    eventActorIds = null;
    eventData = null;
    activeEvent = -1;
    eventStep = -1;
    eventActorIdx = -1;
    hintShown = false;
    levelMessages = null;
    message = null;
    messageData = null;
    messageImage = null;
    SpriteSheet.cache = null;
    SpriteSheet.configure( 0, 0 );
    SpriteSheet.configure( 1, 0 );
    SpriteSheet.configure( 2, -1 );
    for ( int i = spriteCount - 1; i >= 0; i-- ) {
      releaseSprite( i, false, true );
    }
    System.gc();
    resetSprites( 200 );
  }

  /**
   * With dropAll, sprites at or above sharedSpriteCount are dropped and shared ones kept.
   * Otherwise, unless keepLoaded is set, the sheet's images are recreated. Missing animations are
   * ignored.
   */
  static final void releaseSprite( int index, boolean keepLoaded, boolean dropAll )
  {
    Animation animation;
    if ( ( animation = animations[ index ] ) == null ) {
      return;
    }
    if ( dropAll )
    {
      if ( index >= sharedSpriteCount )
      {
        animations[ index ] = null;
        sheetRenderers[ index ] = null;
        sheetImages[ index ] = null;
        return;
      }
    }
    else if ( animation.sheet != null && !keepLoaded ) {
      sheetRenderers[ index ].createImages( 0, -1 );
    }
  }

  /**
   * Loads story entry index from "/st": a string-table index, a pair count, and two bytes per
   * pair, then the strings themselves.
   */
  static final int loadStoryStep( int index )
  {
    try
    {
      if ( loadProgress < 1 )
      {
        unloadLevel();
        loadProgress = 1;
      }
      else if ( loadProgress < 50 )
      {
        openStream( new DataInputStream( "".getClass().getResourceAsStream( "/st" ) ) );
        readOffsets();
        skipBytes( dataOffsets[ index ] );
        loadIndex = readByte();
        messageData = new byte[ readShort() << 1 ];
        readBytes( messageData );
        openStream( null );
        loadProgress = 50;
      }
      else if ( loadProgress < 88 )
      {
        levelMessages = loadStrings( loadIndex );
        loadProgress = 88;
      }
      else if ( loadProgress < 100 )
      {
        loadProgress = 100;
      }
    }
    catch ( Exception e ) {
    }
    return loadProgress;
  }

  /**
   * A nonzero first byte means a SpriteSheet follows in the stream. Zero means the rest of the
   * entry, its length minus the flag byte, is an image file.
   */
  static final void loadSpriteSheet( int sheetIndex, int dataIndex ) throws Exception
  {
    if ( readByte() != 0 )
    {
      sheetRenderers[ sheetIndex ] = new SpriteSheet();
      sheetRenderers[ sheetIndex ].kind = 0;
      sheetRenderers[ sheetIndex ].load();
      return;
    }
    byte[] bytes = new byte[ dataOffsets[ dataIndex + 1 ] - dataOffsets[ dataIndex ] - 1 ];
    readBytes( bytes );
    sheetImages[ sheetIndex ] = Image.createImage( bytes, 0, bytes.length );
  }

  static final void clearLevelData()
  {
    layerTilesW = null;
    layerTilesH = null;
    layerPixelW = null;
    layerPixelH = null;
    layerData = null;
    layerTileCols = null;
    layerSource = null;
    layerRaw = null;
    layerImages = null;
    layerRenderers = null;
  }

  /**
   * Clears all key state and empties the queue, so stale presses are not seen after a pause or
   * level start.
   */
  static final void resetInput()
  {
    heldButtons = 0;
    pressedButtons = 0;
    tapButtons = 0;
    pendingTap = 0;
    holdFrames = 0;
    keyMask = 0;
    for ( int k = 0; k < 6; k++ ) {
      keyQueue[ k ] = 0;
    }
    keyQueueTail = 0;
    keyQueueHead = 0;
  }

  /**
   * Keeps one slot empty to tell full from empty, so the queue holds 5 snapshots; further events
   * are dropped.
   */
  static final boolean pushKey( int key )
  {
    if ( ( keyQueueHead + 1 ) % 6 == keyQueueTail ) {
      return false;
    }
    keyQueue[ keyQueueHead ] = key;
    keyQueueHead = ( keyQueueHead + 1 ) % 6;
    return true;
  }

  /**
   * Returns the oldest queued snapshot, or the live state once the queue is drained.
   */
  static final int nextKey()
  {
    if ( keyQueueHead == keyQueueTail ) {
      return keyMask;
    }
    int key = keyQueue[ keyQueueTail ];
    keyQueueTail = ( keyQueueTail + 1 ) % 6;
    return key;
  }

  /**
   * Called once per frame. It takes one snapshot, marks newly set bits as pressed, and detects
   * taps. A press and release inside one frame therefore still shows as pressed, because each
   * change queues a snapshot.
   */
  static final void pollInput()
  {
    int current = nextKey();
    pressedButtons = ~heldButtons & current;
    heldButtons = current;
    holdFrames++;
    if ( pressedButtons != 0 )
    {
      // a second press of the same keys within a few frames counts as a tap
      if ( pendingTap != 0 && holdFrames < 4 && pendingTap == pressedButtons )
      {
        tapButtons = pressedButtons;
        pendingTap = 0;
        return;
      }
      holdFrames = 0;
      tapButtons = 0;
      pendingTap = pressedButtons;
      return;
    }
    if ( tapButtons != 0 ) {
      tapButtons = 0;
    }
  }

  static final boolean isHeld( int mask )
  {
    if ( ( heldButtons & mask ) != 0 ) {
      return true;
    }
    return false;
  }

  static final boolean anyPressed()
  {
    if ( pressedButtons != 0 ) {
      return true;
    }
    return false;
  }

  static final boolean isTapped( int mask )
  {
    if ( ( tapButtons & mask ) != 0 ) {
      return true;
    }
    return false;
  }

  static final boolean isPressed( int mask )
  {
    if ( ( pressedButtons & mask ) != 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Queues the whole key state after each change rather than the key itself.
   */
  protected final void keyPressed( int keyCode )
  {
    int mask = keyToMask( keyCode );
    keyMask |= mask;
    pushKey( keyMask );
  }

  protected final void keyReleased( int keyCode )
  {
    keyMask &= ~keyToMask( keyCode );
    pushKey( keyMask );
  }

  /**
   * Maps key codes to bits; several codes share a bit, for example -20 and KEY_NUM5 both give
   * 0x4000. Unknown keys give 0.
   */
  static final int keyToMask( int keyCode )
  {
    switch ( keyCode )
    {
      case -22:
        return 0x1000;
      case -21:
        return 0x2000;
      case -20:
      case KEY_NUM5:
        return 0x4000;
      case -6:
      case KEY_NUM8:
        return 0x2;
      case -5:
      case KEY_NUM6:
        return 0x8;
      case -2:
      case KEY_NUM4:
        return 0x4;
      case -1:
      case KEY_NUM2:
        return 0x1;
      case KEY_POUND:
        return 0x800;
      case KEY_STAR:
        return 0x400;
      case KEY_NUM0:
        return 0x10;
      case KEY_NUM1:
        return 0x20;
      case KEY_NUM3:
        return 0x40;
      case KEY_NUM7:
        return 0x100;
      case KEY_NUM9:
        return 0x200;
      default:
        return 0x0;
    }
  }

  /**
   * Puts all 50 slots on the free list in order, 0 to 49, and empties the active list.
   */
  private static void initActorList()
  {
    actorCount = 0;
    for ( int i = 0; i < 50; i++ )
    {
      actorNext[ i ] = i + 1;
      actorPrev[ i ] = i - 1;
      actors[ i ].slot = -1;
    }
    actorPrev[ 0 ] = -1;
    actorNext[ 49 ] = -1;
    actorHead = -1;
    freeHead = 0;
  }

  /**
   * Starts a loaded level: it resets actors and bonus counters, computes entity cell masks, spawns
   * the start entity, snaps the camera, rebuilds the tile cache and runs one update.
   */
  static final void startLevel()
  {
    Actor.resetAll();
    hudOffset = 25;
    if ( bonusMode )
    {
      bonusElapsed = 0;
      bonusTimeLeft = 300;
      bonusPoints = 0;
      bonusItems = 0;
      bonusKills = 0;
      bonusCounter = 10000;
      bonusExtra = 0;
      Actor.comboCount = 0;
      Actor.comboTimer = 0;
    }
    popupTimer = 0;
    resultsPending = false;
    message = null;
    // Forcing timeFrozen true first makes setTimeFrozen(false) take its full path and set the
    // level's tile palette.
    timeFrozen = true;
    setTimeFrozen( false );
    activeEvent = -1;
    eventStep = -1;
    eventActorIdx = -1;
    eventTarget = null;
    hintShown = false;
    slideDir = 0;
    for ( int i = 0; i < entityCount; i++ )
    {
      entityActors[ i ] = -1;
      getEntityBounds( i, Actor.scratchRect );
      entityCellMasks[ i ] = cellMaskFor( Actor.scratchRect );
    }
    // The first spawn after loadLevel fills actors[0], the Hero, from the start entity.
    cameraReady = true;
    spawnActor( startSpot, true );
    player.init();
    updateCamera( false );
    updateTileCache( cameraX, cameraY, true );
    tickCount = 0;
    setTimeFrozen( false );
    needsRedraw = true;
    updateLevel();
    System.gc();
  }

  /**
   * Saves the counters and the entity records for retries. Each active actor first writes its
   * masked flags into field 16385; through setEntityField that is word 1 of its entity record, the
   * flags word updateLevel reads.
   */
  static final void saveCheckpoint()
  {
    checkpointStats[ 20 ] = (short) timedStats[ 3 ];
    checkpointStats[ 21 ] = (short) timedStats[ 2 ];
    checkpointStats[ 22 ] = (short) Hero.powerUp;
    checkpointStats[ 23 ] = (short) Hero.collected;
    for ( int index = actorHead; index >= 0; index = actorNext[ index ] )
    {
      actors[ index ].clearFlag( -2147483646 );
      actors[ index ].setField( (short) 16385, actors[ index ].flags & 0x300000ff );
    }
    System.arraycopy( entityData, 0, checkpointEntities, 0, entityData.length );
  }

  // kind 0 restores the last checkpoint, anything else restarts the level
  static final void loadLevel( int kind )
  {
    initActorList();
    if ( kind == 0 )
    {
      // Retry path: entity records and counters come back from the checkpoint.
      System.arraycopy( checkpointEntities, 0, entityData, 0, entityData.length );
      timedStats[ 3 ] = checkpointStats[ 20 ];
      timedStats[ 2 ] = checkpointStats[ 21 ];
      Hero.powerUp = checkpointStats[ 22 ];
      Hero.collected = checkpointStats[ 23 ];
      return;
    }
    // Fresh start: it restores the initial records, resets counters and the run timer, and takes a
    // checkpoint of this state.
    System.arraycopy( initialEntities, 0, entityData, 0, entityData.length );
    wins = 0;
    pausedTotalMillis = System.currentTimeMillis();
    timedStats[ 3 ] = 0;
    timedStats[ 2 ] = 0;
    Hero.powerUp = 0;
    Hero.collected = 0;
    saveCheckpoint();
  }

  /**
   * One game tick. It runs the bonus timer and the freeze timer, spawns and despawns actors by
   * camera view, updates actors or their event scripts, advances the running event, moves the
   * camera and updates the tile cache.
   */
  static final void updateLevel()
  {
    tickCount++;
    if ( bonusMode && activeEvent < 0 )
    {
      bonusElapsed++;
      bonusCounter++;
      bonusTimeLeft--;
      if ( bonusTimeLeft <= 0 )
      {
        // setScreen turns this into the results screen when in bonus mode.
        setScreen( 24 );
        return;
      }
    }
    if ( timeFrozen )
    {
      freezeTimer++;
      if ( freezeTimer >= 60 ) {
        setTimeFrozen( false );
      }
    }
    long viewCells = cellMaskFor( cameraBounds );
    // The cell masks reject entities far from the view before the exact rectangle test.
    for ( int i = entityCount - 1; i >= 0; i-- )
    {
      short entityFlags = entityData[ 1 + entityOffsets[ i ] ];
      // flag 4 keeps an entity alive regardless of the camera
      boolean inView = ( entityFlags & 4 ) == 4
        || ( ( entityCellMasks[ i ] & viewCells ) != 0L && intersects( cameraBounds, getEntityBounds( i, Actor.scratchRect ) ) );
      short slot = entityActors[ i ];
      Actor spawned;
      if ( inView && slot < 0 && ( spawned = spawnActor( i, false ) ) != null ) {
        spawned.init();
      }
      if ( !inView )
      {
        Actor despawned;
        if ( slot >= 0 && ( despawned = despawnActor( slot ) ) != null ) {
          despawned.onDespawn();
        }
        // When both 0x10 and 2 are set, leaving the view clears bit 2 in the record.
        if ( ( entityFlags & 0x12 ) == 18 ) {
          setEntityField( i, (short) 16385, entityFlags & ~2 );
        }
      }
    }
    boolean eventRunning = eventStep >= 0 && activeEvent >= 0;
    for ( int index = actorHead; index >= 0; index = iterNext )
    {
      // Taken before update, so an actor that despawns itself does not break the walk.
      iterNext = actorNext[ index ];
      Actor actor;
      ( actor = actors[ index ] ).preUpdate();
      if ( eventRunning && actor.eventIndex >= 0 )
      {
        actor.updateEvent();
      }
      else
      {
        if ( ( spriteFlags[ actor.type ] & 0x10 ) != 0 )
        {
          setSelectedActor( actor );
        }
        actor.update();
      }
    }
    if ( activeEvent >= 0 )
    {
      if ( eventStep < 0 )
      {
        startEvent();
      }
      else
      {
        // While frozen, the event advances one step per 3 ticks; otherwise one per tick.
        if ( timeFrozen )
        {
          eventCounter++;
          if ( eventCounter % 3 == 0 ) {
            eventStep++;
          }
        }
        else
        {
          eventCounter += 3;
          eventStep++;
        }
        if ( eventStep >= eventIds[ activeEvent ] )
        {
          endEvent();
        }
        else
        {
          if ( eventTarget.getField( (short) 16394 ) == 2 ) {
            updateCamera( true );
          }
          else
          {
            cameraTargetX = eventTarget.x >> 8;
            cameraTargetY = eventTarget.y >> 8;
            if ( eventTarget.eventPhase == 0 ) {
              updateCamera( true );
            }
            else {
              updateCamera( false );
            }
          }
          // Any key in target state 3 resets the direction; unless the key is KEY_NUM8 / -6 (mask
          // 2), the event also ends.
          if ( eventTarget.state == 3 && anyPressed() )
          {
            eventTarget.setDirection( -1 );
            if ( !isPressed( 2 ) ) {
              endEvent();
            }
          }
        }
      }
    }
    else
    {
      updateCamera( true );
    }
    updateTileCache( cameraX, cameraY, cameraMoved );
    cameraMoved = false;
    // Collects garbage every 128 ticks.
    if ( ( tickCount & 0x7f ) == 127 ) {
      System.gc();
    }
  }

  /**
   * Advances to the next level. After the second-to-last it unlocks all levels and shows the
   * credits; otherwise it loads the next one. Bonus mode never advances.
   */
  static final void nextLevel()
  {
    if ( bonusMode ) {
      return;
    }
    levelIndex++;
    if ( levelIndex == levelCount - 1 )
    {
      if ( maxLevel < levelCount - 1 ) {
        maxLevel = levelCount - 1;
      }
      lastLevel = 0;
      setScreen( 6 );
    }
    else
    {
      lastLevel = levelIndex;
      if ( maxLevel < levelIndex + 1 ) {
        maxLevel = levelIndex + 1;
      }
      setScreen( 9 );
    }
    saveHighScores();
  }

  static final void showPopup( int stringIndex )
  {
    popupMessage = stringIndex;
    popupTimer = 20;
  }

  /**
   * Draws tiles, then visible actors in depth order. Shaking shifts the view by shakeDir and
   * shifts back by the negated value, so the net offset is zero.
   */
  static final void drawWorld( Graphics graphics )
  {
    if ( shaking )
    {
      graphics.translate( 0, shakeDir );
      shakeDir = -shakeDir;
    }
    drawTiles( graphics, cameraX, cameraY );
    int head = -1;
    // insertion sort of the visible actors by depth
    for ( int index = actorHead; index >= 0; index = actorNext[ index ] )
    {
      int depth;
      if ( ( depth = actors[ index ].depth ) >= 0 && actors[ index ].hasFlag( -2147483640 ) )
      {
        int cursor = head;
        int before = -1;
        // Insertion sort by ascending depth; an actor is placed before existing ones of equal
        // depth. Only actors with depth >= 0 and flag -2147483640 are drawn.
        for ( ; cursor >= 0 && actors[ cursor ].depth < depth; cursor = drawNext[ cursor ] ) {
          before = cursor;
        }
        if ( before < 0 ) {
          head = index;
        }
        else {
          drawNext[ before ] = index;
        }
        drawNext[ index ] = cursor;
      }
    }
    iterNext = head;
    while ( iterNext >= 0 )
    {
      actors[ iterNext ].draw( graphics );
      iterNext = drawNext[ iterNext ];
    }
    if ( shaking )
    {
      graphics.translate( 0, shakeDir );
      if ( shakeTicks-- == 0 ) {
        shaking = false;
      }
      needsRedraw = true;
    }
  }

  static final void setCameraTarget( int x, int y )
  {
    cameraTargetX = x;
    cameraTargetY = y;
  }

  /**
   * Aims the view so the target is at 120, 137, clamped inside layer 1. Smooth mode moves half the
   * remaining distance, with the major axis capped at 30 px and the slope kept.
   */
  static final void updateCamera( boolean smooth )
  {
    int targetX;
    if ( ( targetX = cameraTargetX - 120 ) < 0 ) {
      targetX = 0;
    }
    if ( targetX >= layerPixelW[ 1 ] - 240 ) {
      targetX = layerPixelW[ 1 ] - 240 - 1;
    }
    int targetY;
    if ( ( targetY = cameraTargetY - 137 ) < 0 ) {
      targetY = 0;
    }
    if ( targetY >= layerPixelH[ 1 ] - 275 ) {
      targetY = layerPixelH[ 1 ] - 275 - 1;
    }
    if ( smooth )
    {
      int dx = targetX - cameraX;
      int dy = targetY - cameraY;
      int adx = dx >= 0 ? dx : -dx;
      int ady = dy >= 0 ? dy : -dy;
      if ( adx > ady )
      {
        if ( adx > 30 )
        {
          // Example: dx 100 and dy 20 give slope 51, so dx becomes 30 and dy 5, and the camera
          // moves 15 and 2.
          int slope = ( dy << 8 ) / dx;
          dy = ( dx = dx > 0 ? 30 : -30 ) * slope >> 8;
        }
      }
      else if ( adx < ady && ady > 30 )
      {
        int slope = ( dx << 8 ) / dy;
        dx = ( dy = dy > 0 ? 30 : -30 ) * slope >> 8;
      }
      cameraX += dx / 2;
      cameraY += dy / 2;
    }
    else
    {
      cameraX = targetX;
      cameraY = targetY;
      // A snap also moves the target so it matches the clamped view.
      cameraTargetX = targetX + 120;
      cameraTargetY = targetY + 137;
    }
    cameraBounds[ 0 ] = (short) cameraX;
    cameraBounds[ 1 ] = (short) cameraY;
    cameraBounds[ 2 ] = (short) ( cameraX + 240 );
    cameraBounds[ 3 ] = (short) ( cameraY + 275 );
  }

  /**
   * Returns the first event with a track for this entity, or -1.
   */
  static final int findEventForActor( int entityId )
  {
    for ( int i = 0; i < eventCount; i++ )
    {
      for ( int j = 0; j < eventLengths[ i ]; j++ )
      {
        if ( eventActorIds[ i ][ j ] == entityId ) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Starts activeEvent. It detaches all actors from events, spawns any missing track actors, gives
   * them their track index, and runs their first script step.
   */
  static final void startEvent()
  {
    setTimeFrozen( false );
    for ( int index = actorHead; index >= 0; index = actorNext[ index ] )
    {
      actors[ index ].eventIndex = -1;
    }
    eventStep = 0;
    eventCounter = 0;
    for ( int i = 0; i < eventLengths[ activeEvent ]; i++ )
    {
      Actor actor;
      ( actor = getActorForEntity( eventActorIds[ activeEvent ][ i ] ) ).eventIndex = i;
      actor.eventPhase = 0;
      actor.updateEvent();
    }
    // The Hero drops its queued action when it takes part.
    if ( player.eventIndex >= 0 ) {
      Hero.pendingAction = null;
    }
    message = null;
    if ( eventTarget.getField( (short) 16394 ) == 0 || eventTarget.getField( (short) 16394 ) == 3 ) {
      hintShown = true;
    }
  }

  /**
   * Ends the event. It deactivates the actor recorded in eventActorIdx, clears the hint and
   * message, and puts a participating Hero back into an animation matching its state with its
   * flags reset.
   */
  static final void endEvent()
  {
    activeEvent = -1;
    eventStep = -1;
    short slot;
    if ( ( slot = entityActors[ eventActorIdx ] ) >= 0 ) {
      actors[ slot ].setActive( false );
    }
    eventActorIdx = -1;
    eventTarget = null;
    hintShown = false;
    message = null;
    if ( player.eventIndex >= 0 )
    {
      int state;
      if ( ( state = player.state ) == 1 || state == 2 || state == 3 )
      {
        player.setAnimation( state == 2 ? 1 : 0 );
        player.setDirection( player.direction );
        player.restartAnimation();
      }
      if ( state == 4 || state == 5 )
      {
        player.setAnimation( 2 );
        player.restartAnimation();
      }
      if ( state == 121 )
      {
        player.setAnimation( 36 );
        player.restartAnimation();
      }
      player.flags &= 0x300000ff;
      player.setFlag( 1107296256 );
    }
    needsRedraw = true;
  }

  /**
   * Fast-forwards by running ticks until the event ends.
   */
  static final void finishEvent()
  {
    while ( activeEvent >= 0 && eventStep >= 0 ) {
      updateLevel();
    }
  }

  static final void setCameraLocked( boolean locked )
  {
    cameraLocked = locked;
  }

  /**
   * Changing the state resets the timer, spawns 5 freeze effects when freezing, swaps the tile
   * palette (1 frozen, else 2 or 0 by mapFlags), and forces a tile-cache rebuild so cached tiles
   * take the new palette.
   */
  static final void setTimeFrozen( boolean frozen )
  {
    if ( timeFrozen == frozen ) {
      return;
    }
    timeFrozen = frozen;
    freezeTimer = 0;
    if ( frozen )
    {
      for ( int i = 0; i < 5; i++ )
      {
        Actor.spawnFreezeEffect();
      }
      needsRedraw = true;
    }
    for ( int i = 0; layerRenderers != null && i < layerRenderers.length; i++ )
    {
      if ( layerRenderers[ i ] != null ) {
        layerRenderers[ i ].setPalette( frozen ? 1 : ( mapFlags & 0x80 ) != 0 ? 2 : 0 );
      }
    }
    cameraMoved = true;
  }

  /**
   * Takes the first free slot and, if the actor accepts the entity, moves it to the front of the
   * active list. Returns null when the pool is full or spawn fails.
   */
  static final Actor spawnActor( int entityIndex, boolean force )
  {
    short slot;
    if ( ( slot = (short) freeHead ) < 0 ) {
      return null;
    }
    if ( actors[ slot ].spawn( slot, entityIndex, force ) )
    {
      if ( entityIndex >= 0 ) {
        entityActors[ entityIndex ] = slot;
      }
      freeHead = actorNext[ slot ];
      if ( freeHead >= 0 ) {
        actorPrev[ freeHead ] = -1;
      }
      actorNext[ slot ] = actorHead;
      if ( actorHead >= 0 ) {
        actorPrev[ actorHead ] = slot;
      }
      actorHead = slot;
      actorCount++;
      return actors[ slot ];
    }
    return null;
  }

  /**
   * If the actor agrees to release, the slot is unlinked from the active list and pushed onto the
   * free list; returns null otherwise.
   */
  static final Actor despawnActor( int slot )
  {
    int entity = actors[ slot ].entityIndex;
    if ( actors[ slot ].release() )
    {
      if ( entity >= 0 ) {
        entityActors[ entity ] = -1;
      }
      if ( actorPrev[ slot ] >= 0 ) {
        actorNext[ actorPrev[ slot ] ] = actorNext[ slot ];
      }
      else {
        actorHead = actorNext[ slot ];
      }
      if ( actorNext[ slot ] >= 0 ) {
        actorPrev[ actorNext[ slot ] ] = actorPrev[ slot ];
      }
      actorPrev[ slot ] = -1;
      actorNext[ slot ] = freeHead;
      if ( freeHead >= 0 ) {
        actorPrev[ freeHead ] = slot;
      }
      freeHead = slot;
      actorCount--;
      return actors[ slot ];
    }
    return null;
  }

  /**
   * Spawns and initialises the entity's actor when it has none.
   */
  static final Actor getActorForEntity( int entityId )
  {
    if ( entityActors[ entityId ] < 0 )
    {
      spawnActor( entityId, true ).init();
    }
    return actors[ entityActors[ entityId ] ];
  }

  /**
   * Copies words 6 to 9 of the record, x1, y1, x2, y2, into rect.
   */
  static final short[] getEntityBounds( int entityId, short[] rect )
  {
    System.arraycopy( entityData, entityOffsets[ entityId ] + 6, rect, 0, 4 );
    return rect;
  }

  /**
   * Fields with bit 0x4000 write word (field & 0xff) of the entity record; other fields write the
   * spawned actor's fields.
   */
  static final void setEntityField( int entityId, short field, int value )
  {
    if ( ( field & 0x4000 ) == 16384 )
    {
      entityData[ ( field & 0xff ) + entityOffsets[ entityId ] ] = (short) value;
      return;
    }
    actors[ entityActors[ entityId ] ].fields[ field & 0xff ] = (short) value;
  }

  // one bit per 512x512 cell of the level, row by row
  static final long cellMaskFor( short[] rect )
  {
    long mask = 0L;
    int maxCellX = layerPixelW[ 1 ] - 1 >> 9;
    int maxCellY = layerPixelH[ 1 ] - 1 >> 9;
    int cellX2;
    if ( ( cellX2 = rect[ 2 ] >> 9 ) > maxCellX ) {
      cellX2 = maxCellX;
    }
    int cellY2;
    if ( ( cellY2 = rect[ 3 ] >> 9 ) > maxCellY ) {
      cellY2 = maxCellY;
    }
    int cellY1;
    if ( ( cellY1 = rect[ 1 ] >> 9 ) < 0 ) {
      cellY1 = 0;
    }
    int cellX1;
    if ( ( cellX1 = rect[ 0 ] >> 9 ) < 0 ) {
      cellX1 = 0;
    }
    int rowStride = maxCellX + 1;
    long rowBit = 1L << cellY1 * rowStride;
    for ( ; cellY1 <= cellY2; cellY1++ )
    {
      for ( int cx = cellX1; cx <= cellX2; cx++ ) {
        mask |= rowBit << cx;
      }
      rowBit <<= rowStride;
    }
    return mask;
  }

  /**
   * 260x300 holds 13 by 15 tiles, one more than a view width of 240 and enough rows to cover 275
   * px at any offset.
   */
  static final void initBuffer()
  {
    bufferWidth = 260;
    bufferHeight = 300;
    bufferImage = Image.createImage( bufferWidth, bufferHeight );
    bufferGraphics = bufferImage.getGraphics();
  }

  /**
   * Keeps the buffer holding tiles from tileX to tileX + 12 and tileY to tileY + 14, drawing only
   * newly exposed columns or rows unless force redraws all. Example: tileX 4 to 5 draws column 17
   * only.
   */
  static final void updateTileCache( int x, int y, boolean force )
  {
    int tileX;
    int tileXEnd = ( tileX = x / 20 ) + 12;
    int tileY;
    int tileYEnd = ( tileY = y / 20 ) + 13 + 1;
    if ( force )
    {
      cacheRegion( tileX, tileY, tileXEnd, tileYEnd );
      cacheTileX = tileX;
      cacheTileY = tileY;
      cacheTileXEnd = tileXEnd;
      cacheTileYEnd = tileYEnd;
    }
    if ( cacheTileX != tileX || cacheTileXEnd != tileXEnd )
    {
      int from;
      int to;
      if ( cacheTileX < tileX )
      {
        from = cacheTileXEnd + 1;
        to = tileXEnd;
      }
      else
      {
        from = tileX;
        to = cacheTileX - 1;
      }
      cacheRegion( from, tileY, to, tileYEnd );
      cacheTileX = tileX;
      cacheTileXEnd = tileXEnd;
    }
    if ( cacheTileY != tileY || cacheTileYEnd != tileYEnd )
    {
      int from;
      int to;
      if ( cacheTileY < tileY )
      {
        from = cacheTileYEnd + 1;
        to = tileYEnd;
      }
      else
      {
        from = tileY;
        to = cacheTileY - 1;
      }
      cacheRegion( tileX, from, tileXEnd, to );
      cacheTileY = tileY;
      cacheTileYEnd = tileYEnd;
    }
  }

  // the tile buffer wraps around, so the view may need up to four blits
  static final void drawTiles( Graphics graphics, int x, int y )
  {
    if ( !cameraReady )
    {
      graphics.setColor( 0 );
      graphics.setClip( 0, 0, 240, 275 );
      graphics.fillRect( 0, 0, 240, 275 );
      return;
    }
    int sx = x % bufferWidth;
    int sy = y % bufferHeight;
    int ex = ( x + 240 ) % bufferWidth;
    int ey = ( y + 275 ) % bufferHeight;
    if ( ex > sx )
    {
      if ( ey > sy )
      {
        drawBufferRegion( graphics, sx, sy, 240, 275, 0, 0 );
        return;
      }
      drawBufferRegion( graphics, sx, sy, 240, 275 - ey, 0, 0 );
      drawBufferRegion( graphics, sx, 0, 240, ey, 0, 275 - ey );
      return;
    }
    if ( ey > sy )
    {
      drawBufferRegion( graphics, sx, sy, 240 - ex, 275, 0, 0 );
      drawBufferRegion( graphics, 0, sy, ex, 275, 240 - ex, 0 );
      return;
    }
    drawBufferRegion( graphics, sx, sy, 240 - ex, 275 - ey, 0, 0 );
    drawBufferRegion( graphics, sx, 0, 240 - ex, ey, 0, 275 - ey );
    drawBufferRegion( graphics, 0, sy, ex, 275 - ey, 240 - ex, 0 );
    drawBufferRegion( graphics, 0, 0, ex, ey, 240 - ex, 275 - ey );
  }

  /**
   * Draws tiles x1..y2 inclusive into their wrapped buffer positions, clamped to layer 0's size.
   * Layers 2 and 3 are skipped, and empty cells (127) are left as drawn before.
   */
  static final void cacheRegion( int x1, int y1, int x2, int y2 )
  {
    if ( x1 < 0 ) {
      x1 = 0;
    }
    if ( y1 < 0 ) {
      y1 = 0;
    }
    if ( x2 >= layerTilesW[ 0 ] ) {
      x2 = layerTilesW[ 0 ] - 1;
    }
    if ( y2 >= layerTilesH[ 0 ] ) {
      y2 = layerTilesH[ 0 ] - 1;
    }
    int py = y1 * 20 % bufferHeight;
    for ( int ty = y1; ty <= y2; ty++ )
    {
      int px = x1 * 20 % bufferWidth;
      for ( int tx = x1; tx <= x2; tx++ )
      {
        bufferGraphics.setClip( px, py, 20, 20 );
        for ( int layer = 0; layer < layerCount; layer++ )
        {
          if ( layer != 2 && layer != 3 )
          {
            int cellIndex = layerTilesW[ layer ] * ty + tx;
            int cell = layerData[ layer ][ cellIndex ] & 0xff;
            int flip = Sprite.TRANS_NONE;
            if ( ( cell & 0x80 ) != 0 ) {
              flip = Sprite.TRANS_MIRROR;
            }
            int tile;
            if ( ( tile = cell & 0x7f ) != 127 && useRenderers ) {
              layerRenderers[ layer ].drawFrame( bufferGraphics, tile, px, py, flip, 20 );
            }
          }
        }
        px += 20;
        if ( px >= bufferWidth ) {
          px -= bufferWidth;
        }
      }
      py += 20;
      if ( py >= bufferHeight ) {
        py -= bufferHeight;
      }
    }
  }

  /**
   * Clips to the destination and offsets the whole buffer so the source corner lands on it.
   */
  static final void drawBufferRegion( Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY )
  {
    graphics.setClip( dstX, dstY, w, h );
    graphics.drawImage( bufferImage, dstX - srcX, dstY - srcY, 20 );
  }

  static final void setSelectedActor( Actor actor )
  {
    selectedActor = actor;
  }

  /**
   * Pushes the selected actor out of collisions, snaps its 8.8 fixed-point position to whole
   * pixels on the pushed axes, and marks its area with its collision flags.
   */
  static final int placeSelectedActor( int unused )
  {
    selectedActor.fillBounds( 1, Actor.tempRect );
    Actor.collide( null, Actor.tempRect, true );
    if ( Actor.pushX != 0 )
    {
      selectedActor.x += Actor.pushX;
      selectedActor.x &= ~0xff;
    }
    if ( Actor.pushY != 0 )
    {
      selectedActor.y += Actor.pushY;
      selectedActor.y &= ~0xff;
    }
    selectedActor.fillBounds( 1, Actor.tempRect );
    Actor.markArea( Actor.tempRect, selectedActor.collisionFlags(), 0 );
    return 0;
  }

  /**
   * Lowest layer index with the same source, or the layer itself if none.
   */
  static final int firstLayerWithSource( int layer )
  {
    int i;
    for ( i = 0; i < layer && layerSource[ i ] != layerSource[ layer ]; i++ ) {}
    return i;
  }

  /**
   * Draws 30 streaks that move inward toward the base point as their timers count down from 15.
   * Distance is timer * 3 px, so a new particle starts 45 px out; expired ones restart in a new
   * random direction.
   */
  private static void drawParticles( Graphics graphics, int baseX, int baseY )
  {
    if ( particlesReady == 0 )
    {
      particlesReady = 1;
      for ( int i = 0; i < 30; i++ )
      {
        int angle = Math.abs( rng.nextInt() ) % 256;
        particleX[ i ] = cosScaled( 768, angle );
        particleY[ i ] = sinScaled( 768, angle );
        particleTimers[ i ] = Math.abs( rng.nextInt() ) % 15;
      }
    }
    for ( int i = 0; i < 30; i++ )
    {
      particleTimers[ i ]--;
      if ( particleTimers[ i ] <= 0 )
      {
        int angle = Math.abs( rng.nextInt() ) % 256;
        particleX[ i ] = cosScaled( 768, angle );
        particleY[ i ] = sinScaled( 768, angle );
        particleTimers[ i ] = 15;
      }
    }
    graphics.setClip( 0, 0, 240, 300 );
    for ( int i = 0; i < 4; i++ )
    {
      graphics.setColor( 16777215 - 1118481 * i );
      // Each quarter of the particles is drawn one shade darker than the last, starting from
      // white.
      for ( int j = i * 30 / 4; j < ( i + 1 ) * 30 / 4; j++ )
      {
        int timer;
        int px = ( timer = particleTimers[ j ] ) * particleX[ j ] >> 8;
        int py = timer * particleY[ j ] >> 8;
        graphics.drawLine( baseX + px, baseY + py, baseX + px + ( px >> 1 ), baseY + py + ( py >> 1 ) );
      }
    }
  }

  /**
   * Saves or loads the single score record. Layout: mode, maxLevel and lastLevel as bytes,
   * bestCampaign, bestTimed and totalScore as ints at 3, 7 and 11, then 4 bytes per level from 15.
   * Loading sets defaults first, so a missing record leaves them.
   */
  static final void accessScores( boolean save )
  {
    RecordStore store = null;
    int recordSize = 15 + levelCount * 4;
    if ( !save )
    {
      mode = 0;
      maxLevel = 1;
      lastLevel = 0;
      bestScores = new int[ levelCount ];
      bestCampaign = 0;
      bestTimed = 0;
      for ( int i = 0; i < levelCount; i++ ) {
        bestScores[ i ] = 0;
      }
      totalScore = 0;
    }
    try
    {
      RecordEnumeration enumeration = ( store = RecordStore.openRecordStore( "r", true ) ).enumerateRecords( null, null, false );
      if ( save )
      {
        byte[] record = new byte[ recordSize ];
        int offset = 0;
        offset++;
        record[ 0 ] = (byte) mode;
        offset++;
        record[ 1 ] = (byte) maxLevel;
        offset++;
        record[ 2 ] = (byte) lastLevel;
        writeIntAt( record, 3, bestCampaign );
        offset += 4;
        writeIntAt( record, 7, bestTimed );
        offset += 4;
        writeIntAt( record, 11, totalScore );
        offset += 4;
        for ( int i = 0; i < levelCount; i++ )
        {
          writeIntAt( record, offset, bestScores[ i ] );
          offset += 4;
        }
        // Overwrites the existing record if there is one, otherwise adds it.
        if ( enumeration.hasNextElement() ) {
          store.setRecord( enumeration.nextRecordId(), record, 0, recordSize );
        }
        else {
          store.addRecord( record, 0, recordSize );
        }
      }
      else if ( enumeration.hasNextElement() )
      {
        byte[] record = store.getRecord( enumeration.nextRecordId() );
        int offset = 0;
        offset++;
        mode = record[ 0 ];
        offset++;
        maxLevel = record[ 1 ];
        offset++;
        lastLevel = record[ 2 ];
        bestCampaign = readIntAt( record, 3 );
        offset += 4;
        bestTimed = readIntAt( record, 7 );
        offset += 4;
        totalScore = 0;
        offset += 4;
        for ( int i = 0; i < levelCount; i++ )
        {
          bestScores[ i ] = readIntAt( record, offset );
          offset += 4;
          totalScore += bestScores[ i ];
        }
      }
      enumeration.destroy();
    }
    catch ( Exception e )
    {
    }
    try
    {
      if ( store != null ) {
        store.closeRecordStore();
      }
      return;
    }
    catch ( Exception e )
    {
      return;
    }
  }

  static final void saveHighScores()
  {
    accessScores( true );
  }

  static final void loadHighScores() throws Exception
  {
    accessScores( false );
  }

  /**
   * Loads every cue into memory with its offsets so playCue can build players from byte slices.
   */
  final void loadSound()
  {
    try
    {
      openStream( new DataInputStream( "".getClass().getResourceAsStream( "/sou" ) ) );
      readOffsets();
      soundData = new byte[ dataOffsets[ loadTotal ] ];
      soundOffsets = dataOffsets;
      readBytes( soundData );
      openStream( null );
      System.gc();
      sfxCue = -1;
      musicCue = -1;
    }
    catch ( Exception e )
    {
    }
  }

  // cues up to 5 are MIDI songs, higher ones WAV sounds
  static final void playCue( int cue )
  {
    if ( cue <= 5 )
    {
      if ( cue == 6 && !soundsOn ) {
        return;
      }
      if ( !songsOn ) {
        return;
      }
    }
    else if ( !soundsOn ) {
      return;
    }
    // While a player is running, new cues are ignored except cue 9.
    if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED && cue != 9 ) {
      return;
    }
    if ( musicCue >= 0 )
    {
      stopPlayer( musicCue );
    }
    else if ( sfxCue >= 0 )
    {
      stopPlayer( sfxCue );
    }
    if ( cue <= 5 )
    {
      musicCue = cue;
    }
    else
    {
      sfxCue = cue;
    }
    try
    {
      int length = soundOffsets[ cue + 1 ] - soundOffsets[ cue ];
      InputStream stream = new ByteArrayInputStream( soundData, soundOffsets[ cue ], length );
      if ( cue <= 5 ) {
        currentPlayer = Manager.createPlayer( stream, "audio/midi" );
      }
      else {
        currentPlayer = Manager.createPlayer( stream, "audio/x-wav" );
      }
      currentPlayer.realize();
      currentPlayer.start();
      stream.close();
    }
    catch ( Exception e )
    {
    }
  }

  /**
   * Stops, frees and closes the current player, whatever cue is passed.
   */
  static final void stopPlayer( int cue )
  {
    try
    {
      if ( currentPlayer == null ) {
        return;
      }
      if ( currentPlayer.getState() == Player.STARTED ) {
        currentPlayer.stop();
      }
      if ( currentPlayer.getState() == Player.PREFETCHED ) {
        currentPlayer.deallocate();
      }
      currentPlayer.close();
      currentPlayer = null;
    }
    catch ( Exception e )
    {
    }
  }

  static byte[] rcInput;
  static int rcInputLen;
  static long rcRange;
  static long rcCode;
  static byte[] lzOutput;
  static int rcInputPos;

  /**
   * Past the end of the input it returns 255.
   */
  static final int rcNextByte()
  {
    if ( rcInputPos == rcInputLen )
    {
      return 255;
    }
    return rcInput[ rcInputPos++ ] & 0xFF;
  }

  /**
   * Range starts at 2^32 - 1 and the code takes the first 5 input bytes.
   */
  static final void rcInit( byte[] input, int inputLen )
  {
    rcInput = input;
    rcInputLen = inputLen;
    rcInputPos = 0;
    rcCode = 0L;
    rcRange = 4294967295L;
    for ( int i = 0; i < 5; i++ )
    {
      rcCode = rcCode << 8 | rcNextByte();
    }
  }

  /**
   * Decodes one bit with an 11-bit probability, where 2048 means certain. The probability adapts
   * by 1/32 toward the decoded bit, and range and code are renormalized by a byte when range drops
   * below 2^24.
   */
  static final int rcBit( int probIndex )
  {
    long bound = ( rcRange >> 11 ) * probs[ probIndex ];
    if ( rcCode < bound )
    {
      rcRange = bound;
      int delta = 2048 - probs[ probIndex ];
      probs[ probIndex ] += delta >> 5;
      if ( rcRange < 16777216L )
      {
        rcCode = rcCode << 8 | rcNextByte();
        rcRange <<= 8;
      }
      return 0;
    }
    rcRange -= bound;
    rcCode -= bound;
    probs[ probIndex ] -= probs[ probIndex ] >> 5;
    if ( rcRange < 16777216L )
    {
      rcCode = rcCode << 8 | rcNextByte();
      rcRange <<= 8;
    }
    return 1;
  }

  /**
   * Matched literal: while bits agree with the byte at rep0, it uses the 0x100 or 0x200 sub-table
   * chosen by the match bit, then falls back to the plain tree. Returns 256 to 511; callers mask
   * the low byte.
   */
  static final int lzLiteral( int baseIndex, byte matchByte )
  {
    int symbol = 1;
    do
    {
      int matchBit = matchByte >> 7 & 1;
      matchByte <<= 1;
      int bit = rcBit( baseIndex + ( 1 + matchBit << 8 ) + symbol );
      symbol = symbol << 1 | bit;
      if ( matchBit != bit )
      {
        for ( ; symbol < 256; symbol = symbol << 1 | rcBit( baseIndex + symbol ) ) {}
        return symbol;
      }
    }
    while ( symbol < 256 );
    return symbol;
  }

  /**
   * 8-bit tree MSB first; returns 256 to 511.
   */
  static final int rcTree( int baseIndex )
  {
    int symbol = 1;
    while ( ( symbol = symbol << 1 | rcBit( baseIndex + symbol ) ) < 256 ) {}
    return symbol;
  }

  /**
   * Bit tree of bitCount bits, MSB first, with the leading 1 removed.
   */
  static final int rcBits( int baseIndex, int bitCount )
  {
    int symbol = 1;
    for ( int i = bitCount; i > 0; i-- )
    {
      symbol = ( symbol << 1 ) + rcBit( baseIndex + symbol );
    }
    return symbol - ( 1 << bitCount );
  }

  /**
   * Length coder: 8 low and 8 middle lengths per posState, then 256 high lengths, so results run 0
   * to 271.
   */
  static final int rcLength( int baseIndex, int posState )
  {
    if ( rcBit( baseIndex + 0 ) == 0 )
    {
      return rcBits( baseIndex + 2 + ( posState << 3 ), 3 );
    }
    if ( rcBit( baseIndex + 1 ) == 0 )
    {
      return 8 + rcBits( baseIndex + 130 + ( posState << 3 ), 3 );
    }
    return 16 + rcBits( baseIndex + 258, 8 );
  }

  /**
   * Reverse bit tree: bits come LSB first.
   */
  static final int rcDirect( int baseIndex, int bitCount )
  {
    int symbol = 1;
    int result = 0;
    for ( int i = 0; i < bitCount; i++ )
    {
      int bit = rcBit( baseIndex + symbol );
      symbol = ( symbol << 1 ) + bit;
      result |= bit << i;
    }
    return result;
  }

  /**
   * Fixed 50% bits with no probabilities, used for the middle of large distances.
   */
  static final int rcDirectBits( int bitCount )
  {
    long range = rcRange;
    long code = rcCode;
    int result = 0;
    for ( int i = bitCount; i > 0; i-- )
    {
      range >>= 1;
      result <<= 1;
      if ( code >= range )
      {
        code -= range;
        result |= 1;
      }
      if ( range < 16777216L )
      {
        range <<= 8;
        code = code << 8 | rcNextByte();
      }
    }
    rcRange = range;
    rcCode = code;
    return result;
  }

  // LZMA decoder; writes outputLen bytes into lzOutput
  static final void lzDecode( int probBytes, int lc, int lp, int pb, byte[] input, int outputLen )
  {
    int length = input.length;
    // The probability table has 1846 fixed entries followed by 768 literal entries per context.
    int probCount = 1846 + ( 768 << lc + lp );
    short[] localProbs = probs;
    int state = 0;
    int afterMatch = 0;
    int prevByte = 0;
    int rep0 = 1;
    int rep1 = 1;
    int rep2 = 1;
    int rep3 = 1;
    int outPos = 0;
    int posMask = ( 1 << pb ) - 1;
    int litMask = ( 1 << lp ) - 1;
    if ( probBytes < probCount * 2 )
    {
      return;
    }
    for ( int i = 0; i < probCount; i++ )
    {
      localProbs[ i ] = 1024;
    }
    rcInit( input, length );
    while ( outPos < outputLen )
    {
      int posState = outPos & posMask;
      if ( rcBit( 0 + ( state << 4 ) + posState ) == 0 )
      {
        // Literal context from the low position bits and the top lc bits of the previous byte.
        int litBase = 1846 + 768 * ( ( ( outPos & litMask ) << lc ) + ( ( prevByte & 0xff ) >> 8 - lc ) );
        if ( state < 4 )
        {
          state = 0;
        }
        else if ( state < 10 )
        {
          state -= 3;
        }
        else
        {
          state -= 6;
        }
        if ( afterMatch != 0 )
        {
          prevByte = lzLiteral( litBase, lzOutput[ outPos - rep0 ] ) & 0xff;
          afterMatch = 0;
        }
        else
        {
          prevByte = rcTree( litBase ) & 0xff;
        }
        lzOutput[ outPos++ ] = (byte) prevByte;
        continue;
      }
      afterMatch = 1;
      int matchLen;
      // 192 and up select a repeated match; a short repeat at 240 copies one byte from rep0.
      if ( rcBit( 192 + state ) == 1 )
      {
        if ( rcBit( 204 + state ) == 0 )
        {
          if ( rcBit( 240 + ( state << 4 ) + posState ) == 0 )
          {
            state = state < 7 ? 9 : 11;
            prevByte = lzOutput[ outPos - rep0 ] & 0xff;
            lzOutput[ outPos++ ] = (byte) prevByte;
            continue;
          }
        }
        else
        {
          int distance;
          // Repeat distances rotate so the one used becomes rep0.
          if ( rcBit( 216 + state ) == 0 )
          {
            distance = rep1;
          }
          else
          {
            if ( rcBit( 228 + state ) == 0 )
            {
              distance = rep2;
            }
            else
            {
              distance = rep3;
              rep3 = rep2;
            }
            rep2 = rep1;
          }
          rep1 = rep0;
          rep0 = distance;
        }
        matchLen = rcLength( 1332, posState );
        state = state < 7 ? 8 : 11;
      }
      else
      {
        rep3 = rep2;
        rep2 = rep1;
        rep1 = rep0;
        state = state < 7 ? 7 : 10;
        matchLen = rcLength( 818, posState );
        int slotBits;
        // Distance slot uses the length state, the length capped at 3; slots below 4 are the
        // distance itself.
        if ( ( slotBits = rcBits( 432 + ( ( matchLen < 4 ? matchLen : 3 ) << 6 ), 6 ) ) >= 4 )
        {
          int numDirect = ( slotBits >> 1 ) - 1;
          int slotBase = ( 2 | slotBits & 1 ) << numDirect;
          if ( slotBits < 14 )
          {
            // Slots 4 to 13 read their low bits from reverse trees at 688; larger slots read
            // direct bits plus 4 align bits at 802.
            rep0 = slotBase + rcDirect( 688 + slotBase - slotBits - 1, numDirect );
          }
          else
          {
            rep0 = slotBase + ( rcDirectBits( numDirect - 4 ) << 4 ) + rcDirect( 802, 4 );
          }
        }
        else
        {
          rep0 = slotBits;
        }
        // Distances are stored minus one.
        rep0++;
      }
      // The minimum match length is 2; the copy stops at the output size.
      matchLen += 2;
      do
      {
        prevByte = lzOutput[ outPos - rep0 ] & 0xff;
        lzOutput[ outPos++ ] = (byte) prevByte;
      }
      while ( --matchLen > 0 && outPos < outputLen );
    }
  }

  // LZMA 13-byte header: properties byte, dictionary size, then the unpacked size in little-endian order
  public static final void decompress( byte[] data ) throws Exception
  {
    byte[] header = new byte[13];
    byte[] payload = new byte[data.length - 13];
    System.arraycopy( data, 0, header, 0, 13 );
    System.arraycopy( data, 13, payload, 0, payload.length );
    int[] headerBytes = new int[5];
    // Properties example: byte 93 gives 2 for pb (93 / 45), leaving 3, which gives lp 0 and lc 3.
    for ( int i = 0; i < 5; i++ )
    {
      headerBytes[i] = header[i] & 0xFF;
    }
    int outLen = 0;
    // Only the low 4 bytes of the size are read.
    for ( int i = 0; i < 4; i++ )
    {
      outLen += ( header[i + 5] & 0xFF ) << ( i << 3 );
    }
    int props = headerBytes[0];
    int pbCount = 0;
    for ( ; props >= 45; props -= 45 )
    {
      pbCount++;
    }
    int lpCount = 0;
    for ( ; props >= 9; props -= 9 )
    {
      lpCount++;
    }
    int lc = props;
    // With lc 3 and lp 0 this is 1846 + 6144 = 7990 probabilities.
    int probCount = 1846 + ( 768 << lc + lpCount );
    lzOutput = new byte[outLen];
    probs = new short[probCount];
    lzDecode( probCount * 2, lc, lpCount, pbCount, payload, outLen );
    // The model and input are dropped after decoding; lzOutput is left for openStream to take.
    probs = null;
    rcInput = null;
    System.gc();
  }
}
