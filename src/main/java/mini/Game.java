/*
 * Runs the whole game on one full-screen canvas: run() waits until 85 ms have passed since the
 * previous frame, calls tick() to update the current screen, repaints through render(), and queues
 * itself again with callSerially. The byte screen picks both the tick handler and the painter (6
 * splash, 2 loading, 1 menus, 8 car select, 3 level intro, 4 race, 5 end, 7 help, 9 shop, 13 info
 * page, 14 confirmation). A requested change waits in nextScreen until any wipe has finished;
 * setScreen and enterScreen then free and load what the new screen needs. During a race,
 * updateRace moves the player, police and traffic actors, handles pickups, the timer and the
 * camera, and fills drawOrder, which the drawing code replays sorted by screen y. Key callbacks
 * only store a normalized code in key, and the per-screen handlers consume it by clearing it,
 * while nearly all state is static and shared with Racer, Actor, SpriteSheet and MainClass.
 */
package mini;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game extends FullCanvas implements Runnable, Constants {
    /**
     * Maps non-ASCII bytes to big-font glyphs: a negative byte b reads entry b + 256 - 192, and
     * the signed entry is read as unsigned by adding 256 and taking the remainder by 256.
     */
    public static byte[] bigFontMap;
    /**
     * Advance in pixels of each big-font glyph, added after each glyph in showMessage and summed
     * by textWidth.
     */
    public static byte[] bigFontWidths;
    /**
     * Same role as bigFontMap for the small font, but a negative byte b reads entry b + 256 - 161.
     */
    public static byte[] smallFontMap;
    public static byte[] smallFontWidths;
    /**
     * Police behaviour mode: 1 while it shares the player's route node (set in updatePoliceAI), 2
     * after a sensor hit in checkPoliceSensors, 0 otherwise. Mode 2 keeps updatePoliceAI from
     * setting 1 or overriding policeLane, and only mode 1 survives the reset to 0 that
     * checkPoliceSensors makes when every actor is far away.
     */
    public static byte policeMode;
    /**
     * 0 while the race runs and -1 while the pause menu shows; any nonzero value stops frame
     * counting in tick and makes render draw the pause box.
     */
    public static byte pauseState;
    /**
     * -1 when idle; otherwise counts drawn frames after a damaging police hit.
     * checkPlayerCollision deals damage only while it is -1, so the 16 frames until drawHitFlash
     * resets it act as a grace period.
     */
    public static byte hitFlash;
    /**
     * Music player started last by playSound; stopSound stops and deallocates it.
     */
    public static Player currentPlayer;
    public static Sound currentSound;
    /**
     * Small-font glyph sheet; palettes[0] selects the text colour, 4 for unselected menu labels
     * and 3 for highlighted and page text.
     */
    public static SpriteSheet smallFont;
    public static SpriteSheet bigFont;
    /**
     * Counts down from 4 to 0 on the loading screen, one resource group per tick in loadNext;
     * drawLoading sizes the progress bar by 4 - loadStep.
     */
    private byte loadStep;
    /**
     * Number of used pairs in drawOrder; reset at the start of every updateRace and raised by the
     * player, police and actor updates.
     */
    public static byte drawCount;
    /**
     * Size of actors, set to 3 by initGame; checkPoliceSensors skips all sensing when it is 0.
     */
    public static byte actorCount;
    /**
     * 8 x 8 tile images, indexed by bits 8-15 of tileData entries.
     */
    public static SpriteSheet tiles;
    private long lastFrameTime;
    /**
     * -1 while the player is intact. updateRace sets it to 0 once health reaches 0, drawCrash then
     * adds 1 per drawn frame, and the race is lost once it reaches 12.
     */
    public static byte crashTimer;
    /**
     * Blink countdown for the HUD item box: 6 on pickup and 16 when the item timer runs out.
     * drawHud lowers it every third frame and clears activeItem when it and itemTimer are both 0.
     */
    public static byte itemBlink;
    /**
     * 2624 shorts of 8 x 8 tile maps, 64 entries per tile. Each entry keeps a terrain type in bits
     * 0-4, an index into transforms in bits 5-7 and a tile image index in bits 8-15.
     */
    public static short[] tileData;
    /**
     * Set to 1 whenever police.pressBrake is called during a tick; if it stays 0, updatePolice
     * clears police.braking at the end of the tick.
     */
    public static byte policeBraking;
    /**
     * Rows of (frame, transform) pairs, where 8192 is DirectGraphics.FLIP_HORIZONTAL; the extra,
     * four-way and flipped tables below do the same with frames counted from FRAME_BASES entries.
     */
    public static short[][] directionFrames;
    public static short[][] fourWayFrames;
    public static short[][] directionFramesExtra;
    public static short[][] fourWayFramesExtra;
    public static SpriteSheet carSprites;
    /**
     * Highlighted pause option: 0 resumes, 1 leaves to the menu.
     */
    public static byte pauseSel;
    /**
     * Rendered lines or pictures of the current help, shop, info or confirmation page, drawn by
     * drawPage.
     */
    private Image[] pageImages;
    public static String[] pageLines;
    /**
     * Shared image slot: the title of a page screen, or the scrolling race message built by
     * showMessage, which replaces any title.
     */
    private Image bannerImage;
    /**
     * -1, 0 or +1: the page change to apply once the current page has slid fully out to
     * -screenWidth.
     */
    private byte pageStep;
    /**
     * Page shown on the help screen (0-9) or the shop screen (0-3).
     */
    private byte pageIndex;
    /**
     * World x of the left edge of the 128 x 96 map view in whole pixels, while racer positions
     * carry 8 fractional bits.
     */
    public static int camX;
    /**
     * camX / 8 at the last drawMap; the difference to the new value is the number of tile columns
     * scrolled in.
     */
    public static int lastTileCol;
    /**
     * Camera position after smoothing; updateCamera moves it toward the centerCamera target and
     * copies it back into camX.
     */
    public static int smoothCamX;
    public static int camY;
    public static int lastTileRow;
    public static int smoothCamY;
    /**
     * camX modulo 7680, which is the world width (15 blocks of 512 pixels) and also its height (30
     * blocks of 256 pixels).
     */
    private int wrappedCamX;
    /**
     * Pixel offset inside the 8-pixel tile at the view's left edge, 0-7.
     */
    private byte fineScrollX;
    private int wrappedCamY;
    private byte fineScrollY;
    /**
     * Power-up in effect, or -1: 1 blocks damage from police hits, 2 sends the police away on
     * contact, 3 lets key 5 start a skid and 5 lets it start a jump.
     */
    public static byte activeItem;
    /**
     * Time read at the top of run; the busy-wait loops until it is 85 ms past lastFrameTime.
     */
    private long now;
    /**
     * Wipe progress; 0 means no wipe is running, and drawWipe adds 4 per frame.
     */
    private short wipeStep;
    private byte wipeCellH;
    private byte wipeSize;
    private byte wipeCellW;
    /**
     * 0 opens the screen cell by cell, any other value closes it to black.
     */
    private byte wipeMode;
    /**
     * Unselected images of all menu labels, language names and the two option values, built by
     * loadMenuLabels; menuLabelsSelected holds the same set in the highlight colour.
     */
    private Image[] menuLabels;
    /**
     * Scratch route record of 10 ints, copied from a row of player.route and walked by
     * advanceRouteNode: [0] node index in its block, [1] node offset in trackData, [2] exit code
     * taken, [3] direction code, [4] and [5] world position with 8 fractional bits, [6] signed
     * distance of that position from the player along the direction, [7] and [8] block column and
     * row.
     */
    public static int[] routeNode;
    /**
     * Queued police manoeuvre: -1 none, 0 follow its own route, 1 turn left, 2 turn right, 3
     * U-turn. applyPoliceCommand runs it once policeCommandDelay has run out and then sets it back
     * to -1.
     */
    public static byte policeCommand;
    /**
     * Time digits last drawn by drawHud; -1 forces a redraw.
     */
    private static byte lastTimeTens;
    private static byte lastTimeUnits;
    /**
     * How far the camera moved this tick, clamped to 16 across and 12 down; drawMap shifts the
     * cached view by it and then zeroes it.
     */
    private int scrollDX;
    private int scrollDY;
    /**
     * Last red plus green level written by updateArrowColors; a change of more than 3 forces the
     * arrow to be redrawn.
     */
    public static short arrowLevel;
    /**
     * Police position relative to the player's heading, recomputed by updatePoliceRelative:
     * forward from forwardDot, side from lateralOffset, and their absolute values.
     */
    public static int absForward;
    public static int absSide;
    /**
     * The police car, taking part only while police.loaded is nonzero.
     */
    public static Racer police;
    public static int forward;
    public static int side;
    // Each item slot holds 5 shorts: x, y, block x, block y, flags (bit 15 = in use, low bits = type)
    public static short[] items;
    /**
     * Police brake and speed targets for the current tick; updatePolice zeroes them first and the
     * AI and sensor code then set them.
     */
    public static short policeBrakeForce;
    public static SpriteSheet carModSprites;
    public static short policeTargetSpeed;
    /**
     * 0 until a banner screen has drawn its static parts with the panel settled at the top; those
     * parts are then skipped until showNotify or a screen init clears it again.
     */
    private static byte headerDrawn;
    private Font textFont;
    /**
     * Decor visible this frame, as triples of screen x, screen y and flags (bits 0-5 image, bit 6
     * layer, bit 7 toggled in mirrored cells).
     */
    public static short[] decor;
    /**
     * Decor sets: a header of big-endian 2-byte offsets into this same array, then per set an
     * entry count followed by 3 bytes per entry (x, y, flags).
     */
    public static byte[] decorData;
    /**
     * Race decor images during a race, car selection pictures on the car select screen.
     */
    public static SpriteSheet mediaSprites;
    /**
     * DirectGraphics wrapping the Graphics of the current paint, refreshed at the start of render.
     */
    public static DirectGraphics directGraphics;
    private byte screen;
    /**
     * Set once a pickup type has been chosen but not yet placed; while set, spawnItem skips its
     * frame and chance gates and retries placement.
     */
    public static boolean itemSpawnPending;
    /**
     * Number of 256-pixel block rows, not 8-pixel tiles, that the 96-pixel view overlaps;
     * visibleTileCols counts 512-pixel block columns the same way.
     */
    public static int visibleTileRows;
    /**
     * Pickups still allowed per type 0-5 this level, reset from PICKUP_STOCK and lowered on every
     * non-target pickup; spawnItem moves on to the next type when one runs out.
     */
    public static byte[] itemStock;
    /**
     * Pickups near the view, at most 10, as triples of world x, world y and the index of the
     * item's flags word in items.
     */
    public static int[] visibleItems;
    /**
     * HUD, icon and effect frames; frames 14-23 are the time digits and frames 34-40 the pickup
     * icons by type.
     */
    public static SpriteSheet hudSprites;
    /**
     * Set when the whole map view must be drawn from tiles instead of scrolled from screenBuffer.
     */
    public static boolean fullRedraw;
    public static Game instance;
    /**
     * Last key, normalized by keyPressed so direction codes share the digit codes 50, 52, 54, 56
     * and fire shares 53; 0 once a handler has consumed it.
     */
    public static byte key;
    /**
     * Side the police should drive on, compared with police.sideSign in updatePoliceSprite; 0 and
     * 1 lead to the two steering states.
     */
    public static byte policeLane;
    /**
     * 0 after the language was picked from the device locale; confirming a language on menu page 2
     * then sets it to 1 and returns to the main page instead of the options page.
     */
    public static byte languageChosen;
    /**
     * 1 for each of the six language slots whose text file could be opened, as probed by
     * detectLanguages.
     */
    public byte[] languageAvailable;
    public static String[] languageNames;
    public static byte languageCount;
    public static byte language;
    /**
     * Health last drawn in the HUD bar; -1 forces a redraw.
     */
    private static short lastHealth;
    private Image[] menuLabelsSelected;
    public static Racer player;
    /**
     * Maps the 3-bit tile transform code to a DirectGraphics manipulation: 0 none, 8192
     * FLIP_HORIZONTAL, 16384 FLIP_VERTICAL, the 180, 90 and 270 rotations, and the two
     * flip-plus-ROTATE_90 combinations. The tile drawers treat codes that differ only in bit 0 as
     * mirrors of each other.
     */
    public static final short[] transforms;
    /**
     * 15 x 30 block map indexed row * 15 + column. Bits 0-6 select the block type in blockOffsets
     * and blockTiles; bit 7 is set once the target in that block is collected, which keeps
     * spawnRoadItems from placing it again.
     */
    public static byte[] map;
    /**
     * Music and sound pairs for each situation; playSound uses the Player when one is given and
     * the Sound otherwise.
     */
    public static Player losePlayer;
    public static Sound loseSound;
    public static Player levelPlayer;
    public static Sound levelSound;
    public static Player introPlayer;
    public static Sound introSound;
    public static Player gamePlayer;
    public static Player menuPlayer;
    public static Sound menuSound;
    public static Player winPlayer;
    public static Sound winSound;
    /**
     * Soft key to show pressed: 0 none, 1 left, 2 right.
     */
    private byte softKey;
    /**
     * Soft-key images: 0 and 1 the left button plain and pressed, 2 and 3 the right button, 4 and
     * 5 the right button on the main menu page.
     */
    private SpriteSheet buttons;
    /**
     * Banner animation step, -1 before the first frame; drawBanner adds slideDir and clamps it to
     * 0 .. lastStep, and a slideDir of -1 runs it backwards.
     */
    private static byte slideStep;
    /**
     * Carousel state: 0 idle, 1 sliding to the previous item, 2 to the next, 3 rising into place,
     * 4 dropping out before menuAction runs.
     */
    private byte menuAnim;
    /**
     * Carousel images: entries 0 .. n-1 unselected, n .. 2n-1 the same items highlighted.
     */
    private Image[] menuItems;
    private static byte slideDir;
    /**
     * Copy of palette IMAGE_PALETTES[0] taken at load; updateArrowColors reads its original green
     * levels so the recolouring never compounds.
     */
    public static short[] hudPalette;
    /**
     * Target world position with 8 fractional bits.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Arrow frame chosen by updateArrow, -1 until it has run; drawnArrowFrame is the frame on
     * screen, and -2 marks a colour-only redraw.
     */
    public static byte arrowFrame;
    public static int arrowTransform;
    public static byte drawnArrowFrame;
    /**
     * Screen to switch to once any wipe ends: 0 none, 127 the next screen in the usual flow.
     */
    private byte nextScreen;
    /**
     * Index in police.route found by findPoliceRoute, or -1.
     */
    public static byte policeRoute;
    /**
     * Last 8 route nodes the player crossed, as (block column, block row, node) triples, newest
     * first.
     */
    public static int[] recentNodes;
    /**
     * Result of findPoliceRoute: -1 no match, 0 when the police route holds the player's current
     * node, otherwise one plus the police route index matched against a recent node.
     */
    public static byte policeChase;
    public static byte decorCount;
    public static byte visibleItemCount;
    /**
     * Entries in spawnPoints, at most 10.
     */
    public static byte spawnPointCount;
    public static short[][] fourWayFramesFlipped;
    /**
     * Start of each block type's record in trackData. A record is a count byte, that many 7-byte
     * entries, a node count byte, then nodes of 5 bytes plus 2 per exit.
     */
    public static short[] blockOffsets;
    // Pairs of (screen y, kind | index << 3), sorted by y before drawing
    public static short[] drawOrder;
    /**
     * Scratch buffer every sprite frame is decoded into before drawPixels; sized IMAGE_SIZES[88] x
     * IMAGE_SIZES[89].
     */
    public static short[] pixels;
    private byte showLeftButton;
    private byte showRightButton;
    public static byte[] trackData;
    /**
     * Level 0-8; reaching 9 sends the game to the end screen.
     */
    public static byte level;
    /**
     * 0 racing, 1 start banner, 2 out of time, 3 crashed, 4 all targets taken, 5 a target node
     * reached with targets left. Race updates run only at 0, and line raceState + 17 of section 0
     * is the banner text.
     */
    public byte raceState;
    /**
     * Frames left for the race banner; -1 asks drawRaceMessage to start it and 0 means none.
     */
    private byte messageTimer;
    public static Random random;
    /**
     * 1 forces drawHud to repaint every HUD part; drawHud clears it when done.
     */
    public static byte hudDirty;
    public static int screenHeight;
    public static SpriteSheet streamSprite;
    /**
     * Width and height of the single-row frame that drawStream decodes at a time.
     */
    public static short[] streamSize = {128, 1};
    public static boolean[] streamFlags;
    public static int screenWidth;
    private byte menuSel;
    /**
     * Car theme 0 or 1, choosing car frames, HUD palette offsets and highlight colours;
     * pendingTheme holds a new choice while the car select slide runs back.
     */
    private static byte theme;
    private static byte pendingTheme;
    /**
     * (row, transform) pairs, one per entry of the 12-entry table.
     */
    public static short[][] directionRows;
    /**
     * Shadow frame 4, decoded once during loading and drawn under pickups and markers.
     */
    public short[] shadowPixels = new short[Constants.SHADOW_SIZES[8] * Constants.SHADOW_SIZES[9]];
    public static SpriteSheet shadows;
    /**
     * The main menu shows its last entry only when this is non-null and the language is 1.
     */
    public static String extraMenuEntry;
    /**
     * -1 when no message scrolls; otherwise how far the message has moved in from the right edge,
     * 6 pixels per frame.
     */
    public static short messageX;
    public static String messageText;
    /**
     * Start position as block and offset inside it; drawMarker shows it and spawnItem keeps
     * pickups off it.
     */
    public static int startBlockX;
    public static int startBlockY;
    public static short startOffsetX;
    public static short startOffsetY;
    private byte returnMenuPage;
    /**
     * Per block type, 32 cells (8 across, 4 down, 64 pixels square) of 2 bytes: a tile index with
     * bit 7 set for a mirrored tile, then a decor set index or -1.
     */
    public static byte[] blockTiles;
    /**
     * 192 angle steps with two interleaved values each, read at angle * 2 and angle * 2 + 1.
     */
    public static short[] sinCos;
    public static int targetBlockX;
    public static int targetBlockY;
    /**
     * Route node of the target inside its block; placeTarget always uses node 0.
     */
    public static byte targetNode;
    /**
     * Offset of the target node inside its block, compared with pickup positions so none lands on
     * it.
     */
    public static short targetOffsetX;
    public static short targetOffsetY;
    public static byte[] streamPalette = {0};
    /**
     * Path of the current language's text file, read by readText.
     */
    public static String textFile;
    /**
     * Remaining time with 8 fractional bits: the HUD shows timeLeft >> 8 and each race tick
     * subtracts 10, so one shown unit lasts 25.6 ticks.
     */
    private static int timeLeft;
    /**
     * Ticks before the police may be told to change lanes again after a close approach or a
     * collision.
     */
    public static byte policeLaneCooldown;
    /**
     * Frames left before the scrolling message ends.
     */
    public static short messageTicks;
    /**
     * Power-up time left: 2560 on pickup and 10 less each tick, so an item lasts 256 ticks.
     */
    public static int itemTimer;
    /**
     * spawnClock grows by 10 per tick after a pickup is placed; spawnItem divides it, capped at
     * spawnInterval, into chance buckets 0-9.
     */
    private static short spawnInterval;
    private static int spawnClock;
    /**
     * Ticks since the current screen was entered; it does not advance while paused.
     */
    private int frame;
    public static SpriteSheet splashSprites;
    public static short targetsLeft;
    /**
     * Ticks the remaining-target count shows above the car after touching a target.
     */
    public static short countPopup;
    /**
     * Shared 4444 ARGB palette table, 16 entries per palette.
     */
    public static short[] paletteColors;
    /**
     * Race time spent, 10 per tick, compared with the level's full time for the fast-win bonus.
     */
    public static int timeUsed;
    /**
     * Traffic and police spawn points near the view: triples of world x, world y and the trackData
     * offset of byte 4 of the entry.
     */
    public static int[] spawnPoints;
    /**
     * Traffic cars; index is 0 for a free actor and otherwise holds the trackData offset of the
     * spawn entry it came from.
     */
    public static Actor[] actors;
    /**
     * player.nextState last mirrored to the police by updatePoliceTurns.
     */
    public static byte lastPlayerTurn;
    /**
     * Copy of the 128 x 96 map view as 4444 pixels (12288 shorts), so scrolling only needs to draw
     * newly exposed tile strips.
     */
    public static short[] screenBuffer;
    /**
     * Ticks before policeCommand runs; applyPoliceCommand tests it before decrementing, so a delay
     * of 4 runs on the fifth call and 0 at once.
     */
    public static byte policeCommandDelay;
    /**
     * Confirmation kind: 0 quit, 1 start a new game over a saved one, 2 a notice that only the
     * back key closes.
     */
    public static byte confirmMode;
    /**
     * Menu page: 0 main, 1 options, 2 languages; -1 on the info page.
     */
    private byte menuPage;
    public static int visibleTileCols;
    /**
     * Current x of the page lines, moved toward pageTargetX by slidePanel.
     */
    private short pageX;
    private short pageTargetX;
    /**
     * Anchor of the centre menu item; itemTargetX is where a carousel slide stops.
     */
    private short itemX;
    private short itemTargetX;
    /**
     * Top of the page or banner panel; it starts at screenHeight and slides up to 0.
     */
    private short panelY;
    private short itemY;
    /**
     * Bits set by actor sensor tests for the police: bits 0-3 mean something lies in its path
     * (bits 0-1 also cause harder braking), and bits 4-5 and 6-7 block left and right turns while
     * police.hasFront() is true.
     */
    public static byte sensorBits;

    static {
        streamFlags = new boolean[]{false};
        sinCos = new short[384];
        routeNode = new int[10];
        itemStock = new byte[6];
        pixels = new short[Constants.IMAGE_SIZES[88] * Constants.IMAGE_SIZES[89]];
        currentPlayer = null;
        currentSound = null;
        smallFont = null;
        bigFont = null;
        smallFontWidths = null;
        smallFontMap = null;
        bigFontWidths = null;
        bigFontMap = null;
        hudPalette = new short[16];
        recentNodes = new int[24];
        directionFrames = new short[][]{{0, 0, 0, 0, 0, 0, 10, 0}, {9, 0, 8, 8192}, {8, 0, 9, 8192},
                {0, 8192, 0, 8192, 10, 8192, 0, 8192}, {7, 0, 1, 8192}, {6, 0, 2, 8192},
                {3, 8192, 3, 8192, 3, 8192, 11, 8192}, {5, 0, 4, 8192}, {4, 0, 5, 8192}, {3, 0, 3, 0, 11, 0, 3, 0},
                {2, 0, 6, 8192}, {1, 0, 7, 8192}};
        directionRows = new short[][]{{0, 0}, {1, 0}, {1, 8192}, {0, 8192}, {2, 0}, {2, 8192}, {1, 0}, {1, 8192}, {2, 0},
                {2, 8192}, {3, 8192}, {3, 0}};
        fourWayFrames = new short[][]{{(short) Constants.FRAME_BASES[1], 0}, {(short) Constants.FRAME_BASES[1], 8192},
                {(short) (byte) (Constants.FRAME_BASES[1] + 1), 8192},
                {(short) (byte) (Constants.FRAME_BASES[1] + 1), 0}};
        fourWayFramesExtra = new short[][]{{(short) Constants.FRAME_BASES[2], 0}, {(short) Constants.FRAME_BASES[2], 8192},
                {(short) (byte) (Constants.FRAME_BASES[2] + 1), 8192},
                {(short) (byte) (Constants.FRAME_BASES[2] + 1), 0}};
        directionFramesExtra = new short[][]{{(short) Constants.FRAME_BASES[3], 0, (short) Constants.FRAME_BASES[3], 0,
                (short) (byte) (Constants.FRAME_BASES[3] + 6), 0},
                {(short) (byte) (Constants.FRAME_BASES[3] + 5), 0}, {(short) (byte) (Constants.FRAME_BASES[3] + 5), 8192},
                {(short) Constants.FRAME_BASES[3], 8192, (short) (byte) (Constants.FRAME_BASES[3] + 6), 8192,
                (short) Constants.FRAME_BASES[3], 8192},
                {(short) (byte) (Constants.FRAME_BASES[3] + 1), 8192}, {(short) (byte) (Constants.FRAME_BASES[3] + 2), 8192},
                {(short) (byte) (Constants.FRAME_BASES[3] + 3), 8192, (short) (byte) (Constants.FRAME_BASES[3] + 3), 8192,
                (short) (byte) (Constants.FRAME_BASES[3] + 7), 8192},
                {(short) (byte) (Constants.FRAME_BASES[3] + 4), 8192}, {(short) (byte) (Constants.FRAME_BASES[3] + 4), 0},
                {(short) (byte) (Constants.FRAME_BASES[3] + 3), 0, (short) (byte) (Constants.FRAME_BASES[3] + 7), 0,
                (short) (byte) (Constants.FRAME_BASES[3] + 3), 0},
                {(short) (byte) (Constants.FRAME_BASES[3] + 2), 0}, {(short) (byte) (Constants.FRAME_BASES[3] + 1), 0}};
        fourWayFramesFlipped = new short[][]{{(short) Constants.FRAME_BASES[4], 8192}, {(short) Constants.FRAME_BASES[4], 0},
                {(short) Constants.FRAME_BASES[4], 8192}, {(short) Constants.FRAME_BASES[4], 0}};
        transforms = new short[]{0, 8192, 16384, 180, 90, 8282, 16474, 270};
        language = 0;
        languageCount = 0;
        // Stays 1 unless detectLanguages picks the language from the locale.
        languageChosen = 1;
    }

    /**
     * init runs the first frame and queues the next; any exception escaping it is swallowed here.
     */
    public Game() {
        try {
            init();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Shortest distance between two angles on the 192-step circle
    public static int angleDiff(int from, int to) {
        int wrapA = 0;
        if (to > from) {
            wrapA = 192;
        }
        int diff = from - to + wrapA;
        int wrapB = 0;
        if (to <= from) {
            wrapB = 192;
        }
        int other;
        if ((other = to - from + wrapB) < diff) {
            diff = other;
        }
        return diff;
    }

    /**
     * Sets police speed targets and lane while racing, intact and not spinning. With no route
     * match it only brakes when faster than 90% of the player. When it shares the player's node
     * and both run straight at the same angle, it stops within 2 x COLLISION_SIZES[1], slows to
     * 480 when forward is negative at 3 to 10 of those units, and brakes when forward is not
     * negative.
     */
    private void updatePoliceAI() {
        if (crashTimer == -1 && raceState == 0) {
            if (police.spinTimer != -1) {
                return;
            }
            if (policeLaneCooldown > 0) {
                policeLaneCooldown--;
            }
            if (policeChase == -1) {
                // Worked: a player speed of 3000 gives 2700, so the police brakes above that.
                if (police.speed > player.speed * 9 / 10) {
                    police.pressBrake();
                    policeBraking = 1;
                    policeBrakeForce = 640;
                }
                return;
            }
            // Default target speed, lowered by the branches below.
            policeTargetSpeed = 960;
            if (policeChase == 0) {
                if (policeMode != 2) {
                    policeMode = 1;
                }
                if (police.current[2] == 0 && player.current[2] == 0 && police.angle == player.angle) {
                    if (absForward < Constants.COLLISION_SIZES[1] * 2) {
                        policeTargetSpeed = 0;
                        // A lane change at close range needs speed above 2560, a player not
                        // jumping and no cooldown; the cooldown is 40 - difficulty ticks, 30 at
                        // difficulty 10 and 50 at -10.
                        if (policeLaneCooldown == 0 && police.speed > 2560 && player.state != 6) {
                            policeLane = player.sideSign;
                            policeLaneCooldown = (byte) (40 - MainClass.instance.difficulty);
                        }
                        return;
                    }
                    if (forward < 0) {
                        if (absForward < Constants.COLLISION_SIZES[1] * 10 && absForward > Constants.COLLISION_SIZES[1] * 3) {
                            policeTargetSpeed = 480;
                            if (policeMode != 2) {
                                // Takes the side opposite the player's sideSign, unless a sensor
                                // hit (mode 2) owns the lane.
                                policeLane = (byte) (player.sideSign == 0 ? 1 : 0);
                                return;
                            }
                        }
                        return;
                    }
                    police.pressBrake();
                    policeBraking = 1;
                }
                return;
            }
            // Matched only through an older node at police route index 1 or later: leave the
            // same-node mode.
            if (policeChase > 1 && policeMode == 1) {
                policeMode = 0;
            }
            return;
        }
    }

    /**
     * Recolours palette entries 2 and 3 by the Manhattan distance to the target, with dy at half
     * the scale of dx so y counts double: green near, red far. The distance is clamped to
     * 256-3840; below 2048 red rises from 0 to the entry's green level, above it red stays there
     * and green falls to 0. Worked with green 15: distance 1152 gives red 7 and green 15, distance
     * 2944 gives red 15 and green 7.
     */
    private static void updateArrowColors(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int distance = dx + dy;
        for (int i = 2; i < 4; i++) {
            short green = (short) (hudPalette[i] >> 4 & 0xf);
            if (distance > 3840) {
                distance = 3840;
            } else if (distance < 256) {
                distance = 256;
            }
            short red;
            if (distance < 2048) {
                red = (short) ((distance - 256) * green / 1792);
            } else {
                red = green;
                green = (short) ((3840 - distance) * green / 1792);
            }
            short change;
            if ((change = (short) (arrowLevel - (green + red))) < 0) {
                change = (short) -change;
            }
            // A large colour change on an arrow already on screen marks it -2 so drawArrow
            // repaints the arrow alone.
            if (change > 3 && drawnArrowFrame == arrowFrame) {
                drawnArrowFrame = -2;
            }
            arrowLevel = (short) (green + red);
            // Keeps the alpha and blue nibbles of the 4444 entry and replaces red and green.
            paletteColors[Constants.IMAGE_PALETTES[0] * 16 + i] = (short) (paletteColors[Constants.IMAGE_PALETTES[0] * 16 + i]
                    & 0xf00f | red << 8 | green << 4);
        }
    }

    // 127 advances to the next screen of the usual flow
    private void setScreen(byte newScreen) {
        // Collects garbage before the new screen allocates, and restarts frame so the new screen's
        // animations begin at 0.
        System.gc();
        frame = 0;
        // Flow for 127: splash 6 to loading 2, loading to menu 1, menu to car select 8, car select
        // to intro 3, intro to race 4, end 5 to menu. Other screens keep their value and are only
        // entered again.
        if (newScreen != 127) {
            this.screen = newScreen;
        } else if (this.screen == 6) {
            this.screen = 2;
        } else if (this.screen == 2) {
            this.screen = 1;
            returnMenuPage = 0;
        } else if (this.screen == 1) {
            this.screen = 8;
        } else if (this.screen == 8) {
            this.screen = 3;
        } else if (this.screen == 3) {
            this.screen = 4;
        } else if (this.screen == 5) {
            this.screen = 1;
            returnMenuPage = 0;
        }
        enterScreen();
    }

    /**
     * Tests four probe points of the police against every active actor: 4 and 6 offsets ahead, and
     * one on each side at the lateral collision size, whose y part is halved (>> 6 against >> 5).
     * The first actor after whose test any of sensorBits 0-3 is set is kept for the lane choice.
     * It also tracks the nearest actor's squared distance, with dx >> 8 and dy >> 7, to release
     * the avoid mode once all are far.
     */
    private static void checkPoliceSensors() {
        sensorBits = 0;
        if (actorCount != 0 && police.spinTimer == -1) {
            int nearX = police.posX + police.offsetX * 4;
            int nearY = police.posY + police.offsetY * 4;
            int farX = police.posX + police.offsetX * 6;
            int farY = police.posY + police.offsetY * 6;
            int sideX = Constants.COLLISION_SIZES[(police.mode << 1) + 1] * sinCos[(police.angle << 1) + 1] >> 5;
            int sideY = Constants.COLLISION_SIZES[(police.mode << 1) + 1] * sinCos[police.angle << 1] >> 6;
            int leftX = police.posX - sideX;
            int leftY = police.posY - sideY;
            int rightX = police.posX + sideX;
            int rightY = police.posY + sideY;
            int radiusSq = Constants.COLLISION_SIZES[police.mode << 1] * Constants.COLLISION_SIZES[police.mode << 1];
            int nearest = Integer.MAX_VALUE;
            byte hitActor = -1;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].index != 0) {
                    actors[i].testSensors(nearX, nearY, farX, farY, leftX, leftY, rightX, rightY, radiusSq);
                    if ((sensorBits & 0xf) != 0 && hitActor == -1) {
                        hitActor = (byte) i;
                    }
                    int dx = police.posX - actors[i].x >> 8;
                    int dy = police.posY - actors[i].y >> 7;
                    int distSq;
                    if ((distSq = dx * dx + dy * dy) < nearest) {
                        nearest = distSq;
                    }
                }
            }
            // Farther than 8 x COLLISION_SIZES[0] from every actor (the squared size shifted by
            // 6): back to lane 1 and normal mode, unless it is following the player.
            if (nearest > Constants.COLLISION_SIZES[0] * Constants.COLLISION_SIZES[0] << 6 && policeMode != 1) {
                policeMode = 0;
                policeLane = 1;
            }
            // Something is in the path: take police.onLeft from checkSide against that actor's
            // probe point as the lane, unless the police is in states 1-3, then brake, harder when
            // bits 0-1 are set.
            if ((sensorBits & 0xf) != 0) {
                police.checkSide(actors[hitActor].probeX, actors[hitActor].probeY);
                if (police.state != 2 && police.state != 1 && police.state != 3 && police.onLeft != -1) {
                    policeLane = police.onLeft;
                }
                if ((sensorBits & 3) != 0) {
                    policeBrakeForce = 640;
                }
                police.pressBrake();
                policeBraking = 1;
                policeMode = 2;
            }
            return;
        }
    }

    /**
     * Picks up each visible item within 2 x COLLISION_SIZES[0] of either end of the player, the
     * points pos - offset and pos + offset. Targets (type 6) mark their block in map and lower
     * targetsLeft; other types give time (0), full health (4) or a timed power-up (1, 2, 3, 5),
     * free the slot and use up one unit of that type's stock.
     */
    private void collectItems() {
        for (int i = 0; i < visibleItemCount; i++) {
            // The shifts give whole pixels across and double pixels down, the 2:1 scale used for
            // distances throughout.
            int frontDx = (visibleItems[i * 3] << 8) - player.posX + player.offsetX >> 8;
            int frontDy = (visibleItems[i * 3 + 1] << 8) - player.posY + player.offsetY >> 7;
            int frontSq = frontDx * frontDx + frontDy * frontDy;
            int backDx = (visibleItems[i * 3] << 8) - player.posX - player.offsetX >> 8;
            int backDy = (visibleItems[i * 3 + 1] << 8) - player.posY - player.offsetY >> 7;
            int backSq = backDx * backDx + backDy * backDy;
            int reach;
            int reachSq = (reach = Constants.COLLISION_SIZES[0] << 1) * reach;
            if (frontSq < reachSq || backSq < reachSq) {
                if ((items[visibleItems[i * 3 + 2]] & 0xf) == 6) {
                    // With no targets left the item stays in place; the popup still shows.
                    if (targetsLeft > 0) {
                        // items[flags - 2] and items[flags - 1] are the block column and row; bit
                        // 7 in map keeps spawnRoadItems from placing this target again.
                        map[items[visibleItems[i * 3 + 2] - 1] % 30 * 15 + items[visibleItems[i * 3 + 2] - 2] % 15] |= 0x80;
                        targetsLeft--;
                        items[visibleItems[i * 3 + 2]] = 0;
                    }
                    countPopup = 8;
                } else {
                    byte type;
                    switch (type = (byte) (items[visibleItems[i * 3 + 2]] & 0xf)) {
                        case 0:
                            // The message shows only when the player was under 10 shown units; the
                            // bonus adds 10 units, capped at the level's full time. Worked:
                            // LEVEL_TIMES 60 caps timeLeft at 61 << 8 = 15616.
                            if (timeLeft < 2560) {
                                showMessage((byte) (randomInt(1) + 6), false);
                            }
                            timeLeft += 2560;
                            if (timeLeft > Constants.LEVEL_TIMES[level] + 1 << 8) {
                                timeLeft = Constants.LEVEL_TIMES[level] + 1 << 8;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            // 2560 gives 256 ticks of effect, after which updateRace starts the
                            // 16-step blink that ends it.
                            itemTimer = 2560;
                            activeItem = type;
                            itemBlink = 6;
                            player.cachedFrame = -1;
                            break;
                        case 4:
                            if (player.health < 400) {
                                showMessage((byte) (randomInt(1) + 4), false);
                            }
                            player.health = 1000;
                            break;
                        default:
                            break;
                    }
                    items[visibleItems[i * 3 + 2]] = 0;
                    // Only non-target pickups use up stock.
                    itemStock[type]--;
                }
            }
        }
    }

    /**
     * Resolves contact between the player and the police's front-to-back segment, with a radius
     * from the police's mode. Each car keeps share / 8 of its speed: a hit of sparkKind 3 keeps
     * 7/8 for the player, sparkKind 4 keeps 2/8 for the police, and a side hit applies both plus
     * damage. Afterwards the police is told to take the lane opposite the player's sideSign and
     * the lane cooldown restarts.
     */
    private void checkPlayerCollision() {
        if (crashTimer == -1 && raceState == 0) {
            if (player.state != 6 && police.spinTimer == -1) {
                if (player.state != 3 && police.state != 3) {
                    int playerShare = 8;
                    int policeShare = 8;
                    int frontX = police.posX + police.offsetX;
                    int frontY = police.posY + police.offsetY;
                    int backX = police.posX - police.offsetX;
                    int backY = police.posY - police.offsetY;
                    int radiusSq = Constants.COLLISION_SIZES[police.mode << 1] * Constants.COLLISION_SIZES[police.mode << 1];
                    if (player.checkCollision(frontX, frontY, backX, backY, radiusSq) != 0) {
                        // It is a side hit when the lateral offset exceeds a quarter of
                        // COLLISION_SIZES[0] and the lengthwise one is within four times it.
                        // sparkKind is then 1 or 2 by the sign of side; otherwise it is 3 or 4 by
                        // the sign of forward.
                        if (absSide > Constants.COLLISION_SIZES[0] >> 2 && absForward <= Constants.COLLISION_SIZES[0] << 2) {
                            player.sparkKind = 2;
                            if (side < 0) {
                                player.sparkKind = 1;
                            }
                        } else {
                            player.sparkKind = 3;
                            if (forward < 0) {
                                player.sparkKind = 4;
                            }
                        }
                        player.sparkTimer = 7;
                        // With item 2 active, any hit except sparkKind 4 sends the police away:
                        // removeTimer 0 starts its 10-tick removal in updatePolice. No damage or
                        // speed loss applies.
                        if (player.sparkKind != 4 && activeItem == 2) {
                            police.removeTimer = 0;
                            police.angle = player.targetAngle;
                            if (randomInt(10) < 2) {
                                instance.showMessage((byte) (randomInt(1) + 18), false);
                            }
                            return;
                        }
                        if (player.sparkKind == 3) {
                            playerShare = 7;
                            player.nudge();
                            player.checkSide(police.probeX, police.probeY);
                            player.bumped = 1;
                        } else if (player.sparkKind == 4) {
                            policeShare = 2;
                            police.nudge();
                            police.checkSide(player.probeX, player.probeY);
                            police.bumped = 1;
                        } else {
                            playerShare = 7;
                            policeShare = 2;
                            player.bumped = 1;
                            police.bumped = 1;
                            int policeAhead = 0;
                            // The police counts as ahead only when both travel the same way and
                            // its dot is not below the player's. The car not ahead is
                            // pushed, and the car ahead gets the avoid lane opposite the other's.
                            if (police.signedOffset * player.signedOffset > 0 && police.dot >= player.dot) {
                                policeAhead = 1;
                            }
                            if (policeAhead == 0) {
                                police.checkSide(player.probeX, player.probeY);
                                player.onLeft = (byte) (police.onLeft == 0 ? 1 : 0);
                            } else {
                                player.checkSide(police.probeX, police.probeY);
                                police.onLeft = (byte) (player.onLeft == 0 ? 1 : 0);
                            }
                            if (hitFlash == -1 && activeItem != 1) {
                                if (player.health < 400) {
                                    showMessage((byte) (randomInt(1) + 12), false);
                                }
                                // Damage uses the speed before the scaling below: 50 at speed
                                // 1280, 110 at 3840.
                                player.health -= 50 + 60 * (player.speed - 1280) / 2560;
                                hitFlash = 0;
                                vibrate(100);
                            }
                        }
                        // Worked: speed 3200 with share 7 becomes 2800; any result under 1280 is
                        // raised to 1280.
                        player.speed = player.speed * playerShare / 8;
                        if (player.speed < 1280) {
                            player.speed = 1280;
                        }
                        police.speed = police.speed * policeShare / 8;
                        policeLane = (byte) (player.sideSign == 0 ? 1 : 0);
                        policeLaneCooldown = (byte) (40 - MainClass.instance.difficulty);
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Returns 1 when another active actor overlaps this actor's front-to-back segment and has a
     * negative forwardDot in this actor's frame. Actors already being removed are never blocked.
     */
    private static byte isActorBlocked(int index) {
        int blocked = 0;
        if (actors[index].removeTimer != -1) {
            return 0;
        }
        int frontX = actors[index].x + actors[index].offsetX;
        int frontY = actors[index].y + actors[index].offsetY;
        int backX = actors[index].x - actors[index].offsetX;
        int backY = actors[index].y - actors[index].offsetY;
        // The radius comes from the tested actor's type, at the even entries of COLLISION_SIZES.
        int radiusSq = Constants.COLLISION_SIZES[actors[index].type << 1] * Constants.COLLISION_SIZES[actors[index].type << 1];
        for (int other = 0; other < actorCount; other++) {
            if (other != index && actors[other].index != 0
                    && actors[other].checkCollision(frontX, frontY, backX, backY, radiusSq) != 0
                    && actors[other].forwardDot(actors[index].x, actors[index].y, actors[index].dirIndex) < 0) {
                blocked = 1;
                break;
            }
        }
        return (byte) blocked;
    }

    /**
     * Finds where the police's planned route meets the player's path. It first looks for the
     * player's current route row, matched on block column, block row and node ([7], [8], [0]);
     * failing that it tries the 8 recent nodes from newest to oldest, so a fresher node wins.
     * Returns the police route index or -1 and sets policeChase to match.
     */
    private static byte findPoliceRoute() {
        policeChase = -1;
        if (police.routeLength == 0) {
            return -1;
        }
        if (player.routeIndex != -1) {
            for (int i = 0; i < police.routeLength; i++) {
                if (police.route[i][7] == player.route[player.routeIndex][7]
                        && police.route[i][8] == player.route[player.routeIndex][8]
                        && police.route[i][0] == player.route[player.routeIndex][0]) {
                    policeChase = 0;
                    return (byte) i;
                }
            }
        }
        for (int step = 0; step < 8; step++) {
            for (int i = 0; i < police.routeLength; i++) {
                if (police.route[i][7] == recentNodes[step * 3] && police.route[i][8] == recentNodes[step * 3 + 1]
                        && police.route[i][0] == recentNodes[step * 3 + 2]) {
                    policeChase = (byte) (i + 1);
                    return (byte) i;
                }
            }
        }
        return -1;
    }

    /**
     * Places targets from the kind 5 entries of every block overlapping the view whose map byte
     * has bit 7 clear. Every free slot is written with the coordinates, but only the first is
     * marked in use, and only when no used slot already holds the same offset and block; later
     * free slots then find that one as a duplicate and stay free. Block coordinates are kept
     * unwrapped, as camX and camY give them.
     */
    private static void spawnRoadItems() {
        for (int row = 0; row < visibleTileRows; row++) {
            for (int col = 0; col < visibleTileCols; col++) {
                int blockX = (camX + col * 512) / 512;
                int blockY = (camY + row * 256) / 256;
                byte block;
                if ((block = map[blockY % 30 * 15 + blockX % 15]) >= 0) {
                    int offset = blockOffsets[block];
                    byte count = trackData[offset++];
                    for (int n = 0; n < count; n++) {
                        if (trackData[offset + (n * 7 + 6)] == 5) {
                            for (int slot = 0; slot < 25; slot++) {
                                if ((items[slot * 5 + 4] >> 15 & 1) == 0) {
                                    // Entry bytes 0-1 and 2-3 are big-endian offsets inside the
                                    // block; the low byte is masked so its sign does not spread.
                                    items[slot * 5] = (short) (trackData[offset + n * 7] << 8 | trackData[offset + (n * 7 + 1)] & 0xff);
                                    items[slot * 5 + 1] = (short) (trackData[offset + (n * 7 + 2)] << 8
                                            | trackData[offset + (n * 7 + 3)] & 0xff);
                                    items[slot * 5 + 2] = (short) blockX;
                                    items[slot * 5 + 3] = (short) blockY;
                                    int isNew = 1;
                                    for (int other = 0; other < 25; other++) {
                                        if ((items[other * 5 + 4] >> 15 & 1) != 0 && items[slot * 5] == items[other * 5]
                                                && items[slot * 5 + 1] == items[other * 5 + 1]
                                                && items[slot * 5 + 2] == items[other * 5 + 2]
                                                && items[slot * 5 + 3] == items[other * 5 + 3]) {
                                            isNew = 0;
                                        }
                                    }
                                    if (isNew == 1) {
                                        // in use, type 6 (target)
                                        items[slot * 5 + 4] = -32762;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses and places one pickup on the road ahead of the player. A try happens every third
     * frame with percent chance PICKUP_CHANCES[bucket], where bucket is spawnClock capped at
     * spawnInterval and scaled to 0-9 (768 of 1536 gives 4). Once a type has been chosen,
     * itemSpawnPending skips both gates until the pickup is placed or dropped.
     */
    private void spawnItem() {
        int clock;
        if ((clock = spawnClock) > spawnInterval) {
            clock = spawnInterval;
        }
        int bucket = clock * 9 / spawnInterval;
        if (frame % 3 != 0 && !itemSpawnPending) {
            return;
        }
        if (randomInt(100) >= Constants.PICKUP_CHANCES[bucket] && !itemSpawnPending) {
            return;
        }
        // Situation picks the PICKUP_TYPES row: 0 normal, 1 police present, 3 low time (under 15
        // shown units), 2 low health (under 400), later checks winning. The threshold row is 2
        // whenever the police is loaded, 1 in the normal case and 0 for low time or health without
        // police; bias lowers the thresholds by 3 per difficulty point in the low cases.
        int situation = 0;
        int thresholdRow = 0;
        byte bias = 0;
        if (police.loaded != 0) {
            situation = 1;
            thresholdRow = 2;
        }
        if (timeLeft < 3840) {
            situation = 3;
            bias = (byte) (-MainClass.instance.difficulty * 3);
        }
        if (player.health < 400) {
            situation = 2;
            bias = (byte) (-MainClass.instance.difficulty * 3);
        }
        if (situation == 0) {
            thresholdRow = 1;
        }
        // Cumulative thresholds: the first one above the roll gives the column, 5 if none does.
        int roll = randomInt(100);
        int column = 5;
        if (roll < Constants.PICKUP_THRESHOLDS[thresholdRow * 5] + bias) {
            column = 0;
        } else if (roll < Constants.PICKUP_THRESHOLDS[thresholdRow * 5 + 1] + bias) {
            column = 1;
        } else if (roll < Constants.PICKUP_THRESHOLDS[thresholdRow * 5 + 2] + bias) {
            column = 2;
        } else if (roll < Constants.PICKUP_THRESHOLDS[thresholdRow * 5 + 3] + bias) {
            column = 3;
        } else if (roll < Constants.PICKUP_THRESHOLDS[thresholdRow * 5 + 4] + bias) {
            column = 4;
        }
        byte type;
        // When a type's stock is used up, step to higher types up to 5; a time pickup turns into
        // type 1 above 90 shown units, and a health pickup into type 5 above 500 health.
        for (int n = type = Constants.PICKUP_TYPES[situation][column]; n < 6 && itemStock[type] <= 0; n++) {
            if (type < 5) {
                type++;
            }
        }
        if (type == 0 && timeLeft > 23040) {
            type++;
        }
        if (type == 4 && player.health > 500) {
            type++;
        }
        itemSpawnPending = true;
        // Without a current route row the choice stays pending for later ticks.
        if (player.routeIndex == -1) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            routeNode[i] = player.route[player.routeIndex][i];
        }
        boolean found = false;
        // Walks at most 5 nodes ahead for one more than 128 pixels from the player along its
        // direction; advanceRouteNode stops the walk at forks and blocked exits.
        for (int step = 0; step < 5; step++) {
            int dx = routeNode[4] - player.posX >> 8;
            int dy = routeNode[5] - player.posY >> 7;
            int along;
            if ((along = Constants.DIRECTION_VECTORS[routeNode[3] << 1] * dx
                    + Constants.DIRECTION_VECTORS[(routeNode[3] << 1) + 1] * dy >> 14) < 0) {
                along = -along;
            }
            if (along > 128) {
                found = true;
                break;
            }
            if (!(found = advanceRouteNode())) {
                break;
            }
        }
        if (found) {
            for (int slot = 0; slot < 25; slot++) {
                if ((items[slot * 5 + 4] >> 15 & 1) == 0) {
                    int offset = routeNode[1];
                    items[slot * 5] = (short) (trackData[offset] << 8 | trackData[offset + 1] & 0xff);
                    items[slot * 5 + 1] = (short) (trackData[offset + 2] << 8 | trackData[offset + 3] & 0xff);
                    items[slot * 5 + 2] = (short) routeNode[7];
                    items[slot * 5 + 3] = (short) routeNode[8];
                    // Never on the start or target node; the pick stays pending and is retried.
                    if (items[slot * 5] == startOffsetX && items[slot * 5 + 1] == startOffsetY
                            && items[slot * 5 + 2] == startBlockX && items[slot * 5 + 3] == startBlockY) {
                        return;
                    }
                    if (items[slot * 5] == targetOffsetX && items[slot * 5 + 1] == targetOffsetY
                            && items[slot * 5 + 2] == targetBlockX && items[slot * 5 + 3] == targetBlockY) {
                        return;
                    }
                    // Raised by half of SPRITE_OFFSETS[25], the offset drawItems also subtracts
                    // from the icon.
                    items[slot * 5 + 1] -= Constants.SPRITE_OFFSETS[25] >> 1;
                    for (int other = 0; other < 25; other++) {
                        if ((items[other * 5 + 4] >> 15 & 1) != 0 && items[slot * 5] == items[other * 5]
                                && items[slot * 5 + 1] == items[other * 5 + 1]
                                && items[slot * 5 + 2] == items[other * 5 + 2]
                                && items[slot * 5 + 3] == items[other * 5 + 3]) {
                            // A pickup already lies there: drop this pick.
                            itemSpawnPending = false;
                            break;
                        }
                    }
                    if (itemSpawnPending) {
                        items[slot * 5 + 4] = (short) (type | 0x8000);
                        itemSpawnPending = false;
                        // Placed: the clock restarts, so chances begin again at bucket 0.
                        spawnClock = 0;
                        return;
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Reads 2624 big-endian shorts into tileData.
     */
    private static void loadTileData() {
        try {
            InputStream stream;
            for (stream = null; stream == null; stream = Game.class
                    .getResourceAsStream("/mini/Resources/Mini_niv1.bin")) {}
            DataInputStream data = new DataInputStream(stream);
            for (int i = 0; i < 2624; i++) {
                tileData[i] = data.readShort();
            }
            stream.close();
            data.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * The file starts with a big-endian tile count and one palette index per tile; each index is
     * raised by 48 before the sheet is built.
     */
    private static void loadTiles() {
        try {
            InputStream stream = Game.class.getResourceAsStream("/mini/Resources/Caract_Mini_tab.bin");
            int count = stream.read() << 8 | stream.read();
            byte[] tilePalettes = new byte[count];
            stream.read(tilePalettes);
            stream.close();
            for (int i = 0; i < count; i++) {
                tilePalettes[i] += 48;
            }
            tiles = new SpriteSheet(null, "/mini/Resources/Caract_Mini_car.bin", (short) count, tilePalettes,
                    Constants.TILE_FLAGS, (byte) 5, Constants.TILE_SIZES);
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Renders every menu word twice, with small-font palette 4 and palette 3, into menuLabels and
     * menuLabelsSelected. The arrays hold the labels of pages 0 and 1, then the names of available
     * languages, then two value words read after all MENU_COUNTS labels of section 1, an order
     * buildMenu relies on. Language names come from section 1 at labelCount + slot and are read
     * only once.
     */
    private void loadMenuLabels() {
        int labelCount = 0;
        int valuesStart = 0;
        for (int i = 0; i < Constants.MENU_COUNTS.length; i++) {
            if (i < 2) {
                labelCount += Constants.MENU_COUNTS[i];
            }
            valuesStart += Constants.MENU_COUNTS[i];
        }
        int total = labelCount + 2 + languageCount;
        menuLabels = new Image[total];
        menuLabelsSelected = new Image[total];
        if (languageNames == null) {
            languageNames = new String[languageCount];
            int index = 0;
            for (byte i = 0; i < languageAvailable.length; i++) {
                if (languageAvailable[i] == 1) {
                    languageNames[index] = readText(textFile, (byte) (labelCount + i), (byte) 1);
                    index++;
                }
            }
        }
        for (int i = 0; i < labelCount; i++) {
            String label = readText(textFile, (byte) i, (byte) 1);
            smallFont.palettes[0] = 4;
            menuLabels[i] = renderText(label);
            smallFont.palettes[0] = 3;
            menuLabelsSelected[i] = renderText(label);
        }
        for (int i = labelCount; i < total - 2; i++) {
            smallFont.palettes[0] = 4;
            menuLabels[i] = renderText(languageNames[i - labelCount]);
            smallFont.palettes[0] = 3;
            menuLabelsSelected[i] = renderText(languageNames[i - labelCount]);
        }
        for (int i = total - 2; i < total; i++) {
            String label = readText(textFile, (byte) (valuesStart + (i - total + 2)), (byte) 1);
            smallFont.palettes[0] = 4;
            menuLabels[i] = renderText(label);
            smallFont.palettes[0] = 3;
            menuLabelsSelected[i] = renderText(label);
        }
    }

    /**
     * Fills blockTiles with a single read call.
     */
    private static void loadBlockTiles() {
        try {
            InputStream stream;
            for (stream = null; stream == null; stream = Game.class
                    .getResourceAsStream("/mini/Resources/Mini_niv2.bin")) {}
            stream.read(blockTiles);
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Recomputes forward and side of the police in the player's frame of position and angle.
     */
    private static void updatePoliceRelative() {
        side = player.lateralOffset(police.posX, police.posY, player.angle);
        absSide = side < 0 ? -side : side;
        forward = player.forwardDot(police.posX, police.posY, player.angle);
        absForward = forward < 0 ? -forward : forward;
    }

    /**
     * Gathers up to 10 spawn entries other than item entries (kind 5) from the blocks overlapping
     * the view. An entry qualifies when the route node named in bits 2-7 of its byte 5 lies within
     * 24 pixels of the 128 x 96 view; the stored position is the entry's own, not the node's.
     * Blocks are read with bit 7 masked, so collected target blocks still spawn traffic.
     */
    private void collectSpawnPoints() {
        spawnPointCount = 0;
        for (int row = 0; row < visibleTileRows; row++) {
            for (int col = 0; col < visibleTileCols; col++) {
                int blockX = (camX + col * 512) / 512;
                int blockY = (camY + row * 256) / 256;
                int block = map[blockY % 30 * 15 + blockX % 15] & 0x7f;
                int offset = blockOffsets[block];
                byte count = trackData[offset++];
                for (int i = 0; i < count && spawnPointCount < 10; i++) {
                    if (trackData[offset + i * 7 + 6] != 5) {
                        int node = nodeOffset(block, trackData[offset + i * 7 + 5] >> 2 & 0x3f);
                        int x = blockX * 512 + (trackData[node] << 8 | trackData[node + 1] & 0xff);
                        int y = blockY * 256 + (trackData[node + 2] << 8 | trackData[node + 3] & 0xff);
                        if (x - camX + 24 >= 0 && x - camX - 24 <= 128 && y - camY + 24 >= 0 && y - camY - 24 <= 96) {
                            spawnPoints[spawnPointCount * 3] = blockX * 512
                                    + (trackData[offset + i * 7] << 8 | trackData[offset + (i * 7 + 1)] & 0xff);
                            spawnPoints[spawnPointCount * 3 + 1] = blockY * 256
                                    + (trackData[offset + (i * 7 + 2)] << 8 | trackData[offset + (i * 7 + 3)] & 0xff);
                            spawnPoints[spawnPointCount * 3 + 2] = offset + (i * 7 + 4);
                            spawnPointCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves routeNode one node on when the way is unambiguous. Only exits whose bit 2 matches the
     * travel direction (1 when routeNode[6] is negative) count; an exit code 3 blocks the move,
     * and a straight exit (code 0) ends the search. With one candidate or a straight one it loads
     * that node from the same block and recomputes position, direction and projection; otherwise
     * [0] and [2] may still hold the last candidate seen.
     */
    private boolean advanceRouteNode() {
        int straight = 0;
        int blocked = 0;
        boolean advanced = false;
        byte options = 0;
        // Byte 4 of a node: bits 0-4 exit count, bits 5-6 direction code, bit 7 the flag
        // firstFlaggedNode looks for.
        byte exitCount = (byte) (trackData[routeNode[1] + 4] & 0x1f);
        int direction = 0;
        if (routeNode[6] < 0) {
            direction = 1;
        }
        for (int i = 0; i < exitCount; i++) {
            if ((trackData[routeNode[1] + 5 + (i << 1)] >> 2 & 1) == direction) {
                if ((trackData[routeNode[1] + 5 + (i << 1)] & 3) == 3) {
                    blocked = 1;
                    break;
                }
                options++;
                routeNode[2] = (byte) (trackData[routeNode[1] + 5 + (i << 1)] & 3);
                routeNode[0] = trackData[routeNode[1] + 5 + (i << 1) + 1];
                if (routeNode[2] == 0) {
                    straight = 1;
                    break;
                }
            }
        }
        if ((options == 1 || straight == 1) && blocked == 0) {
            advanced = true;
            int block = map[routeNode[8] % 30 * 15 + routeNode[7] % 15] & 0x7f;
            routeNode[1] = nodeOffset(block, routeNode[0]);
            routeNode[4] = trackData[routeNode[1]] << 8 | trackData[routeNode[1] + 1] & 0xff;
            routeNode[5] = trackData[routeNode[1] + 2] << 8 | trackData[routeNode[1] + 3] & 0xff;
            // Block origin plus in-block offset, then 8 fractional bits, the same fixed point as
            // racer positions.
            routeNode[4] = routeNode[7] * 512 + routeNode[4] << 8;
            routeNode[5] = routeNode[8] * 256 + routeNode[5] << 8;
            routeNode[3] = (byte) (trackData[routeNode[1] + 4] >> 5 & 3);
            int dx = routeNode[4] - player.posX >> 8;
            int dy = routeNode[5] - player.posY >> 7;
            routeNode[6] = Constants.DIRECTION_VECTORS[routeNode[3] << 1] * dx
                    + Constants.DIRECTION_VECTORS[(routeNode[3] << 1) + 1] * dy >> 14;
        }
        return advanced;
    }

    // Places the camera so the player sits off-centre, looking ahead along the angle
    private static void centerCamera(short angle) {
        // Each 48-step quadrant moves the offset along one edge of the view: the top from right to
        // left, the left edge downward, the bottom to the right, the right edge upward; the result
        // is then pulled 60% toward the centre. Worked: angle 0 gives offsets 127 and 0, becoming
        // 101 and 20, so the player shows at view pixel (101, 20).
        short offsetX = 0;
        short offsetY = 0;
        int quadrant;
        for (quadrant = 0; quadrant < 4 && angle >= (quadrant + 1) * 48; quadrant++) {}
        short part = (short) (angle % 48);
        if (quadrant == 0) {
            offsetX = (short) ((48 - part) * 266 / 100);
        } else if (quadrant == 1) {
            offsetY = (short) (part * 200 / 100);
        } else if (quadrant == 2) {
            offsetX = (short) (part * 266 / 100);
            offsetY = 96;
        } else {
            offsetX = 127;
            offsetY = (short) ((48 - part) * 200 / 100);
        }
        short viewX = (short) ((offsetX - 64) * 6 / 10 + 64);
        short viewY = (short) ((offsetY - 48) * 6 / 10 + 48);
        camX = (player.posX >> 8) - viewX;
        camY = (player.posY >> 8) - viewY;
    }

    /**
     * Returns the 5-bit terrain type under world pixel (x, y). The point is wrapped to the
     * 7680-pixel world and split into block, 64-pixel cell and 8-pixel tile; in a mirrored cell
     * column 7 - column is read and the type passed through MIRRORED_TILE_TYPES. Worked: (1000,
     * 300) is block 1 + 1 * 15 = 16, cell 7, column 5 and row 5.
     */
    public static byte tileTypeAt(int x, int y) {
        int wrappedX = x % 7680;
        int wrappedY = y % 7680;
        int block = wrappedX / 512 + wrappedY / 256 * 15;
        int cell = wrappedX % 512 / 64 + wrappedY % 256 / 64 * 8;
        int column = wrappedX % 64 / 8;
        byte tile;
        byte type;
        if ((tile = blockTiles[((map[block] & 0x7f) * 4 * 8 + cell) * 2]) < 0) {
            byte mirrored = (byte) (tileData[(tile & 0x7f) * 8 * 8 + wrappedY % 64 / 8 * 8 + 8 - 1 - column] & 0x1f);
            type = Constants.MIRRORED_TILE_TYPES[mirrored];
        } else {
            type = (byte) (tileData[tile * 8 * 8 + wrappedY % 64 / 8 * 8 + column] & 0x1f);
        }
        return type;
    }

    // Sections are separated by '|', lines end with CR LF
    private String readText(String path, byte line, byte section) {
        // Section 0 reads from the start, and line n is the text after the nth LF. Each byte
        // becomes its own String in the platform encoding. Any exception, such as a missing file,
        // or the end of the file returns what was read so far.
        String text = "";
        byte[] buffer = new byte[1];
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            byte sectionsSkipped = 0;
            while (sectionsSkipped != section && stream.read(buffer) != -1) {
                if (buffer[0] == 124) {
                    sectionsSkipped++;
                }
            }
            byte linesSkipped = 0;
            while (linesSkipped != line && stream.read(buffer) != -1) {
                if (buffer[0] == 10) {
                    linesSkipped++;
                }
            }
            while (true) {
                if (stream.read(buffer) == -1 || buffer[0] == 13) {
                    stream.close();
                    return text;
                }
                text = new StringBuffer().append(text).append(new String(buffer)).toString();
            }
        } catch (Exception e) {}
        return text;
    }

    /**
     * Returns the trackData offset of a node in a block record: it skips the count byte and the
     * 7-byte entries to the node count, then steps 5 + 2 * exits bytes per node. Worked: a record
     * at 100 with 2 entries has its node count at 115 and node 0 at 116; with 3 exits, node 1
     * starts at 127. A node past the count gives the offset just after the last node.
     */
    public static int nodeOffset(int block, int node) {
        short start;
        int offset = (start = blockOffsets[block]) + (trackData[start] * 7 + 1);
        byte count = trackData[offset++];
        for (int i = 0; i < count && node != i; i++) {
            offset += (trackData[offset + 4] & 0x1f) * 2 + 5;
        }
        return offset;
    }

    /**
     * Same walk as nodeOffset, returning the index of the first node whose byte 4 has bit 7 set,
     * or the node count when none has.
     */
    public static int firstFlaggedNode(int block) {
        short start;
        int offset = (start = blockOffsets[block]) + (trackData[start] * 7 + 1);
        byte count = trackData[offset++];
        int index = 0;
        for (; index < count && (trackData[offset + 4] >> 7 & 1) != 1; offset += (trackData[offset + 4] & 0x1f) * 2 + 5, index++) {}
        return index;
    }

    /**
     * Pauses the race, resume option highlighted, when the canvas is hidden.
     */
    protected final void hideNotify() {
        if (screen == 4) {
            pauseState = -1;
            pauseSel = 0;
        }
    }

    /**
     * Renders a page title into bannerImage and resets the slide: the panel starts below the
     * screen, the lines start two screen widths to the right and head for the centre, and the
     * carousel item rises in.
     */
    private void loadPageTitle(byte line, byte section) {
        pageImages = null;
        System.gc();
        bannerImage = renderText(readText(textFile, line, section));
        pageX = (short) (screenWidth * 2);
        pageTargetX = (short) (screenWidth / 2);
        panelY = (short) screenHeight;
        menuAnim = 3;
        itemX = (short) (screenWidth / 2);
        itemY = (short) screenHeight;
    }

    /**
     * Builds the 10 help pages from section 2. A line reading -i- becomes a picture from
     * hudSprites frames 34 onward, in order, the same frames drawItems uses for pickup types;
     * other lines are rendered in the small font.
     */
    private void initHelp() {
        pageIndex = 0;
        pageStep = 0;
        loadPageTitle((byte) 7, (byte) 0);
        int total = 0;
        for (int i = 0; i < 10; i++) {
            total += Constants.HELP_PAGE_LINES[i];
        }
        pageImages = new Image[total];
        int iconIndex = 0;
        for (int i = 0; i < pageImages.length; i++) {
            String line;
            if ((line = readText(textFile, (byte) i, (byte) 2)).compareTo("-i-") == 0) {
                pageImages[i] = DirectUtils.createImage(Constants.IMAGE_SIZES[68], Constants.IMAGE_SIZES[69], 0);
                DirectGraphics graphics = DirectUtils.getDirectGraphics(pageImages[i].getGraphics());
                hudSprites.decodeFrame(pixels, (short) (byte) (iconIndex + 34));
                iconIndex++;
                graphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[68], 0, 0, Constants.IMAGE_SIZES[68],
                        Constants.IMAGE_SIZES[69], 0, 4444);
            } else {
                pageImages[i] = renderText(line);
            }
        }
        menuItems = null;
        System.gc();
        showLeftButton = 1;
        showRightButton = 1;
    }

    /**
     * Splits the screen into a 5 x 5 grid whose cells are 2 pixels wider and taller than a fifth,
     * so rounding leaves no gaps; wipeSize is the smaller side.
     */
    private void startWipe(byte mode) {
        wipeCellW = (byte) (screenWidth / 5 + 2);
        wipeCellH = (byte) (screenHeight / 5 + 2);
        wipeSize = wipeCellW < wipeCellH ? wipeCellW : wipeCellH;
        wipeStep = 4;
        this.wipeMode = mode;
    }

    /**
     * Drops all race data so it can be collected, then sets the end banner to slide up from the
     * bottom.
     */
    private void initEnd() {
        map = null;
        decor = null;
        visibleItems = null;
        spawnPoints = null;
        items = null;
        screenBuffer = null;
        actors = null;
        police = null;
        player = null;
        drawOrder = null;
        System.gc();
        panelY = (short) screenHeight;
        slideStep = -1;
        slideDir = 1;
        pendingTheme = theme;
        headerDrawn = 0;
    }

    /**
     * Frees menu images and allocates race storage: a 15 x 30 map, 25 five-short item slots, 10
     * visible items and 10 spawn points as triples, 50 decor triples, the 128 x 96 view buffer, 3
     * traffic actors, the player, the police and 10 draw pairs.
     */
    private void initGame() {
        menuItems = null;
        menuLabels = null;
        menuLabelsSelected = null;
        pageImages = null;
        bannerImage = null;
        System.gc();
        mediaSprites = new SpriteSheet(null, "/mini/Resources/medias.bin", (short) 9, Constants.MEDIA_PALETTES,
                Constants.SPRITE_FLAGS, (byte) 5, Constants.MEDIA_SIZES);
        map = new byte[450];
        decor = new short[150];
        visibleItems = new int[30];
        spawnPoints = new int[30];
        items = new short[125];
        screenBuffer = new short[12288];
        actorCount = 3;
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actors[i] = new Actor();
        }
        police = new Racer();
        player = new Racer();
        drawOrder = new short[20];
        hitFlash = -1;
        // With a saved game the main menu opens on entry 1.
        if (MainClass.instance.savedTheme != -1) {
            Constants.MENU_START_ITEMS[0] = 1;
        }
    }

    /**
     * Probes all six language slots: each is marked available and selectLanguageFile clears the
     * mark when its text file cannot be opened. A negative language is then replaced by the first
     * line of section 0 of lang.txt that the device locale starts with, or 0 when there is no
     * locale or no match.
     */
    private void detectLanguages() {
        byte savedLanguage = language;
        languageAvailable = new byte[6];
        languageCount = 0;
        language = 0;
        while (language < 6) {
            languageAvailable[language] = 1;
            selectLanguageFile();
            if (languageAvailable[language] == 1) {
                languageCount++;
            }
            language++;
        }
        language = savedLanguage;
        if (language < 0) {
            String locale;
            if ((locale = System.getProperty("microedition.locale")) == null) {
                language = 0;
            } else {
                String code = readText("/mini/Resources/lang.txt", (byte) 0, (byte) 0);
                language = 0;
                for (; language < 6 && !locale.startsWith(code); code = readText("/mini/Resources/lang.txt", language, (byte) 0)) {
                    language++;
                }
                // The language came from the locale, so confirming one on the language page
                // returns to the main page.
                languageChosen = 0;
            }
            if (language >= 6) {
                language = 0;
            }
        }
    }

    /**
     * Builds the carousel for menuPage; 127 keeps the current selection. first is where the page's
     * labels begin in menuLabels, and valuesStart lands on the two value words stored after the
     * language names. On the options page the first two items are composed images of label plus
     * value word, value 0 or 1 choosing the word: vibration on draws label 0 followed by value
     * word 1.
     */
    private void buildMenu(byte selection) {
        if (selection != 127) {
            this.menuSel = selection;
        }
        menuItems = null;
        System.gc();
        int count = Constants.MENU_COUNTS[menuPage];
        if (menuPage == 0 && (extraMenuEntry == null || language != 1)) {
            count--;
        } else if (menuPage == 2) {
            count = languageCount;
        }
        // Two images per item: unselected first, highlighted in the second half.
        menuItems = new Image[2 * count];
        showLeftButton = 1;
        showRightButton = 1;
        int first = 0;
        int valuesStart = 0;
        for (int page = 0; page < Constants.MENU_COUNTS.length; page++) {
            if (page != 2) {
                valuesStart += Constants.MENU_COUNTS[page];
            } else {
                valuesStart += languageCount;
            }
            if (page < menuPage) {
                first += Constants.MENU_COUNTS[page];
            }
        }
        for (int i = 0; i < count; i++) {
            int selected = i + count;
            if (menuPage == 1) {
                int value = 0;
                int width = menuLabels[first + i].getWidth();
                int height = menuLabels[first + i].getHeight();
                if (i == 0) {
                    value = MainClass.instance.vibrationOn;
                    width += menuLabels[valuesStart + value].getWidth();
                } else if (i == 1) {
                    value = MainClass.instance.soundOn;
                    width += menuLabels[valuesStart + value].getWidth();
                }
                menuItems[i] = DirectUtils.createImage(width, height, 0);
                menuItems[i].getGraphics().drawImage(menuLabels[first + i], 0, 0, 20);
                menuItems[selected] = DirectUtils.createImage(width, height, 0);
                menuItems[selected].getGraphics().drawImage(menuLabelsSelected[first + i], 0, 0, 20);
                if (i < 2) {
                    // The value word is drawn right after the label, whose width was added above.
                    menuItems[i].getGraphics().drawImage(menuLabels[valuesStart + value], menuLabels[first + i].getWidth(), 0, 20);
                    menuItems[selected].getGraphics().drawImage(menuLabelsSelected[valuesStart + value],
                            menuLabels[first + i].getWidth(), 0, 20);
                }
            } else {
                menuItems[i] = menuLabels[first + i];
                menuItems[selected] = menuLabelsSelected[first + i];
            }
        }
        itemX = (short) (screenWidth / 2);
        itemY = (short) screenHeight;
        itemTargetX = 0;
        menuAnim = 3;
    }

    /**
     * Puts the player at the saved start block, fills all 8 recent nodes with the start node so
     * route matching has a history, and centres the camera without smoothing.
     */
    private void placePlayer() {
        player.initPlayer(MainClass.instance.playerBlockX, MainClass.instance.playerBlockY);
        for (int i = 0; i < 8; i++) {
            recentNodes[i * 3] = player.current[7];
            recentNodes[i * 3 + 1] = player.current[8];
            recentNodes[i * 3 + 2] = player.current[0];
        }
        player.reset();
        centerCamera((short) player.angle);
        crashTimer = -1;
    }

    /**
     * Frees race data, loads labels and soft-key images on first use, and builds the page starting
     * at its MENU_START_ITEMS entry.
     */
    private void openMenu(byte page) {
        map = null;
        decor = null;
        visibleItems = null;
        spawnPoints = null;
        items = null;
        screenBuffer = null;
        actors = null;
        police = null;
        player = null;
        drawOrder = null;
        System.gc();
        this.menuPage = page;
        if (menuLabels == null) {
            loadMenuLabels();
        }
        if (buttons == null) {
            streamPalette[0] = 6;
            short[] sizes = {20, 20};
            buttons = new SpriteSheet(null, "/mini/Resources/botones.bin", (short) 6, streamPalette, Constants.TILE_FLAGS,
                    (byte) 5, sizes);
        }
        softKey = 0;
        buildMenu(Constants.MENU_START_ITEMS[this.menuPage]);
    }

    /**
     * The target lies TARGET_DISTANCES[level] blocks above the start and as many to the right, or
     * to the left when targetSide is 1; its position is node 0 of that block. Worked: start (5,
     * 20) and distance 3 give block (8, 17).
     */
    private void placeTarget() {
        targetBlockX = startBlockX + Constants.TARGET_DISTANCES[level];
        if (MainClass.instance.targetSide == 1) {
            targetBlockX = startBlockX - Constants.TARGET_DISTANCES[level];
        }
        targetBlockY = startBlockY - Constants.TARGET_DISTANCES[level];
        targetNode = 0;
        int offset = nodeOffset(map[targetBlockY % 30 * 15 + targetBlockX % 15] & 0x7f, targetNode);
        targetOffsetX = (short) (trackData[offset] << 8 | trackData[offset + 1] & 0xff);
        targetOffsetY = (short) (trackData[offset + 2] << 8 | trackData[offset + 3] & 0xff);
        targetX = targetBlockX * 512 + targetOffsetX << 8;
        targetY = targetBlockY * 256 + targetOffsetY << 8;
        arrowFrame = -1;
        drawnArrowFrame = -1;
    }

    /**
     * Order matters: the map must be loaded before placePlayer and placeTarget read it, and the
     * smoothed camera is copied after placePlayer has centred it. One updateRace call at raceState
     * 0 builds the first frame's lists; raceState 1 then holds the race still until the start
     * banner ends.
     */
    private void startLevel() {
        loadMap();
        targetsLeft = (short) Constants.LEVEL_TARGET_COUNTS[level];
        timeLeft = Constants.LEVEL_TIMES[level] + 1 << 8;
        timeUsed = 0;
        spawnInterval = 1536;
        spawnClock = 0;
        itemTimer = 0;
        fullRedraw = true;
        placePlayer();
        placeTarget();
        smoothCamX = camX;
        smoothCamY = camY;
        lastTileCol = camX / 8;
        lastTileRow = camY / 8;
        for (int i = 0; i < 25; i++) {
            items[i * 5 + 4] = 0;
        }
        itemSpawnPending = false;
        visibleItemCount = 0;
        for (int i = 0; i < 6; i++) {
            itemStock[i] = Constants.PICKUP_STOCK[i];
        }
        resetHud();
        messageX = -1;
        raceState = 0;
        updateRace();
        raceState = 1;
        showMessage((byte) (randomInt(1) + 8), false);
        messageTimer = -1;
    }

    private static void resetHud() {
        itemBlink = 0;
        activeItem = -1;
        hudDirty = 1;
        lastTimeTens = -1;
        lastTimeUnits = -1;
        lastHealth = -1;
        countPopup = 0;
    }

    /**
     * Resets the banner and swaps mediaSprites to the car selection pictures; initGame loads the
     * race decor sheet back into it.
     */
    private void initCarSelect() {
        panelY = (short) screenHeight;
        menuItems = null;
        showLeftButton = 1;
        showRightButton = 1;
        System.gc();
        mediaSprites = new SpriteSheet(null, "/mini/Resources/selec.bin", (short) 6, Constants.SELECT_PALETTES,
                Constants.SPRITE_FLAGS, (byte) 9, Constants.SELECT_SIZES);
        slideStep = -1;
        slideDir = 1;
        pendingTheme = theme;
        headerDrawn = 0;
        softKey = 0;
    }

    /**
     * Builds 4 shop pages from section 5. Picture bytes are read from shop.bin in one read, up to
     * SHOP_IMAGE_RANGES[4] + SHOP_IMAGE_RANGES[5]; each -i- line takes the next (offset, length)
     * pair of SHOP_IMAGE_RANGES and decodes it with Image.createImage.
     */
    private void initShop() {
        pageIndex = 0;
        pageStep = 0;
        loadPageTitle((byte) 3, (byte) 0);
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += Constants.SHOP_PAGE_LINES[i];
        }
        pageImages = new Image[total];
        byte[] imageData = new byte[Constants.SHOP_IMAGE_RANGES[4] + Constants.SHOP_IMAGE_RANGES[5]];
        try {
            DataInputStream stream;
            for (stream = null; stream == null; stream = new DataInputStream(getClass()
                    .getResourceAsStream("/mini/Resources/shop.bin"))) {}
            stream.read(imageData);
            stream.close();
        } catch (Exception e) {}
        int imageIndex = 0;
        for (int i = 0; i < pageImages.length; i++) {
            String line;
            if ((line = readText(textFile, (byte) i, (byte) 5)).compareTo("-i-") == 0) {
                pageImages[i] = Image.createImage(imageData, Constants.SHOP_IMAGE_RANGES[imageIndex << 1],
                        Constants.SHOP_IMAGE_RANGES[(imageIndex << 1) + 1]);
                imageIndex++;
            } else {
                pageImages[i] = renderText(line);
            }
        }
        System.gc();
        // No left button on the first page; updateShop shows it only on the last page, where the
        // left soft key acts.
        showLeftButton = 0;
        showRightButton = 1;
    }

    /**
     * Draws a section 3 line into bannerImage in the big font, unless a message is already
     * scrolling and force is false. messageTicks lets the text travel its own width plus the
     * screen width at 6 pixels per frame: 90 pixels on a 128-pixel screen gives 36 frames.
     */
    public final void showMessage(byte line, boolean force) {
        if (messageX != -1 && !force) {
            return;
        }
        messageText = readText(textFile, line, (byte) 3);
        int width = textWidth(messageText, (byte) 1);
        bannerImage = DirectUtils.createImage(width, Constants.BIG_FONT_SIZE[1], 0);
        DirectGraphics graphics = DirectUtils.getDirectGraphics(bannerImage.getGraphics());
        byte[] bytes = messageText.getBytes();
        int x = 0;
        for (int i = 0; i < messageText.length(); i++) {
            short code;
            short glyph;
            if ((code = (short) bytes[i]) < 0) {
                // Adding 256 and taking the remainder reads the signed map byte as 0-255; ASCII
                // bytes map to code - 32.
                glyph = (short) ((bigFontMap[code + 256 - 192] + 256) % 256);
            } else {
                glyph = (short) (code - 32);
            }
            bigFont.decodeFrame(pixels, glyph);
            graphics.drawPixels(pixels, true, 0, Constants.BIG_FONT_SIZE[0], x, 0, Constants.BIG_FONT_SIZE[0],
                    Constants.BIG_FONT_SIZE[1], 0, 4444);
            x += bigFontWidths[glyph];
        }
        messageTicks = (short) ((width + screenWidth) / 6);
        messageX = 0;
    }

    /**
     * Frees race data and resets the banner and buttons for the level intro.
     */
    private void initLevelIntro() {
        map = null;
        decor = null;
        visibleItems = null;
        spawnPoints = null;
        items = null;
        screenBuffer = null;
        actors = null;
        police = null;
        player = null;
        drawOrder = null;
        System.gc();
        panelY = (short) screenHeight;
        menuItems = null;
        showLeftButton = 1;
        showRightButton = 1;
        System.gc();
        slideStep = -1;
        slideDir = 1;
        pendingTheme = theme;
        headerDrawn = 0;
        softKey = 0;
    }

    private void initConfirm() {
        loadPageTitle((byte) 24, (byte) 0);
        int lines = 2;
        int firstLine = 25;
        if (confirmMode == 1) {
            lines = 3;
            firstLine = 27;
        } else if (confirmMode == 2) {
            lines = 2;
            firstLine = 30;
        }
        pageImages = new Image[lines];
        pageLines = new String[lines];
        for (int i = 0; i < lines; i++) {
            pageLines[i] = readText(textFile, (byte) (firstLine + i), (byte) 0);
            if (pageLines[i] == null) {
                pageLines[i] = "";
            }
        }
        for (int i = 0; i < lines; i++) {
            pageImages[i] = renderText(pageLines[i]);
        }
        menuItems = null;
        System.gc();
        showLeftButton = 1;
        if (confirmMode == 2) {
            showLeftButton = 0;
        }
        showRightButton = 1;
        softKey = 0;
    }

    /**
     * Fresh police AI state after a police spawn: normal mode on lane 1, no route match or
     * command, no player turn mirrored.
     */
    private void resetPolice() {
        policeMode = 0;
        policeLane = 1;
        lastPlayerTurn = -1;
        player.nextState = lastPlayerTurn;
        policeChase = -1;
        policeLaneCooldown = 0;
        policeCommand = -1;
        updatePoliceRelative();
    }

    /**
     * Sets up shared state, finds the available languages and the text file, then enters the
     * splash screen and runs the first frame, which queues the next.
     */
    private void init() throws Exception {
        instance = this;
        System.gc();
        lastFrameTime = System.currentTimeMillis();
        now = lastFrameTime;
        random = new Random();
        wipeStep = 0;
        key = 0;
        frame = 0;
        pauseState = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        textFont = Font.getFont(0, 1, 8);
        tileData = new short[2624];
        blockTiles = new byte[2048];
        decorData = new byte[1000];
        detectLanguages();
        selectLanguageFile();
        setScreen((byte) 6);
        nextScreen = 0;
        theme = 0;
        level = 0;
        if (MainClass.instance.savedTheme != -1) {
            Constants.MENU_START_ITEMS[0] = 1;
        }
        run();
    }

    /**
     * Fire (-5) becomes -6, the code behind softKey 1 and the left button, except while racing
     * unpaused. Direction codes fold into the digit codes 50, 52, 54 and 56, and 53 stands for
     * fire. Other codes are stored as they are.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (keyCode == -5 && (screen != 4 || pauseState != 0)) {
            keyCode = -6;
        }
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode != -2 && keyCode != 56) {
                if (keyCode != -1 && keyCode != 50) {
                    if (keyCode != -3 && keyCode != 52) {
                        if (keyCode != -4 && keyCode != 54) {
                            if (keyCode != 53 && keyCode != -5) {
                                key = (byte) keyCode;
                            } else {
                                key = 53;
                            }
                        } else {
                            key = 54;
                        }
                    } else {
                        key = 52;
                    }
                } else {
                    key = 50;
                }
            } else {
                key = 56;
            }
            // A non-soft key on the splash or end screen after frame 3 skips ahead and is not
            // passed on.
            if (pauseState == 0 && frame > 3 && (screen == 6 || screen == 5)) {
                nextScreen = 127;
                key = 0;
            }
        } else {
            key = (byte) keyCode;
            // Soft keys on other screens are left for their tick handlers, but on the splash and
            // end screens they skip ahead after frame 1; only menu and help repaint at once.
            if (screen != 1 && screen != 7) {
                if ((screen == 5 || screen == 6) && frame > 1) {
                    nextScreen = 127;
                    key = 0;
                }
                return;
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Releasing any key in a race clears key and the player's brake, so steering and braking act
     * only while a key is held.
     */
    protected final synchronized void keyReleased(int keyCode) {
        if (screen == 4) {
            key = 0;
            player.releaseBrake();
        }
    }

    /**
     * Reads 384 big-endian shorts into sinCos.
     */
    private static void loadSinCos() {
        try {
            InputStream resource = Game.class.getResourceAsStream("/mini/Resources/tabCosSen.bin");
            DataInputStream stream = new DataInputStream(resource);
            for (int i = 0; i < 384; i++) {
                sinCos[i] = stream.readShort();
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * The file starts with a set count and a 2-byte header per set, copied as is; each set then
     * has an entry count and 3 bytes per entry, packed after the header. collectDecor reads the
     * header values as offsets into decorData itself.
     */
    private static void loadDecorData() {
        try {
            InputStream stream;
            for (stream = null; stream == null; stream = Game.class
                    .getResourceAsStream("/mini/Resources/Mini_med.bin")) {}
            int count;
            int offset = (count = stream.read()) * 2;
            stream.read(decorData, 0, offset);
            for (int i = 0; i < count; i++) {
                byte entries = (byte) stream.read();
                decorData[offset] = entries;
                stream.read(decorData, offset + 1, entries * 3);
                offset += entries * 3 + 1;
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Loads one group per call as loadStep falls from 4 to 1: trig table, track, tile maps and car
     * parts; tile images, cars (with the second theme's frames when that theme is saved) and
     * shadows; block tiles and decor; HUD sprites and a copy of their palette.
     */
    private void loadNext() {
        if (loadStep == 4) {
            loadSinCos();
            loadTrack();
            loadTileData();
            carModSprites = new SpriteSheet(null, "/mini/Resources/car_modif.bin", (short) 48, Constants.CAR_MOD_PALETTES,
                    Constants.SPRITE_FLAGS, (byte) 9, Constants.CAR_MOD_SIZES);
        } else if (loadStep == 3) {
            loadTiles();
            carSprites = new SpriteSheet(null, "/mini/Resources/cars.bin", (short) 25, Constants.CAR_PALETTES,
                    Constants.SPRITE_FLAGS, (byte) 9, Constants.CAR_SIZES);
            if (MainClass.instance.savedTheme == 1) {
                carSprites.loadFrames("/mini/Resources/mini_rosa.bin", (short) 12, (byte) 28);
            }
            shadows = new SpriteSheet(null, "/mini/Resources/sombras.bin", (short) 5, Constants.SHADOW_PALETTES,
                    Constants.SPRITE_FLAGS, (byte) 9, Constants.SHADOW_SIZES);
            // Frame 4 is decoded once and reused for every pickup and marker shadow.
            shadows.decodeFrame(shadowPixels, (short) 4);
        } else if (loadStep == 2) {
            loadBlockTiles();
            loadDecorData();
        } else if (loadStep == 1) {
            hudSprites = new SpriteSheet(null, "/mini/Resources/imag_4bit.bin", (short) 49, Constants.IMAGE_PALETTES,
                    Constants.SPRITE_FLAGS, (byte) 9, Constants.IMAGE_SIZES);
            // Copied before updateArrowColors changes entries 2 and 3.
            for (int i = 0; i < 16; i++) {
                hudPalette[i] = paletteColors[Constants.IMAGE_PALETTES[0] * 16 + i];
            }
        }
        loadStep--;
    }

    /**
     * Builds the text path from line language of lang.txt and reads one byte to prove the file
     * exists; getResourceAsStream returns null for a missing resource, so the read throws and the
     * slot is marked unavailable.
     */
    private void selectLanguageFile() {
        try {
            textFile = new StringBuffer().append("/mini/Resources/text__")
                    .append(readText("/mini/Resources/lang.txt", language, (byte) 0)).append(".txt").toString();
            InputStream probe = getClass().getResourceAsStream(textFile);
            probe.read(new byte[1]);
            probe.close();
            return;
        } catch (Exception e) {
            languageAvailable[language] = 0;
            return;
        }
    }

    /**
     * Reads the 450-byte map with one read call.
     */
    private static void loadMap() {
        try {
            InputStream stream;
            for (stream = null; stream == null; stream = Game.class
                    .getResourceAsStream("/mini/Resources/Mini_map.bin")) {}
            stream.read(map);
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Track file: block count byte, one big-endian short offset per block, a short data length,
     * then that many data bytes.
     */
    private static void loadTrack() {
        try {
            InputStream resource = Game.class.getResourceAsStream("/mini/Resources/mini_traz.bin");
            DataInputStream stream = new DataInputStream(resource);
            byte blockCount = stream.readByte();
            blockOffsets = new short[blockCount];
            for (int i = 0; i < blockCount; i++) {
                blockOffsets[i] = stream.readShort();
            }
            short dataLength = stream.readShort();
            trackData = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                trackData[i] = stream.readByte();
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Moves the smoothed camera toward the centerCamera target by at most 16 pixels across and 12
     * down per tick, then counts the blocks the view overlaps. Worked: a target 40 pixels to the
     * right is reached in steps of 16, 16 and 8; camX 500 overlaps blocks 0 and 1, so
     * visibleTileCols is 2.
     */
    private void updateCamera() {
        centerCamera((short) player.angle);
        scrollDX = camX - smoothCamX;
        scrollDY = camY - smoothCamY;
        if (scrollDX < 0) {
            if (-scrollDX > 16) {
                scrollDX = -16;
            }
        } else if (scrollDX > 16) {
            scrollDX = 16;
        }
        if (scrollDY < 0) {
            if (-scrollDY > 12) {
                scrollDY = -12;
            }
        } else if (scrollDY > 12) {
            scrollDY = 12;
        }
        smoothCamX += scrollDX;
        camX = smoothCamX;
        smoothCamY += scrollDY;
        camY = smoothCamY;
        visibleTileCols = (camX + 128) / 512 - camX / 512 + 1;
        visibleTileRows = (camY + 96) / 256 - camY / 256 + 1;
    }

    /**
     * Runs one police tick while one is loaded. It is released after a 10-tick removal, or once it
     * is 512 pixels across or 256 down from the camera origin. Call order matters: the relative
     * position feeds the AI and collision, sensors can override their lane and mode, and the turn
     * logic reads this tick's sensorBits before the command is applied and the car moves.
     */
    private void updatePolice() {
        if (police.loaded != 0) {
            policeBraking = 0;
            policeTargetSpeed = 0;
            policeBrakeForce = 0;
            if (police.removeTimer != -1) {
                police.removeTimer++;
                if (police.removeTimer == 10) {
                    police.release();
                    return;
                }
            }
            int blocksX;
            if ((blocksX = ((police.posX >> 8) - camX) / 512) < 0) {
                blocksX = -blocksX;
            }
            int blocksY;
            if ((blocksY = ((police.posY >> 8) - camY) / 256) < 0) {
                blocksY = -blocksY;
            }
            if (blocksX > 0 || blocksY > 0) {
                police.release();
                return;
            }
            // A spin lasts 22 ticks of braking and ends facing one step less than targetAngle,
            // wrapped into 0-191.
            if (police.spinTimer != -1) {
                police.spinTimer++;
                police.pressBrake();
                policeBraking = 1;
                if (police.spinTimer == 22) {
                    police.spinTimer = -1;
                    police.angle = police.targetAngle - 1;
                    if (police.angle < 0) {
                        police.angle += 192;
                    }
                }
            } else if (player.skidding != 0 && forward < 0 && absForward < Constants.COLLISION_SIZES[1] << 3) {
                police.spinTimer = 0;
                if (randomInt(10) < 2) {
                    showMessage((byte) (randomInt(1) + 18), false);
                }
            }
            updatePoliceRelative();
            updatePoliceAI();
            byte moved = police.checkCrossings();
            checkPlayerCollision();
            checkPoliceSensors();
            updatePoliceTurns(moved);
            applyPoliceCommand();
            police.update();
            updatePoliceSprite();
            police.sampleTerrain();
            // Draw entry of kind 2, keyed by the police's screen y.
            drawOrder[drawCount * 2] = (short) ((police.posY >> 8) - camY);
            drawOrder[drawCount * 2 + 1] = 2;
            drawCount++;
            if (policeBraking == 0) {
                police.braking = 0;
            }
        }
    }

    /**
     * Lists the decor of every 64-pixel cell overlapping the view. A cell's decor set is the
     * second byte of its blockTiles pair; in a mirrored cell each x becomes 63 - x and flag bit 7
     * is toggled. Pieces are kept when within 32 pixels of the 128 x 96 view.
     */
    private static void collectDecor() {
        decorCount = 0;
        int cols = (camX + 128) / 64 - camX / 64 + 1;
        int rows = (camY + 96) / 64 - camY / 64 + 1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int worldX = camX + col * 64;
                int worldY = camY + row * 64;
                int block = worldY % 7680 / 256 * 15 + worldX % 7680 / 512;
                int cell = worldY % 7680 % 256 / 64 * 8 + worldX % 7680 % 512 / 64;
                int cellX = worldX / 64 * 64;
                int cellY = worldY / 64 * 64;
                byte decorSet;
                if ((decorSet = blockTiles[((map[block] & 0x7f) * 4 * 8 + cell) * 2 + 1]) != -1) {
                    byte tile = blockTiles[((map[block] & 0x7f) * 4 * 8 + cell) * 2];
                    int offset = decorData[decorSet * 2] << 8 | decorData[decorSet * 2 + 1] & 0xff;
                    byte count = decorData[offset++];
                    for (int i = 0; i < count; i++) {
                        int x;
                        if (tile < 0) {
                            x = 63 - decorData[offset + i * 3] + (cellX - camX);
                        } else {
                            x = decorData[offset + i * 3] + (cellX - camX);
                        }
                        int y = decorData[offset + (i * 3 + 1)] + (cellY - camY);
                        if (x + 32 >= 0 && x - 32 <= 128 && y + 32 >= 0 && y - 32 <= 96) {
                            decor[decorCount * 3] = (short) x;
                            decor[decorCount * 3 + 1] = (short) y;
                            decor[decorCount * 3 + 2] = (short) decorData[offset + (i * 3 + 2)];
                            if (tile < 0) {
                                decor[decorCount * 3 + 2] ^= 0x80;
                            }
                            decorCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists up to 10 used item slots lying in an overlapping block and within 24 pixels of the
     * view. A used slot more than 2 blocks from a visible block on both axes is freed.
     */
    private static void collectVisibleItems() {
        visibleItemCount = 0;
        for (int row = 0; row < visibleTileRows; row++) {
            for (int col = 0; col < visibleTileCols; col++) {
                int worldX = camX + col * 512;
                int worldY = camY + row * 256;
                int blockX = worldX / 512;
                int blockY = worldY / 256;
                for (int slot = 0; slot < 25 && visibleItemCount < 10; slot++) {
                    if ((items[slot * 5 + 4] >> 15 & 1) != 0) {
                        if (items[slot * 5 + 2] == blockX && items[slot * 5 + 3] == blockY) {
                            int x = blockX * 512 + items[slot * 5];
                            int y = blockY * 256 + items[slot * 5 + 1];
                            if (x - camX + 24 >= 0 && x - camX - 24 <= 128 && y - camY + 24 >= 0 && y - camY - 24 <= 96) {
                                visibleItems[visibleItemCount * 3] = x;
                                visibleItems[visibleItemCount * 3 + 1] = y;
                                visibleItems[visibleItemCount * 3 + 2] = slot * 5 + 4;
                                visibleItemCount++;
                            }
                        } else {
                            int distX;
                            if ((distX = items[slot * 5 + 2] - blockX) < 0) {
                                distX = -distX;
                            }
                            int distY;
                            if ((distY = items[slot * 5 + 3] - blockY) < 0) {
                                distY = -distY;
                            }
                            if (distX > 2 && distY > 2) {
                                items[slot * 5 + 4] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances the player unless crashed and returns 1 when the node just crossed is the target
     * node. The draw entry is added even during a crash so the wreck is still drawn.
     */
    private byte updatePlayer() {
        int reachedTarget = 0;
        if (crashTimer == -1) {
            byte moved;
            if ((moved = player.checkCrossings()) != 0) {
                if (player.current[7] == targetBlockX && player.current[8] == targetBlockY && player.current[0] == targetNode) {
                    reachedTarget = 1;
                }
                // Shifts the seven newest triples back one place, dropping the oldest, and stores
                // the crossed node first.
                for (int i = 6; i >= 0; i--) {
                    recentNodes[(i + 1) * 3] = recentNodes[i * 3];
                    recentNodes[(i + 1) * 3 + 1] = recentNodes[i * 3 + 1];
                    recentNodes[(i + 1) * 3 + 2] = recentNodes[i * 3 + 2];
                }
                recentNodes[0] = player.current[7];
                recentNodes[1] = player.current[8];
                recentNodes[2] = player.current[0];
            }
            // A move result of 2 triggers traffic spawning at the new node. targetAngle / 16 gives a
            // side code of 0-11.
            if (moved == 2) {
                spawnAtNode(player.current[0], (byte) (player.targetAngle / 16));
            }
            player.update();
            player.sampleTerrain();
        }
        drawOrder[drawCount * 2] = (short) ((player.posY >> 8) - camY);
        // While jumping, the sort key grows by about half the altitude in pixels.
        if (player.state == 6) {
            drawOrder[drawCount * 2] += player.altitude - (player.altitude >> 1) >> 8;
        }
        drawOrder[drawCount * 2 + 1] = 0;
        drawCount++;
        return (byte) reachedTarget;
    }

    /**
     * Picks the HUD arrow frame for the direction to the target, with dy at double scale. The
     * signs choose a quadrant (0 both non-negative, 1 dy negative, 2 both negative, 3 dx
     * negative); five angles from quadrant * 48 + 24 in steps of 12 are scored by the absolute
     * weighted sum of dx and dy with that angle's table pair, and the lowest score picks
     * ARROW_FRAMES[quadrant * 4 + i]. A negative dx flips the frame.
     */
    private void updateArrow() {
        int dx = targetX - player.posX >> 8;
        int dy = targetY - player.posY >> 7;
        arrowTransform = 0;
        if (dx < 0) {
            arrowTransform = 8192;
        }
        int quadrant = 0;
        if (dx >= 0 && dy < 0) {
            quadrant = 1;
        } else if (dx < 0 && dy >= 0) {
            quadrant = 3;
        } else if (dx < 0 && dy < 0) {
            quadrant = 2;
        }
        int angle = quadrant * 48 + 24;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < 5; i++) {
            int error;
            if ((error = (dx * (sinCos[(angle << 1) + 1] >> 2) >> 12) + (dy * (sinCos[angle << 1] >> 2) >> 12)) < 0) {
                error = -error;
            }
            if (error < best) {
                best = error;
                int index;
                if ((index = quadrant * 4 + i) < 0) {
                    index = 0;
                }
                if (index > 16) {
                    index = 16;
                }
                arrowFrame = Constants.ARROW_FRAMES[index];
            }
            if ((angle += 12) >= 192) {
                angle -= 192;
            }
        }
        updateArrowColors(dx, dy);
    }

    /**
     * States 4 and 5 steer toward the wished lane. They apply only outside states 1-3, when not
     * collided, on a lane and not mid-shift. In its own lane, the police is held with dot
     * between 8 and 16.
     */
    private static void updatePoliceSprite() {
        if (police.state != 2 && police.state != 1 && police.state != 3 && police.bumped == 0) {
            police.state = 0;
            if (police.sideSign != -1 && police.tilt == 0 && police.bumped == 0) {
                if (policeLane != police.sideSign) {
                    if (policeLane != 1) {
                        if (policeLane == 0) {
                            police.state = 5;
                        }
                        return;
                    }
                    police.state = 4;
                } else if (policeLane == 0) {
                    if (police.dot <= 16) {
                        if (police.dot < 8) {
                            police.state = 5;
                        }
                        return;
                    }
                    police.state = 4;
                } else if (policeLane == 1) {
                    if (police.dot > 16) {
                        police.state = 5;
                        return;
                    }
                    if (police.dot < 8) {
                        police.state = 4;
                    }
                }
            }
        }
    }

    /**
     * Updates each active actor: a removal counts 10 ticks before reset, an actor 512 pixels
     * across or 256 down from the camera origin is reset, and the rest move. A move that leaves it
     * blocked by another actor is undone and marks it stuck; draw entries use kind 1 with the
     * actor index in bits 3 and up.
     */
    private void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].index != 0) {
                if (actors[i].removeTimer != -1) {
                    actors[i].removeTimer++;
                    if (actors[i].removeTimer == 10) {
                        actors[i].reset();
                        continue;
                    }
                }
                int blocksX;
                if ((blocksX = ((actors[i].x >> 8) - camX) / 512) < 0) {
                    blocksX = -blocksX;
                }
                int blocksY;
                if ((blocksY = ((actors[i].y >> 8) - camY) / 256) < 0) {
                    blocksY = -blocksY;
                }
                if (blocksX <= 0 && blocksY <= 0) {
                    actors[i].move();
                    if (isActorBlocked(i) != 0) {
                        actors[i].restorePos();
                        actors[i].stuck = 1;
                    }
                    drawOrder[drawCount * 2] = (short) ((actors[i].y >> 8) - camY);
                    drawOrder[drawCount * 2 + 1] = (short) (i << 3 | 1);
                    drawCount++;
                } else {
                    actors[i].reset();
                }
            }
        }
    }

    /**
     * Screen setup after setScreen. The race allocates its data, starts the level, opens with a
     * wipe and plays the game music with loop count -1, which a Player repeats indefinitely.
     */
    private void enterScreen() {
        if (screen == 1) {
            openMenu(returnMenuPage);
            stopSound();
            playSound(menuPlayer, menuSound, (byte) 1);
            return;
        }
        if (screen == 2) {
            stopSound();
            splashSprites = null;
            System.gc();
            loadStep = 4;
            return;
        }
        if (screen == 3) {
            initLevelIntro();
            playSound(levelPlayer, levelSound, (byte) 1);
            return;
        }
        if (screen == 5) {
            initEnd();
            playSound(levelPlayer, levelSound, (byte) 1);
            return;
        }
        if (screen == 7) {
            initHelp();
            return;
        }
        if (screen == 9) {
            initShop();
            return;
        }
        if (screen == 8) {
            initCarSelect();
            return;
        }
        if (screen == 4) {
            initGame();
            startLevel();
            startWipe((byte) 0);
            playSound(gamePlayer, null, (byte) -1);
            return;
        }
        // Info page: lines from section 4, with the MIDlet name and version appended to the first
        // two and the vendor replacing the fourth.
        if (screen == 13) {
            menuItems = null;
            loadPageTitle((byte) 23, (byte) 0);
            pageImages = new Image[5];
            pageLines = new String[5];
            for (int i = 0; i < 5; i++) {
                pageLines[i] = readText(textFile, (byte) i, (byte) 4);
                if (pageLines[i] == null) {
                    pageLines[i] = "";
                }
            }
            pageLines[0] = new StringBuffer().append(pageLines[0]).append(MainClass.instance.getAppProperty("MIDlet-Name")).toString();
            pageLines[1] = new StringBuffer().append(pageLines[1]).append(MainClass.instance.getAppProperty("MIDlet-Version")).toString();
            pageLines[3] = MainClass.instance.getAppProperty("MIDlet-Vendor");
            for (int i = 0; i < 5; i++) {
                pageImages[i] = renderText(pageLines[i]);
            }
            menuPage = -1;
            showLeftButton = 0;
            showRightButton = 1;
            softKey = 0;
            return;
        }
        if (screen == 14) {
            initConfirm();
        }
    }

    protected final void paint(Graphics graphics) {
        render(graphics);
    }

    // Scrolls the cached map view and redraws only the newly exposed tile strips
    private void drawMap(Graphics graphics) {
        wrappedCamX = camX % 7680;
        wrappedCamY = camY % 7680;
        short tileX = (short) (wrappedCamX / 8 * 8);
        short tileY = (short) (wrappedCamY / 8 * 8);
        fineScrollX = (byte) (wrappedCamX % 8);
        fineScrollY = (byte) (wrappedCamY % 8);
        // Full redraw: 17 x 13 tiles cover the 128 x 96 view at any fine offset, then the view is
        // captured into screenBuffer.
        if (fullRedraw) {
            graphics.setClip(0, 32, 128, 96);
            drawTileRows(tileX, tileY, 17, 13, -fineScrollX, -fineScrollY, graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
            fullRedraw = false;
        } else {
            graphics.setClip(0, 32, 128, 96);
            // Incremental: replay the captured view shifted against the scroll, then draw only the
            // exposed strips.
            directGraphics.drawPixels(screenBuffer, false, 0, 128, 0 - scrollDX, 32 - scrollDY, 128, 96, 0, 4444);
            int tileCol;
            byte colShift = (byte) ((tileCol = camX / 8) - lastTileCol);
            if (tileCol != lastTileCol) {
                lastTileCol = tileCol;
            }
            int tileRow;
            byte rowShift = (byte) ((tileRow = camY / 8) - lastTileRow);
            if (tileRow != lastTileRow) {
                lastTileRow = tileRow;
            }
            int skipX;
            if ((skipX = colShift * 8) < 0) {
                skipX = -skipX;
            }
            // Moving left exposes 1 - colShift columns on the left, and the row strip starts after
            // them through skipX; moving right draws colShift + 1 columns at the right edge.
            // Worked: camX 100 to 116 gives colShift 2 and fine offset 4, so 3 columns are drawn
            // from screen x 108.
            if (scrollDX < 0) {
                drawTileColumns(tileX, tileY, 1 - colShift, 13, -fineScrollX, -fineScrollY, graphics);
            } else if (scrollDX > 0) {
                skipX = 0;
                drawTileColumns(tileX + 128 - colShift * 8, tileY, colShift + 1, 13, 128 - (colShift * 8 + fineScrollX),
                        -fineScrollY, graphics);
            }
            // Rows work the same way vertically, across 17 - colShift columns.
            if (scrollDY < 0) {
                drawTileRows(tileX + skipX, tileY, 17 - colShift, 1 - rowShift, skipX - fineScrollX, -fineScrollY, graphics);
            } else if (scrollDY > 0) {
                drawTileRows(tileX + skipX, tileY + 96 - rowShift * 8, 17 - colShift, rowShift + 1, skipX - fineScrollX,
                        96 - (rowShift * 8 + fineScrollY), graphics);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Captures the updated view for the next scroll.
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
        }
        scrollDX = 0;
        scrollDY = 0;
    }

    /**
     * Draws the crash effect and advances crashTimer once per drawn frame. The burst is stage 0 at
     * timer 0-1, 1 at 2-3 and 2 from 4, shown while the timer is under 8; stage 2 is
     * bottom-anchored with frame 29 below it. Two pieces fly from the car's ends: spread grows
     * 600/256 pixels per frame and lift is t(3000 - 300t) >> 8, 18 at t = 2 and 29 at t = 5,
     * flipped every other frame.
     */
    private void drawCrash() {
        if (crashTimer >= 0) {
            int x = (player.posX >> 8) - camX + 0;
            int y = (player.posY >> 8) - camY + 32 - 5;
            byte stage = 0;
            if (crashTimer > 1) {
                stage = 1;
            }
            if (crashTimer > 3) {
                stage++;
            }
            if (crashTimer < 8) {
                short width = Constants.IMAGE_SIZES[stage + 26 << 1];
                short height;
                int anchorY = (height = Constants.IMAGE_SIZES[(stage + 26 << 1) + 1]) >> 1;
                if (stage == 2) {
                    anchorY = height;
                }
                hudSprites.decodeFrame(pixels, (short) (byte) (stage + 26));
                directGraphics.drawPixels(pixels, true, 0, width, x - (width >> 1), y - anchorY, width, height, 0, 4444);
                if (stage == 2) {
                    short lowerHeight = Constants.IMAGE_SIZES[59];
                    hudSprites.decodeFrame(pixels, (short) 29);
                    directGraphics.drawPixels(pixels, true, 0, width, x - (width >> 1), y, width, lowerHeight, 0, 4444);
                }
            }
            int spread = crashTimer * 600 >> 8;
            int lift = crashTimer * (3000 - crashTimer * 300) >> 8;
            int transform = 0;
            if (frame % 2 == 0) {
                transform = 8192;
            }
            hudSprites.decodeFrame(pixels, (short) 30);
            int frontX = (player.posX + player.offsetX >> 8) - camX + 0;
            int frontY = (player.posY + player.offsetY >> 8) - camY + 32;
            directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[60], frontX + spread - (Constants.IMAGE_SIZES[60] >> 1),
                    frontY - lift, Constants.IMAGE_SIZES[60], Constants.IMAGE_SIZES[61], transform, 4444);
            int backX = (player.posX - player.offsetX >> 8) - camX + 0;
            int backY = (player.posY - player.offsetY >> 8) - camY + 32;
            directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[60], backX - spread - (Constants.IMAGE_SIZES[60] >> 1),
                    backY - lift, Constants.IMAGE_SIZES[60], Constants.IMAGE_SIZES[61], transform, 4444);
            crashTimer++;
        }
    }

    /**
     * Draws cols x rows tiles column by column from world (startX, startY) to screen (screenX,
     * screenY + 32). A mirrored cell reads column 7 - x and flips bit 0 of the transform code,
     * e.g. code 0 (none) becomes 1 (FLIP_HORIZONTAL); untransformed tiles use plain drawImage.
     */
    private static void drawTileColumns(int startX, int startY, int cols, int rows, int screenX, int screenY, Graphics graphics) {
        for (int col = 0; col < cols; col++) {
            int worldX = (startX + col * 8) % 7680;
            int x = screenX + col * 8 + 0;
            int blockX = worldX / 512;
            int cellX = worldX % 512 / 64;
            int tileX = worldX % 64 / 8;
            for (int row = 0; row < rows; row++) {
                int worldY = (startY + row * 8) % 7680;
                int y = screenY + row * 8 + 32;
                byte tile;
                short value;
                byte transform;
                if ((tile = blockTiles[((map[blockX + worldY / 256 * 15] & 0x7f) * 4 * 8 + (cellX + worldY % 256 / 64 * 8)) * 2]) < 0) {
                    transform = (byte) ((value = (short) (tileData[(byte) (tile & 0x7f) * 8 * 8 + worldY % 64 / 8 * 8 + 8 - 1 - tileX]
                            >> 5)) & 7 ^ 1);
                } else {
                    transform = (byte) ((value = (short) (tileData[tile * 8 * 8 + worldY % 64 / 8 * 8 + tileX] >> 5)) & 7);
                }
                // Bits 8-15 of the entry select the tile image.
                short image = (short) ((short) (value >> 3) & 0xff);
                if (transforms[transform] == 0) {
                    graphics.drawImage(tiles.images[image], x, y, 0);
                } else {
                    directGraphics.drawImage(tiles.images[image], x, y, 0, transforms[transform]);
                }
            }
        }
    }

    /**
     * Row-by-row twin of drawTileColumns, used for full redraws and for the horizontal strips.
     */
    private static void drawTileRows(int startX, int startY, int cols, int rows, int screenX, int screenY, Graphics graphics) {
        for (int row = 0; row < rows; row++) {
            int worldY = (startY + row * 8) % 7680;
            int y = screenY + row * 8 + 32;
            int blockRow = worldY / 256 * 15;
            int cellRow = worldY % 256 / 64 * 8;
            int tileRow = worldY % 64 / 8 * 8;
            for (int col = 0; col < cols; col++) {
                int worldX = (startX + col * 8) % 7680;
                int x = screenX + col * 8 + 0;
                byte tile;
                short value;
                byte transform;
                if ((tile = blockTiles[((map[blockRow + worldX / 512] & 0x7f) * 4 * 8 + (cellRow + worldX % 512 / 64)) * 2]) < 0) {
                    transform = (byte) ((value = (short) (tileData[(byte) (tile & 0x7f) * 8 * 8 + tileRow + 8 - 1 - worldX % 64 / 8] >> 5))
                            & 7 ^ 1);
                } else {
                    transform = (byte) ((value = (short) (tileData[tile * 8 * 8 + tileRow + worldX % 64 / 8] >> 5)) & 7);
                }
                short image = (short) ((short) (value >> 3) & 0xff);
                if (transforms[transform] == 0) {
                    graphics.drawImage(tiles.images[image], x, y, 0);
                } else {
                    directGraphics.drawImage(tiles.images[image], x, y, 0, transforms[transform]);
                }
            }
        }
    }

    /**
     * Draws the page panel at panelY with its title bar and the black strip from y 108. Lines
     * appear only once the panel is up, 15 pixels apart; entering from the right each earlier line
     * leads the next by 20 pixels, leaving to the left each later line trails by 20, and none
     * passes the centre.
     */
    private void drawPage(Graphics graphics, int top, int first, int count) {
        graphics.setColor(-5592406);
        graphics.fillRect(0, panelY, screenWidth, panelY + screenHeight);
        graphics.setColor(-11206605);
        graphics.fillRect(0, panelY, screenWidth, 18);
        graphics.drawImage(bannerImage, screenWidth / 2, panelY + 2, 17);
        graphics.setColor(0);
        graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
        if (panelY == 0) {
            int end = Math.min(pageImages.length, first + count);
            for (int i = first; i < end; i++) {
                int x = this.pageX;
                if (this.pageX > screenWidth / 2) {
                    x = Math.max(this.pageX + (i - end) * 20, screenWidth / 2);
                } else if (this.pageX < screenWidth / 2) {
                    x = Math.min(this.pageX + (i - first) * 20, screenWidth / 2);
                }
                graphics.drawImage(pageImages[i], x, top + (i - first) * 15, 17);
            }
            return;
        }
    }

    /**
     * Draws the current help page plus the up or down marker when a page exists that way.
     */
    private void drawHelp(Graphics graphics) {
        smallFont.palettes[0] = 3;
        int first = 0;
        for (int i = 0; i < pageIndex; i++) {
            first += Constants.HELP_PAGE_LINES[i];
        }
        drawPage(graphics, 18, first, Constants.HELP_PAGE_LINES[pageIndex]);
        drawMenu(graphics);
        if (pageIndex > 0) {
            graphics.drawImage(renderText("^"), screenWidth / 2, 108, 17);
        }
        if (pageIndex < 9) {
            graphics.drawImage(renderText("_"), screenWidth / 2, 113, 17);
        }
    }

    /**
     * Burst frame 12 for the first 2 frames and 13 up to frame 5, then nothing; the counter
     * returns to -1 after 16 frames, or at once during a crash.
     */
    private static void drawHitFlash() {
        if (crashTimer != -1) {
            hitFlash = -1;
            return;
        }
        if (hitFlash >= 0) {
            int x = (player.posX >> 8) - camX + 0;
            int y = (player.posY >> 8) - camY + 32 - 20;
            int stage = 0;
            if (hitFlash > 1) {
                stage = 1;
            }
            if (hitFlash < 6) {
                short width = Constants.IMAGE_SIZES[stage + 12 << 1];
                short height = Constants.IMAGE_SIZES[(stage + 12 << 1) + 1];
                hudSprites.decodeFrame(pixels, (short) (byte) (stage + 12));
                directGraphics.drawPixels(pixels, true, 0, width, x - (width >> 1), y - (height >> 1), width, height, 0, 4444);
            }
            hitFlash++;
            if (hitFlash > 15) {
                hitFlash = -1;
            }
        }
    }

    // Mode 0 opens the screen cell by cell, any other mode closes it
    private void drawWipe(Graphics graphics) {
        if (this.wipeStep == 0) {
            return;
        }
        graphics.setColor(0);
        if (wipeMode == 0) {
            // Opening: each cell, in WIPE_ORDER, shrinks by an inset that starts one step after
            // the cell before; done cells are fully open and skipped. Worked on a 128 x 128
            // screen: cells are 27 x 27, wipeSize 27, done reaches 25 at wipeStep 52, so the wipe
            // lasts 13 frames.
            short done = 0;
            short growth;
            if ((growth = this.wipeStep) > wipeSize) {
                done = (short) (this.wipeStep - wipeSize);
                growth = (short) wipeSize;
            }
            for (int cell = 0; cell < 25; cell++) {
                int x = screenWidth * (Constants.WIPE_ORDER[cell] % 5) / 5;
                int y = screenHeight * (Constants.WIPE_ORDER[cell] / 5) / 5;
                if (cell >= done) {
                    int inset;
                    if ((inset = growth - (cell - done)) >= 0) {
                        graphics.fillRect(x + (inset >> 1), y + (inset >> 1), wipeCellW - inset, wipeCellH - inset);
                    } else {
                        graphics.fillRect(x, y, wipeCellW, wipeCellH);
                    }
                }
            }
            this.wipeStep += 4;
            if (done >= 25) {
                this.wipeStep = 0;
            }
            // Keeps the HUD redrawn while black cells may cover it.
            hudDirty = 1;
            return;
        }
        // Closing mirrors it: done cells are solid black and the next cells grow from their
        // centres.
        short done = 0;
        short growth;
        if ((growth = this.wipeStep) > wipeSize) {
            done = (short) (this.wipeStep - wipeSize);
            growth = (short) wipeSize;
        }
        for (int cell = 0; cell < 25; cell++) {
            int x = screenWidth * (Constants.WIPE_ORDER[cell] % 5) / 5;
            int y = screenHeight * (Constants.WIPE_ORDER[cell] / 5) / 5;
            if (cell < done) {
                graphics.fillRect(x, y, wipeCellW, wipeCellH);
            } else {
                int inset;
                if ((inset = growth - (cell - done)) >= 0) {
                    int shrink = wipeSize - inset;
                    graphics.fillRect(x + (shrink >> 1), y + (shrink >> 1), wipeCellW - shrink, wipeCellH - shrink);
                }
            }
        }
        this.wipeStep += 4;
        if (done >= 25) {
            this.wipeStep = 0;
        }
    }

    /**
     * Draws decor of one layer centred on its position, 32 pixels down for the HUD. Image 6
     * becomes 7 when flag bit 7 is set, and image 7 is drawn as 8.
     */
    private static void drawDecor(Graphics graphics, byte layer) {
        for (int i = 0; i < decorCount; i++) {
            if ((decor[i * 3 + 2] >> 6 & 1) == layer) {
                short image;
                if ((image = (short) (decor[i * 3 + 2] & 0x3f)) == 6) {
                    if ((decor[i * 3 + 2] >> 7 & 1) != 0) {
                        image = 7;
                    }
                } else if (image == 7) {
                    image = 8;
                }
                graphics.drawImage(mediaSprites.images[image], decor[i * 3] - (Constants.MEDIA_SIZES[image * 2] >> 1),
                        decor[i * 3 + 1] - (Constants.MEDIA_SIZES[image * 2 + 1] >> 1) + 32, 0);
            }
        }
    }

    /**
     * Draw order: HUD, map, then inside the map clip decor layer 0, cars, pickups, start and
     * target markers, decor layer 1 over them, hit and crash effects and the target count.
     */
    private void drawGame(Graphics graphics) {
        drawHud(graphics);
        drawMap(graphics);
        graphics.setClip(0, 32, 128, 96);
        drawDecor(graphics, (byte) 0);
        drawCars(graphics);
        drawItems();
        drawMarker((byte) 32);
        drawMarker((byte) 33);
        drawDecor(graphics, (byte) 1);
        drawHitFlash();
        drawCrash();
        drawTargetCount(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Slides the panel up 30 pixels per frame, then runs the banner: two car sprites enter from
     * both sides 8 pixels per step, one flipped, and the closing text is drawn once.
     */
    private void drawEnd(Graphics graphics) {
        panelY -= 30;
        if (panelY < 0) {
            panelY = 0;
        }
        drawBanner(graphics, (byte) 5);
        if (panelY == 0) {
            if (slideStep >= 0) {
                carSprites.decodeFrame(pixels, (short) 0);
                directGraphics.drawPixels(pixels, true, 0, Constants.CAR_SIZES[0], (slideStep << 3) - Constants.CAR_SIZES[0], 26,
                        Constants.CAR_SIZES[0], Constants.CAR_SIZES[1], 8192, 4444);
                directGraphics.drawPixels(pixels, true, 0, Constants.CAR_SIZES[0], screenWidth - (slideStep << 3), 26,
                        Constants.CAR_SIZES[0], Constants.CAR_SIZES[1], 0, 4444);
                smallFont.palettes[0] = 3;
                graphics.drawImage(renderText("THE END"), screenWidth >> 1, 25, 17);
            }
            if (headerDrawn == 0) {
                graphics.drawImage(renderText(readText(textFile, (byte) 12, (byte) 0)), screenWidth >> 1, 78, 17);
                graphics.drawImage(renderText(readText(textFile, (byte) 13, (byte) 0)), screenWidth >> 1, 90, 17);
                graphics.setColor(-11206605);
                graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
                graphics.drawImage(renderText(readText(textFile, (byte) 10, (byte) 0)), screenWidth >> 1, 110, 17);
            }
        }
        if (panelY == 0) {
            headerDrawn = 1;
        }
    }

    /**
     * Draws each visible pickup's shadow, then its icon (frame type + 34) shifted by
     * SPRITE_OFFSETS[24] and [25].
     */
    private void drawItems() {
        for (int i = 0; i < visibleItemCount; i++) {
            int x = visibleItems[i * 3] - camX + 0;
            int y = visibleItems[i * 3 + 1] - camY + 32;
            directGraphics.drawPixels(shadowPixels, true, 0, Constants.SHADOW_SIZES[8], x - (Constants.SHADOW_SIZES[8] >> 1),
                    y - (Constants.SHADOW_SIZES[9] >> 1), Constants.SHADOW_SIZES[8], Constants.SHADOW_SIZES[9], 0, 4444);
            int type = items[visibleItems[i * 3 + 2]] & 0xf;
            int iconX = x - ((Constants.IMAGE_SIZES[68] >> 1) + Constants.SPRITE_OFFSETS[24]);
            int iconY = y - ((Constants.IMAGE_SIZES[69] >> 1) + Constants.SPRITE_OFFSETS[25]);
            hudSprites.decodeFrame(pixels, (short) (byte) (type + 34));
            directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[68], iconX, iconY, Constants.IMAGE_SIZES[68],
                    Constants.IMAGE_SIZES[69], 0, 4444);
        }
    }

    /**
     * Decodes the 108-row menu picture straight from its resource with palette 38.
     */
    private void drawMenuBackground() {
        InputStream stream;
        for (stream = null; stream == null; stream = getClass().getResourceAsStream("/mini/Resources/MINI_scr.bin")) {}
        drawStream((short) screenWidth, (short) 108, stream, (byte) 38, (short) 0, (short) 0, (byte) 2, false);
        try {
            stream.close();
        } catch (IOException e) {}
    }

    /**
     * Tiles image 2 in a 4 x 4 grid, each tile turned 90 degrees more than the last, rows starting
     * 180 apart and the pattern turning each frame; lays a line on every second row; then draws
     * two logos jittered by small random offsets, each skipped on frames divisible by a random
     * period.
     */
    private void drawSplash(Graphics graphics) {
        int rotation = frame % 4 * 90;
        int range = randomInt(15) + 1;
        // range is 1-16, so jitter is 0 in the first half of each period and 1 in the second.
        int jitter = frame % range * 2 / range;
        int row = 0;
        int y = 0;
        while (row < 4) {
            int angle;
            if ((angle = rotation + row % 2 * 180) >= 360) {
                angle = 0;
            }
            int col = 0;
            int x = 0;
            while (col < 4) {
                directGraphics.drawImage(splashSprites.images[2], x, y, 0, angle);
                angle += 90;
                if (angle >= 360) {
                    angle = 0;
                }
                col++;
                x += splashSprites.sizes[4];
            }
            row++;
            y += splashSprites.sizes[5];
        }
        graphics.setColor(153, 170, 0);
        for (int line = 0; line < screenHeight / 2; line++) {
            graphics.fillRect(0, line * 2, screenWidth, 1);
        }
        if (frame % (30 + randomInt(5)) != 0) {
            directGraphics.drawImage(splashSprites.images[0], 0 + randomInt(4) * jitter, 49 + randomInt(3) * jitter, 0, 0);
        }
        if (frame % (20 + randomInt(6)) != 0) {
            directGraphics.drawImage(splashSprites.images[1], 41 + randomInt(2) * jitter, 90 + randomInt(1) * jitter, 0, 0);
        }
    }

    /**
     * The background is decoded only on frame 1 of a screen. The carousel draws the selected item
     * centred with its neighbours anchored to its edges; when idle the centre uses the highlighted
     * image, while sliding the incoming neighbour does and one more item is drawn beyond it.
     * Soft-key buttons follow, the pressed one highlighted.
     */
    private void drawMenu(Graphics graphics) {
        if (frame == 1) {
            drawMenuBackground();
        }
        if (frame >= 1) {
            graphics.setColor(-11206605);
            graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
            if (menuItems != null) {
                int count = menuItems.length / 2;
                int halfWidth = menuItems[this.menuSel].getWidth() / 2;
                int next = (this.menuSel + 1) % count;
                int previous = (this.menuSel + count - 1) % count;
                int current = this.menuSel;
                if (menuAnim == 1) {
                    previous += count;
                    int beyond = (this.menuSel + count - 2) % count;
                    int offset = halfWidth + menuItems[previous].getWidth();
                    graphics.drawImage(menuItems[beyond], itemX - offset, itemY, 24);
                } else if (menuAnim == 2) {
                    next += count;
                    int beyond = (this.menuSel + 2) % count;
                    int offset = halfWidth + menuItems[next].getWidth();
                    graphics.drawImage(menuItems[beyond], itemX + offset, itemY, 20);
                } else {
                    current += count;
                }
                graphics.drawImage(menuItems[next], itemX + halfWidth, itemY, 20);
                graphics.drawImage(menuItems[previous], itemX - halfWidth, itemY, 24);
                graphics.drawImage(menuItems[current], itemX, itemY, 17);
            }
            int leftButton = 0;
            int rightButton = 2;
            if (softKey == 1) {
                leftButton++;
            } else if (softKey == 2) {
                rightButton++;
            }
            if (showLeftButton == 1) {
                graphics.drawImage(buttons.images[leftButton], 0, 108, 20);
            }
            if (showRightButton == 1) {
                if (screen == 1 && menuPage == 0) {
                    rightButton += 2;
                }
                graphics.drawImage(buttons.images[rightButton], screenWidth, 108, 24);
            }
        }
    }

    // Decodes a packed image line by line straight from the stream
    private static void drawStream(short width, short height, InputStream stream, byte palette, short x, short y, byte format,
            boolean alpha) {
        streamSize[0] = width;
        streamPalette[0] = palette;
        streamFlags[0] = alpha;
        // Menu screens have no view buffer, so a single row is allocated.
        if (screenBuffer == null) {
            screenBuffer = new short[screenWidth];
        }
        for (int line = 0; line < height; line++) {
            // Each row builds a one-row SpriteSheet over the same stream, decodes it and draws it
            // at y + line.
            streamSprite = new SpriteSheet(stream, null, (short) 1, streamPalette, streamFlags, (byte) (8 | format), streamSize);
            SpriteSheet.decodePixels(streamSprite.pixelData[0], screenBuffer, streamPalette[0], width, 0, 0, (byte) (8 | format));
            directGraphics.drawPixels(screenBuffer, alpha, 0, width, x, line + y, width, 1, 0, 4444);
        }
        streamSprite = null;
        System.gc();
    }

    /**
     * The bar grows by a quarter per finished load step: at loadStep 2 it is half of
     * LOADING_BAR_SIZE[0].
     */
    private void drawLoading(Graphics graphics) {
        smallFont.palettes[0] = 3;
        Image label = renderText(readText(textFile, (byte) 2, (byte) 0));
        int labelWidth = textWidth(readText(textFile, (byte) 2, (byte) 0), (byte) 0);
        if (frame == 0) {
            drawMenuBackground();
        }
        graphics.setColor(-11206605);
        graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
        graphics.setColor(0);
        graphics.fillRect(0, 108, screenWidth, 1);
        graphics.drawImage(label, 4, 110, 20);
        graphics.setColor(0);
        graphics.fillRect(labelWidth + 8, 114, Constants.LOADING_BAR_SIZE[0] + 2, Constants.LOADING_BAR_SIZE[1] + 2);
        graphics.setColor(-65536);
        graphics.fillRect(labelWidth + 9, 115, Constants.LOADING_BAR_SIZE[0] / 4 * (4 - loadStep), Constants.LOADING_BAR_SIZE[1]);
    }

    /**
     * Redraws the arrow only when its frame changed or the HUD is dirty. The background halves,
     * frames 24 and 25, are drawn with their palettes shifted by theme for the call, unless
     * drawnArrowFrame is -2, which asks for the arrow alone after a colour change. A flipped arrow
     * mirrors its x offset too.
     */
    private static void drawArrow() {
        if (arrowFrame == -1) {
            return;
        }
        if (drawnArrowFrame != arrowFrame || hudDirty == 1) {
            if (drawnArrowFrame != -2 || hudDirty == 1) {
                hudSprites.palettes[24] += theme;
                hudSprites.palettes[25] += theme;
                hudSprites.decodeFrame(pixels, (short) 24);
                directGraphics.drawPixels(pixels, false, 0, Constants.IMAGE_SIZES[48], 42, 0, Constants.IMAGE_SIZES[48],
                        Constants.IMAGE_SIZES[49], 0, 4444);
                hudSprites.decodeFrame(pixels, (short) 25);
                directGraphics.drawPixels(pixels, false, 0, Constants.IMAGE_SIZES[48], 42, Constants.IMAGE_SIZES[49],
                        Constants.IMAGE_SIZES[48], Constants.IMAGE_SIZES[49], 0, 4444);
                hudSprites.palettes[24] -= theme;
                hudSprites.palettes[25] -= theme;
            }
            hudSprites.decodeFrame(pixels, (short) arrowFrame);
            drawnArrowFrame = arrowFrame;
            byte offsetX = Constants.ARROW_OFFSETS[arrowFrame << 1];
            if (arrowTransform != 0) {
                offsetX = (byte) -offsetX;
            }
            directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[0], 49 + offsetX,
                    -2 + Constants.ARROW_OFFSETS[(arrowFrame << 1) + 1], Constants.IMAGE_SIZES[0], Constants.IMAGE_SIZES[1],
                    arrowTransform, 4444);
        }
    }

    /**
     * Replays drawOrder in sorted order: kind 0 the player (frame 31 centred when crashed), 1 an
     * actor, 2 the police.
     */
    private static void drawCars(Graphics graphics) {
        for (int i = 0; i < drawCount; i++) {
            byte kind = (byte) (drawOrder[i * 2 + 1] & 7);
            short index = (short) (drawOrder[i * 2 + 1] >> 3);
            if (kind == 0) {
                if (crashTimer == -1) {
                    player.draw();
                } else {
                    int x = (player.posX >> 8) - camX + 0;
                    int y = (player.posY >> 8) - camY + 32;
                    short width = Constants.IMAGE_SIZES[62];
                    short height = Constants.IMAGE_SIZES[63];
                    hudSprites.decodeFrame(pixels, (short) 31);
                    directGraphics.drawPixels(pixels, true, 0, width, x - (width >> 1), y - (height >> 1), width, height, 0, 4444);
                }
            } else if (kind == 1) {
                actors[index].draw();
            } else if (kind == 2) {
                police.draw();
            }
        }
    }

    /**
     * Two-option pause box with the selected row filled in the theme colour.
     */
    private void drawPauseMenu(Graphics graphics) {
        if (pauseState != 0) {
            graphics.setColor(0);
            graphics.fillRect(9, 40, 112, 26);
            graphics.setColor(-5592406);
            graphics.fillRect(10, 41, 110, 24);
            if (theme == 1) {
                graphics.setColor(-49281);
            } else {
                graphics.setColor(-10487297);
            }
            graphics.fillRect(10, 41 + pauseSel * 12, 110, 12);
            graphics.setFont(textFont);
            graphics.setColor(0);
            graphics.drawString(readText(textFile, (byte) 0, (byte) 0), screenWidth / 2, 43, 17);
            graphics.drawString(readText(textFile, (byte) 1, (byte) 0), screenWidth / 2, 55, 17);
        }
    }

    /**
     * Dispatches drawing by screen. While paused the race scene is repainted only when the HUD is
     * dirty, e.g. after showNotify, so the pause box sits over a still frame; race banners wait
     * until a wipe ends, and their timers advance only when drawn.
     */
    private synchronized void render(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (screen == 6) {
            drawSplash(graphics);
            return;
        }
        if (screen == 2) {
            drawLoading(graphics);
            return;
        }
        if (screen != 1) {
            if (screen == 3) {
                drawLevelIntro(graphics);
                return;
            }
            if (screen == 5) {
                drawEnd(graphics);
                return;
            }
            if (screen == 7) {
                drawHelp(graphics);
                return;
            }
            if (screen == 9) {
                drawShop(graphics);
                return;
            }
            if (screen == 8) {
                drawCarSelect(graphics);
                return;
            }
            if (screen == 4) {
                if (pauseState != 0) {
                    if (hudDirty == 1) {
                        drawGame(graphics);
                        drawWipe(graphics);
                    }
                    drawPauseMenu(graphics);
                    return;
                }
                drawGame(graphics);
                if (wipeStep == 0) {
                    drawRaceMessage(graphics);
                }
                if (wipeStep == 0) {
                    drawMessage(graphics);
                }
                drawWipe(graphics);
                return;
            }
            if (screen != 13 && screen != 14) {
                return;
            }
            if (pageImages != null) {
                drawPage(graphics, 23, 0, pageImages.length);
            }
        }
        drawMenu(graphics);
    }

    /**
     * Repaints only the HUD parts that changed. A dirty HUD redraws both background frames with
     * palettes moved by theme, the theme overlay, and clears the item and time boxes. Time digits
     * vanish every third frame below 10 shown units; the health bar is 26 pixels for 1000 health,
     * so 500 shows 13, red below 400.
     */
    private void drawHud(Graphics graphics) {
        int background = 1401445;
        if (theme == 1) {
            background = 6636901;
        }
        graphics.setColor(background);
        if (hudDirty == 1) {
            hudSprites.palettes[44] += theme;
            hudSprites.palettes[45] += theme;
            hudSprites.decodeFrame(pixels, (short) 44);
            directGraphics.drawPixels(pixels, false, 0, Constants.IMAGE_SIZES[88], 0, 0, Constants.IMAGE_SIZES[88],
                    Constants.IMAGE_SIZES[89], 0, 4444);
            hudSprites.decodeFrame(pixels, (short) 45);
            directGraphics.drawPixels(pixels, false, 0, Constants.IMAGE_SIZES[90], 86, 0, Constants.IMAGE_SIZES[90],
                    Constants.IMAGE_SIZES[91], 0, 4444);
            hudSprites.palettes[44] -= theme;
            hudSprites.palettes[45] -= theme;
            byte frameIndex = (byte) (46 + theme);
            hudSprites.decodeFrame(pixels, (short) frameIndex);
            directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[frameIndex << 1], 0, 0,
                    Constants.IMAGE_SIZES[frameIndex << 1], Constants.IMAGE_SIZES[(frameIndex << 1) + 1], 0, 4444);
            graphics.fillRect(109, 1, 18, 18);
            graphics.fillRect(109, 20, 18, 10);
        }
        if (itemBlink > 0 && frame % 3 == 0 && activeItem != -1) {
            itemBlink--;
            graphics.fillRect(109, 1, 18, 18);
            if (itemBlink == 0 && itemTimer == 0) {
                activeItem = -1;
            } else if (itemBlink % 2 == 0) {
                hudSprites.decodeFrame(pixels, (short) (byte) (activeItem + 34));
                directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[68], 110, 2, Constants.IMAGE_SIZES[68],
                        Constants.IMAGE_SIZES[69], 0, 4444);
            }
        }
        if (activeItem != -1 && hudDirty == 1) {
            hudSprites.decodeFrame(pixels, (short) (byte) (activeItem + 34));
            directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[68], 110, 2, Constants.IMAGE_SIZES[68],
                    Constants.IMAGE_SIZES[69], 0, 4444);
        }
        byte tens = (byte) ((timeLeft >> 8) / 10);
        byte units = (byte) ((timeLeft >> 8) % 10);
        if (timeLeft < 2560 && frame % 3 == 0) {
            tens = -1;
            units = -1;
        }
        if (tens != lastTimeTens || hudDirty == 1) {
            graphics.fillRect(112, 21, Constants.IMAGE_SIZES[28], Constants.IMAGE_SIZES[29]);
            if (tens != -1) {
                hudSprites.decodeFrame(pixels, (short) (byte) (tens + 14));
                directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[28], 112, 21, Constants.IMAGE_SIZES[28],
                        Constants.IMAGE_SIZES[29], 0, 4444);
            }
            lastTimeTens = tens;
        }
        if (units != lastTimeUnits || hudDirty == 1) {
            graphics.fillRect(119, 21, Constants.IMAGE_SIZES[28], Constants.IMAGE_SIZES[29]);
            if (units != -1) {
                hudSprites.decodeFrame(pixels, (short) (byte) (units + 14));
                directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[28], 119, 21, Constants.IMAGE_SIZES[28],
                        Constants.IMAGE_SIZES[29], 0, 4444);
            }
            lastTimeUnits = units;
        }
        if (player.health != lastHealth || hudDirty == 1) {
            lastHealth = player.health;
            graphics.setColor(0);
            graphics.fillRect(1, 1, 28, 5);
            int color = 65280;
            if (player.health < 400) {
                color = 16711680;
            }
            graphics.setColor(color);
            graphics.fillRect(2, 2, player.health * 26 / 1000, 3);
        }
        drawArrow();
        hudDirty = 0;
    }

    /**
     * Slides the theme's three car pictures in from the left, right and bottom, 8 or 4 pixels per
     * step; variant 1 shows for theme 0 and variant 0 for theme 1.
     */
    private void drawCarSelect(Graphics graphics) {
        drawBanner(graphics, (byte) 8);
        if (panelY == 0 && slideStep >= 0) {
            short[] framePixels = new short[Constants.SELECT_SIZES[2] * Constants.SELECT_SIZES[3]];
            int variant = 0;
            if (theme == 0) {
                variant = 1;
            }
            mediaSprites.decodeFrame(framePixels, (short) variant);
            directGraphics.drawPixels(framePixels, true, 0, Constants.SELECT_SIZES[variant << 1], (slideStep << 3) + 1 - 60,
                    4 - (variant << 1), Constants.SELECT_SIZES[variant << 1], Constants.SELECT_SIZES[(variant << 1) + 1], 0, 4444);
            mediaSprites.decodeFrame(framePixels, (short) (byte) (2 + variant));
            directGraphics.drawPixels(framePixels, true, 0, Constants.SELECT_SIZES[2 + variant << 1], 134 - (slideStep << 3), 18,
                    Constants.SELECT_SIZES[2 + variant << 1], Constants.SELECT_SIZES[(2 + variant << 1) + 1], 0, 4444);
            mediaSprites.decodeFrame(framePixels, (short) (byte) (4 + variant));
            directGraphics.drawPixels(framePixels, true, 0, Constants.SELECT_SIZES[4 + variant << 1], 46, 110 - (slideStep << 2),
                    Constants.SELECT_SIZES[4 + variant << 1], Constants.SELECT_SIZES[(4 + variant << 1) + 1], 0, 4444);
            graphics.drawImage(renderText("<"), 64, 35, 17);
            graphics.drawImage(renderText(">"), 120, 35, 17);
        }
        drawMenu(graphics);
        smallFont.palettes[0] = 3;
        graphics.drawImage(renderText(readText(textFile, (byte) 11, (byte) 0)), screenWidth >> 1, 110, 17);
    }

    /**
     * Shop twin of drawHelp over 4 pages.
     */
    private void drawShop(Graphics graphics) {
        smallFont.palettes[0] = 3;
        int first = 0;
        for (int i = 0; i < pageIndex; i++) {
            first += Constants.SHOP_PAGE_LINES[i];
        }
        drawPage(graphics, 21, first, Constants.SHOP_PAGE_LINES[pageIndex]);
        drawMenu(graphics);
        if (pageIndex > 0) {
            graphics.drawImage(renderText("^"), screenWidth / 2, 108, 17);
        }
        if (pageIndex < 3) {
            graphics.drawImage(renderText("_"), screenWidth / 2, 113, 17);
        }
    }

    /**
     * Draws the white message bar over the top of the map with icon frame 48 and scrolls
     * bannerImage 6 pixels left per frame; when messageTicks runs out the message ends and the HUD
     * is repainted.
     */
    private void drawMessage(Graphics graphics) {
        if (messageX == -1) {
            return;
        }
        graphics.setColor(-1);
        graphics.fillRoundRect(0, 32, screenWidth, 9, 4, 4);
        graphics.setColor(0);
        graphics.drawLine(0, 41, screenWidth, 41);
        hudSprites.decodeFrame(pixels, (short) 48);
        directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[96], 10, 32 - Constants.IMAGE_SIZES[97],
                Constants.IMAGE_SIZES[96], Constants.IMAGE_SIZES[97], 0, 4444);
        graphics.drawImage(bannerImage, screenWidth - messageX, 33, 0);
        messageX += 6;
        messageTicks--;
        if (messageTicks < 0) {
            messageX = -1;
            hudDirty = 1;
        }
    }

    private void drawLevelIntro(Graphics graphics) {
        panelY -= 30;
        if (panelY < 0) {
            panelY = 0;
        }
        drawBanner(graphics, (byte) 10);
        smallFont.palettes[0] = 3;
        if (panelY == 0) {
            if (slideStep >= 0) {
                byte step;
                if ((step = slideStep) > 5) {
                    step = 5;
                }
                graphics.drawImage(renderText(readText(textFile, (byte) 15, (byte) 0)), (step << 3) - 13, 17, 17);
                hudSprites.decodeFrame(pixels, (short) 32);
                directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[64], (step << 3) - Constants.IMAGE_SIZES[64], 35,
                        Constants.IMAGE_SIZES[64], Constants.IMAGE_SIZES[65] - 12, 0, 4444);
                if (slideStep > 5) {
                    int extra = slideStep - 5;
                    String arrows = ">";
                    for (int i = 0; i < extra; i++) {
                        arrows = new StringBuffer().append(arrows).append(">").toString();
                    }
                    graphics.drawImage(renderText(arrows), 42, 38, 20);
                    graphics.drawImage(renderText(readText(textFile, (byte) 16, (byte) 0)), 140 - (extra << 3), 17, 17);
                    hudSprites.decodeFrame(pixels, (short) 33);
                    directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[66], screenWidth - (extra << 3), 35,
                            Constants.IMAGE_SIZES[66], Constants.IMAGE_SIZES[67] - 12, 0, 4444);
                }
            }
            if (headerDrawn == 0) {
                graphics.setColor(4, 2, 156);
                graphics.fillRect(0, panelY, screenWidth, 15);
                graphics.drawImage(renderText(new StringBuffer().append(readText(textFile, (byte) 14, (byte) 0)).append(" ")
                        .append(Integer.toString(level + 1)).toString()), screenWidth >> 1, 0, 17);
                graphics.drawImage(renderText(readText(textFile, (byte) 17, (byte) 0)), screenWidth >> 1, 76, 17);
                hudSprites.decodeFrame(pixels, (short) 40);
                directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[80], 40, 91, Constants.IMAGE_SIZES[80],
                        Constants.IMAGE_SIZES[81], 0, 4444);
                graphics.drawImage(renderText(Integer.toString(Constants.LEVEL_TARGET_COUNTS[level])), 60, 92, 20);
            }
        }
        if (panelY == 0) {
            headerDrawn = 1;
        }
        drawMenu(graphics);
    }

    // Frame 32 marks the start position, frame 33 the target
    private void drawMarker(byte frameIndex) {
        int worldX = targetX >> 8;
        int worldY = targetY >> 8;
        if (frameIndex == 32) {
            worldX = startBlockX * 512 + startOffsetX;
            worldY = startBlockY * 256 + startOffsetY;
        }
        int x = worldX - camX;
        int y = worldY - camY;
        // Culls against the 128 x 96 view using half the frame height on both axes.
        int half = Constants.IMAGE_SIZES[(frameIndex << 1) + 1] >> 1;
        if (x + half < 0) {
            return;
        }
        if (x - half > 128) {
            return;
        }
        if (y + half < 0) {
            return;
        }
        if (y - half > 96) {
            return;
        }
        x += 0;
        y += 32;
        directGraphics.drawPixels(shadowPixels, true, 0, Constants.SHADOW_SIZES[8], x - (Constants.SHADOW_SIZES[8] >> 1),
                y - (Constants.SHADOW_SIZES[9] >> 1), Constants.SHADOW_SIZES[8], Constants.SHADOW_SIZES[9], 0, 4444);
        int iconX = x - ((Constants.IMAGE_SIZES[frameIndex << 1] >> 1) + Constants.SPRITE_OFFSETS[26]);
        int iconY = y - ((Constants.IMAGE_SIZES[(frameIndex << 1) + 1] >> 1) + Constants.SPRITE_OFFSETS[27]);
        hudSprites.decodeFrame(pixels, (short) frameIndex);
        directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[frameIndex << 1], iconX, iconY,
                Constants.IMAGE_SIZES[frameIndex << 1], Constants.IMAGE_SIZES[(frameIndex << 1) + 1], 0, 4444);
    }

    /**
     * Shows targetsLeft in a small box three COLLISION_SIZES[0] ahead of the car along its angle
     * while countPopup runs.
     */
    private void drawTargetCount(Graphics graphics) {
        if (countPopup != 0) {
            int offsetX = Constants.COLLISION_SIZES[0] * 3 * sinCos[player.angle << 1] >> 6;
            int offsetY = -(Constants.COLLISION_SIZES[0] * 3 * sinCos[(player.angle << 1) + 1] >> 7);
            int x = (offsetX + player.posX >> 8) - camX + 0;
            int y = (offsetY + player.posY >> 8) - camY + 32 - 10;
            if (theme == 1) {
                graphics.setColor(-49281);
            } else {
                graphics.setColor(-10487297);
            }
            graphics.fillRect(x - 10, y - 1, 20, 10);
            graphics.setFont(textFont);
            graphics.setColor(0);
            graphics.drawString(Integer.toString(targetsLeft), x, y, 17);
        }
    }

    /**
     * Drives the intro, end and car select banners. The coloured band is redrawn while the panel
     * moves, the slide runs or a theme change is pending; the white and red stripes are drawn only
     * until headerDrawn is set. Once settled, 10 random rectangles flicker in the band each frame.
     * slideStep moves by slideDir, capped at lastStep and floored at 0.
     */
    private void drawBanner(Graphics graphics, byte lastStep) {
        if (panelY != 0 || slideStep != lastStep || theme != pendingTheme) {
            graphics.setColor(30, 159, 191);
            if (theme == 1) {
                graphics.setColor(223, 160, 158);
            }
            graphics.fillRect(0, panelY + 15, screenWidth, 46);
        }
        if (headerDrawn == 0) {
            graphics.setColor(-1);
            graphics.fillRect(0, panelY, screenWidth, 14);
            graphics.fillRect(0, panelY + 62, screenWidth, 14);
            graphics.setColor(0);
            graphics.drawLine(0, panelY + 14, screenWidth, panelY + 14);
            graphics.drawLine(0, panelY + 61, screenWidth, panelY + 61);
            graphics.setColor(-65536);
            graphics.fillRect(0, panelY + 4, screenWidth, 6);
            graphics.fillRect(0, panelY + 66, screenWidth, 6);
            graphics.setColor(4, 2, 156);
            graphics.fillRect(0, panelY + 76, screenWidth, 32);
        }
        if (panelY == 0) {
            if (slideStep == lastStep && theme == pendingTheme) {
                graphics.setClip(0, 15, screenWidth, 46);
                for (int i = 0; i < 10; i++) {
                    // Each colour component lies between 150 and 250.
                    graphics.setColor(randomInt(100) + 150, randomInt(100) + 150, randomInt(100) + 150);
                    graphics.fillRect((randomInt(100) << 1) - 20, randomInt(100) - 10, randomInt(50) + 10, randomInt(40) + 10);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            slideStep += slideDir;
            if (slideStep > lastStep) {
                slideStep = lastStep;
                return;
            }
            if (slideStep < 0) {
                slideStep = 0;
            }
        }
    }

    /**
     * Stops what is playing and starts music on a Player with the given loop count, or on the
     * Sound when music is null; with sound off it only stops. A Player that fails to start is
     * forgotten.
     */
    private static void playSound(Player music, Sound sound, byte loops) {
        if (MainClass.instance.soundOn == 1) {
            if (music != null) {
                try {
                    stopSound();
                    music.setLoopCount(loops);
                    music.start();
                    currentPlayer = music;
                } catch (Exception e) {
                    currentPlayer = null;
                    return;
                }
            } else {
                stopSound();
                sound.play(loops);
                currentSound = sound;
            }
            return;
        }
        stopSound();
    }

    /**
     * Vibrates at 100 for duration milliseconds when enabled; if the device refuses, any vibration
     * is stopped.
     */
    public static void vibrate(int duration) {
        if (MainClass.instance.vibrationOn == 1) {
            try {
                DeviceControl.startVibra(100, duration);
                return;
            } catch (IllegalStateException e) {
                DeviceControl.stopVibra();
                return;
            }
        }
    }

    /**
     * Shows the race banner and, when its timer runs out, acts on raceState. It lasts 30 frames
     * for a target and 65 otherwise; x is screenWidth - (30 - timer) * 14, so a 65-frame banner
     * stays off screen for its first 35 frames, then slides in 14 pixels per frame until it stops
     * at (screenWidth - 90) / 2.
     */
    private void drawRaceMessage(Graphics graphics) {
        if (messageTimer == 0) {
            return;
        }
        if (messageTimer == -1) {
            if (raceState == 5) {
                messageTimer = 30;
            } else {
                messageTimer = 65;
            }
        }
        messageTimer--;
        int color = -10487297;
        if (theme == 1) {
            color = -49281;
        }
        int x;
        if ((x = screenWidth - (30 - messageTimer) * 14) < screenWidth - 90 >> 1) {
            x = screenWidth - 90 >> 1;
        }
        if (raceState == 5) {
            drawTextBox(new StringBuffer().append(Integer.toString(targetsLeft)).append("  ")
                    .append(readText(textFile, (byte) (raceState + 17), (byte) 0)).toString(), graphics, color, 0, (short) 100,
                    (short) x, (short) 60);
            hudSprites.decodeFrame(pixels, (short) 40);
            directGraphics.drawPixels(pixels, true, 0, Constants.IMAGE_SIZES[68], x + 1, 60, Constants.IMAGE_SIZES[68],
                    Constants.IMAGE_SIZES[69], 0, 4444);
        } else {
            drawTextBox(readText(textFile, (byte) (raceState + 17), (byte) 0), graphics, color, 0, (short) 90, (short) x, (short) 60);
        }
        if (messageTimer == 0) {
            // Start and target banners just resume racing.
            if (raceState == 1 || raceState == 5) {
                raceState = 0;
                return;
            }
            if (raceState == 4) {
                level++;
                startWipe((byte) 1);
                // There is no level 9: after the last level the end screen follows.
                if (level != 9) {
                    nextScreen = 3;
                    byte bonus = 1;
                    // Finishing with timeUsed below the level's full time adds LEVEL_WIN_BONUS to
                    // the usual +1 difficulty, capped at 10; a random start block (column 0-14,
                    // row 0-29) and target side are saved for the next level.
                    if (timeUsed - (Constants.LEVEL_TIMES[level - 1] + 1 << 8) < 0) {
                        bonus = (byte) (1 + Constants.LEVEL_WIN_BONUS[level - 1]);
                    }
                    MainClass.instance.difficulty += bonus;
                    if (MainClass.instance.difficulty > 10) {
                        MainClass.instance.difficulty = 10;
                    }
                    MainClass.instance.playerBlockX = (byte) randomInt(14);
                    MainClass.instance.playerBlockY = (byte) randomInt(29);
                    MainClass.instance.targetSide = (byte) randomInt(1);
                    MainClass.instance.savedLevel = level;
                    MainClass.instance.save((byte) 0);
                    return;
                }
                nextScreen = 5;
            } else {
                // Loss: difficulty drops by 1 + LEVEL_LOSS_PENALTY, floored at -10, and the game
                // returns to the main menu.
                startWipe((byte) 1);
                byte penalty = (byte) (1 + Constants.LEVEL_LOSS_PENALTY[level]);
                MainClass.instance.difficulty -= penalty;
                if (MainClass.instance.difficulty < -10) {
                    MainClass.instance.difficulty = -10;
                }
                MainClass.instance.save((byte) 0);
                nextScreen = 1;
                returnMenuPage = 0;
            }
        }
    }

    /**
     * Raises the panel 15 pixels per frame; once it is up, moves pageX 20 pixels per frame toward
     * its target and snaps when within 20.
     */
    private void slidePanel() {
        if (panelY > 15) {
            panelY -= 15;
            return;
        }
        panelY = 0;
        if (Math.abs(pageTargetX - pageX) > 20) {
            int direction = (pageTargetX - pageX) / Math.abs(pageTargetX - pageX);
            pageX += 20 * direction;
            return;
        }
        pageX = pageTargetX;
    }

    /**
     * A page change slides the current page out to -screenWidth, then applies pageStep and brings
     * the new page in from two screen widths right. Keys are read only while the page rests: both
     * soft keys return to the menu, and 2 and 8 move up and down.
     */
    private void updateHelp() {
        slidePanel();
        if (pageX == pageTargetX) {
            if (pageX == -screenWidth) {
                pageIndex += pageStep;
                pageStep = 0;
                pageX = (short) (screenWidth * 2);
                pageTargetX = (short) (screenWidth / 2);
                return;
            }
            if (key == -6) {
                softKey = 1;
                nextScreen = 1;
                returnMenuPage = 0;
                key = 0;
                return;
            }
            if (key == -7) {
                softKey = 2;
                nextScreen = 1;
                returnMenuPage = 0;
                key = 0;
                return;
            }
            if (key == 50 && pageIndex != 0) {
                pageStep = -1;
                pageX = (short) (screenWidth / 2);
                pageTargetX = (short) -screenWidth;
                key = 0;
                return;
            }
            if (key == 56 && pageIndex < 9) {
                pageStep = 1;
                pageX = (short) (screenWidth / 2);
                pageTargetX = (short) -screenWidth;
                key = 0;
            }
        }
    }

    /**
     * Runs the queued manoeuvre once its delay is spent. Turns and U-turns first point the police
     * at policeRoute; command 0 acts only when police.hasFront() is false, taking
     * police.nextTarget() and turning by its route code (1 right, 2 left). The command is cleared
     * either way.
     */
    private static void applyPoliceCommand() {
        if (policeCommand == -1) {
            return;
        }
        if (policeCommandDelay-- <= 0) {
            if (policeCommand == 2) {
                police.routeIndex = policeRoute;
                police.turnRight();
            } else if (policeCommand == 1) {
                police.routeIndex = policeRoute;
                police.turnLeft();
            } else if (policeCommand == 3) {
                police.routeIndex = policeRoute;
                police.uTurn();
            } else {
                if (policeCommand == 0 && !police.hasFront()) {
                    police.routeIndex = police.nextTarget();
                    if (police.route[police.routeIndex][2] == 1) {
                        police.turnRight();
                    } else if (police.route[police.routeIndex][2] == 2) {
                        police.turnLeft();
                    }
                }
            }
            policeCommand = -1;
        }
    }

    /**
     * One race tick: keys, timers and loss checks, then the player, police and actors refill
     * drawOrder from an empty count, followed by pickups, object hits, camera, the visibility
     * lists for the new camera, pickup spawning, draw sorting and the arrow.
     */
    private void updateRace() {
        handleDriveKeys();
        timeLeft -= 10;
        timeUsed += 10;
        // Out of time: lose banner and music.
        if (timeLeft <= 0) {
            raceState = 2;
            showMessage((byte) (randomInt(1) + 16), true);
            playSound(losePlayer, loseSound, (byte) 1);
            messageTimer = -1;
            timeLeft = 0;
        }
        spawnClock += 10;
        if (itemTimer != 0) {
            itemTimer -= 10;
            if (itemTimer <= 0) {
                itemTimer = 0;
                itemBlink = 16;
            }
        }
        if (player.health <= 0) {
            player.health = 0;
            if (crashTimer == -1) {
                crashTimer = 0;
            }
            // The race is lost after 12 drawn crash frames.
            if (crashTimer >= 12) {
                raceState = 3;
                showMessage((byte) (randomInt(1) + 10), true);
                playSound(losePlayer, loseSound, (byte) 1);
                messageTimer = -1;
            }
        }
        if (countPopup != 0) {
            countPopup--;
        }
        drawCount = 0;
        // The target node was crossed: with no targets left the level is won, otherwise banner 5
        // shows how many remain.
        if (updatePlayer() == 1) {
            if (targetsLeft == 0) {
                raceState = 4;
                showMessage((byte) (randomInt(1) + 14), true);
                playSound(winPlayer, winSound, (byte) 1);
            } else {
                raceState = 5;
            }
            messageTimer = -1;
        }
        updatePolice();
        updateActors();
        // Pickups and object hits only while racing and intact; the police hits objects while
        // loaded, even during a crash.
        if (crashTimer == -1 && raceState == 0) {
            collectItems();
        }
        if (crashTimer == -1 && raceState == 0) {
            player.hitObjects(actorCount);
        }
        if (police.loaded != 0) {
            police.hitObjects(actorCount);
        }
        // Camera first, so decor, spawn points and visible items are gathered for the view about
        // to be drawn.
        updateCamera();
        collectDecor();
        spawnRoadItems();
        spawnItem();
        collectSpawnPoints();
        collectVisibleItems();
        sortDrawOrder();
        if (raceState == 0) {
            updateArrow();
        }
    }

    /**
     * Held keys steer, brake or U-turn every tick. Fire uses the active power-up once and is
     * cleared: item 5 starts a jump from state 0 with one bounce, item 3 a 25-tick skid.
     */
    private static void handleDriveKeys() {
        if (key == 54) {
            player.turnRight();
            return;
        }
        if (key == 52) {
            player.turnLeft();
            return;
        }
        if (key == 56) {
            player.pressBrake();
            return;
        }
        if (key == 48) {
            player.uTurn();
            return;
        }
        if (key == 53) {
            if (activeItem == 5 && player.state == 0) {
                player.verticalVel = 2048;
                player.altitude = 0;
                player.bouncesLeft = 1;
                player.state = 6;
            } else if (activeItem == 3) {
                player.skidding = 1;
                player.skidTimer = 25;
            }
            key = 0;
        }
    }

    /**
     * Carousel update. A slide eases by half the remaining distance, at least 1 pixel: from 64
     * toward 100, itemX goes 82, 91, 95, 97, 98, 99, 100, then the selection changes and the item
     * re-centres. Soft keys drop the items out of view before menuAction runs.
     */
    private void updateMenu() {
        int count = menuItems.length / 2;
        if (menuAnim == 0) {
            if (key == -6) {
                menuAnim = 4;
                softKey = 1;
                key = 0;
            } else if (key == -7) {
                menuAnim = 4;
                softKey = 2;
                key = 0;
            } else {
                if (key != 52) {
                    if (key == 54) {
                        int next = (menuSel + 1) % count;
                        itemTargetX = (short) (itemX - (menuItems[next].getWidth() + menuItems[menuSel].getWidth()) / 2);
                        menuAnim = 2;
                        key = 0;
                    }
                    return;
                }
                int previous = (menuSel + (count - 1)) % count;
                itemTargetX = (short) (itemX + (menuItems[previous].getWidth() + menuItems[menuSel].getWidth()) / 2);
                menuAnim = 1;
                key = 0;
            }
        } else if (menuAnim == 1) {
            if (itemX != itemTargetX) {
                itemX += Math.max((itemTargetX - itemX) / 2, 1);
                return;
            }
            menuSel = (byte) ((menuSel + (count - 1)) % count);
            itemX = (short) (screenWidth / 2);
            menuAnim = 0;
        } else if (menuAnim == 2) {
            if (itemX != itemTargetX) {
                itemX -= Math.max((itemX - itemTargetX) / 2, 1);
                return;
            }
            menuSel = (byte) ((menuSel + 1) % count);
            itemX = (short) (screenWidth / 2);
            menuAnim = 0;
        } else if (menuAnim == 3) {
            // Rising in: 5 pixels per frame until at or above 116, then settled at 111.
            if (itemY <= 116) {
                itemY = 111;
                menuAnim = 0;
                return;
            }
            itemY -= 5;
        } else if (menuAnim == 4) {
            if (itemY < screenHeight) {
                itemY += 5;
                return;
            }
            itemY = (short) screenHeight;
            menuAction();
        }
    }

    /**
     * Main page: the right soft key or entry 4 asks to quit; 0 help, 1 continue (a save goes to
     * the intro with its theme and level, otherwise a notice), 2 new game (a confirmation first
     * when a save exists), 3 options, 5 info page, 6 shop. Options: right soft key saves and
     * returns, 0 and 1 toggle vibration and sound, 2 opens languages. Languages: the left soft key
     * applies the selection.
     */
    private void menuAction() {
        if (menuPage == 0) {
            if (softKey != 2 && menuSel != 4) {
                if (menuSel == 0) {
                    nextScreen = 7;
                } else if (menuSel == 1) {
                    theme = 0;
                    level = 0;
                    if (Constants.MENU_START_ITEMS[0] == 1 && MainClass.instance.savedTheme != -1) {
                        theme = (byte) MainClass.instance.savedTheme;
                        level = (byte) MainClass.instance.savedLevel;
                        nextScreen = 3;
                    } else {
                        nextScreen = 14;
                        confirmMode = 2;
                    }
                } else if (menuSel == 2) {
                    if (Constants.MENU_START_ITEMS[0] == 1 && MainClass.instance.savedTheme != -1) {
                        nextScreen = 14;
                        confirmMode = 1;
                    } else {
                        nextScreen = 127;
                    }
                } else if (menuSel == 3) {
                    openMenu((byte) 1);
                } else if (menuSel == 5) {
                    nextScreen = 13;
                } else if (menuSel == 6) {
                    nextScreen = 9;
                }
            } else {
                nextScreen = 14;
                confirmMode = 0;
            }
        } else if (menuPage == 1) {
            if (softKey == 2) {
                MainClass.instance.save((byte) 0);
                openMenu((byte) 0);
            } else if (menuSel == 0) {
                // ~v & 1 turns 0 into 1 and 1 into 0.
                MainClass.instance.vibrationOn = (byte) (~MainClass.instance.vibrationOn & 1);
                buildMenu((byte) 127);
            } else if (menuSel == 1) {
                MainClass.instance.soundOn = (byte) (~MainClass.instance.soundOn & 1);
                stopSound();
                buildMenu((byte) 127);
            } else if (menuSel == 2) {
                openMenu((byte) 2);
            }
        } else if (menuPage == 2) {
            if (softKey == 1) {
                // menuSel counts only available languages; walking the slots turns it back into a
                // slot index.
                int index = -1;
                for (byte i = 0; i < languageAvailable.length; i++) {
                    if (languageAvailable[i] == 1) {
                        index++;
                    }
                    if (index == menuSel) {
                        language = i;
                        break;
                    }
                }
                selectLanguageFile();
            }
            // Labels are re-rendered in the chosen language, or rebuilt unchanged when backing
            // out.
            loadMenuLabels();
            if (languageChosen == 0) {
                languageChosen = 1;
                openMenu((byte) 0);
            } else {
                openMenu((byte) 1);
            }
        }
        softKey = 0;
    }

    /**
     * Bubble sort of drawOrder pairs by screen y, so cars lower on screen are drawn later and
     * overlap those above.
     */
    private static void sortDrawOrder() {
        if (drawCount > 1) {
            for (int pass = 0; pass < drawCount; pass++) {
                for (int i = 0; i < drawCount - 1; i++) {
                    if (drawOrder[i * 2] > drawOrder[(i + 1) * 2]) {
                        for (int field = 0; field < 2; field++) {
                            short swap = drawOrder[i * 2 + field];
                            drawOrder[i * 2 + field] = drawOrder[(i + 1) * 2 + field];
                            drawOrder[(i + 1) * 2 + field] = swap;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * A soft key pauses a running race; while paused it resumes (option 0) or closes with a wipe
     * to the main menu (option 1). Keys 2 and 8 move the selection.
     */
    private void updatePause() {
        if (key != -6 && key != -7) {
            if (key == 50 && pauseState != 0 && pauseSel != 0) {
                pauseSel = 0;
                key = 0;
                return;
            }
            if (key == 56 && pauseState != 0 && pauseSel != 1) {
                pauseSel = 1;
                key = 0;
            }
            return;
        }
        if (pauseState == 0) {
            pauseState = -1;
            pauseSel = 0;
        } else {
            if (pauseSel != 0) {
                startWipe((byte) 1);
                nextScreen = 1;
                returnMenuPage = 0;
                pauseState = 0;
            }
            pauseState = 0;
        }
        key = 0;
    }

    /**
     * Per-frame update. A pending screen change waits for the wipe to end and takes the whole
     * tick. The splash starts its music on frame 5 and moves on after 100 frames, about 8.5
     * seconds at 85 ms per frame.
     */
    private synchronized void tick() {
        if (nextScreen != 0 && wipeStep == 0) {
            setScreen(nextScreen);
            nextScreen = 0;
            return;
        }
        if (pauseState == 0) {
            frame++;
            if (frame == 0) {
                frame = 5000;
            }
        }
        if (frame % 20 == 0) {
            // Every 20 frames light 0 is set to full brightness again.
            DeviceControl.setLights(0, 100);
        }
        if (screen == 6) {
            if (frame == 5) {
                playSound(introPlayer, introSound, (byte) 1);
            }
            if (frame > 100) {
                nextScreen = 127;
            }
            return;
        }
        if (screen == 2) {
            if (loadStep == 0) {
                nextScreen = 127;
                return;
            }
            loadNext();
        } else {
            if (screen == 1) {
                updateMenu();
                return;
            }
            if (screen == 7) {
                updateHelp();
                return;
            }
            if (screen == 9) {
                updateShop();
                return;
            }
            if (screen == 8) {
                updateCarSelect();
                return;
            }
            if (screen == 3) {
                updateLevelIntro();
                return;
            }
            if (screen == 4) {
                updatePause();
                // updatePause runs first, so a pause key stops this tick's race update.
                if (raceState == 0 && pauseState == 0 && wipeStep == 0) {
                    updateRace();
                }
                return;
            }
            if (screen == 13) {
                slidePanel();
                if (key == -7) {
                    softKey = 2;
                    nextScreen = 1;
                    returnMenuPage = 0;
                    key = 0;
                }
                return;
            }
            if (screen == 14) {
                slidePanel();
                if (key != -6 && key != -5) {
                    if (key == -7) {
                        softKey = 2;
                        nextScreen = 1;
                        returnMenuPage = 0;
                        key = 0;
                    }
                } else {
                    // Confirm: mode 1 goes to car select, mode 0 quits, mode 2 ignores the key.
                    if (confirmMode != 0) {
                        if (confirmMode == 1) {
                            softKey = 1;
                            nextScreen = 8;
                            key = 0;
                        }
                        return;
                    }
                    softKey = 1;
                    MainClass.quit();
                }
            }
        }
    }

    /**
     * Once the slide reaches step 8 the keys act: 4 and 6 pick the other theme and run the slide
     * back; the left soft key starts a new game at level 0 and difficulty 0 with a random start
     * and saves the theme; the right one returns to the menu. With the slide back at 0 the pending
     * theme is applied, its car frames loaded and the slide runs forward.
     */
    private void updateCarSelect() {
        panelY -= 30;
        if (panelY < 0) {
            panelY = 0;
        }
        if (slideStep == 8) {
            if (key == 52) {
                pendingTheme = (byte) (theme - 1);
                if (pendingTheme < 0) {
                    pendingTheme = 1;
                }
                slideDir = -1;
                key = 0;
            } else if (key == 54) {
                pendingTheme = (byte) (theme + 1);
                if (pendingTheme > 1) {
                    pendingTheme = 0;
                }
                slideDir = -1;
                key = 0;
            } else {
                if (key != -7) {
                    if (key == -6) {
                        softKey = 1;
                        nextScreen = 127;
                        key = 0;
                        MainClass.instance.playerBlockX = (byte) randomInt(14);
                        MainClass.instance.playerBlockY = (byte) randomInt(29);
                        MainClass.instance.targetSide = (byte) randomInt(1);
                        level = 0;
                        MainClass.instance.savedLevel = level;
                        MainClass.instance.difficulty = 0;
                        MainClass.instance.savedTheme = theme;
                        MainClass.instance.save((byte) 0);
                    }
                    return;
                }
                softKey = 2;
                nextScreen = 1;
                returnMenuPage = 0;
                key = 0;
            }
        } else if (slideStep == 0) {
            theme = pendingTheme;
            slideDir = 1;
            if (theme == 0) {
                carSprites.loadFrames("/mini/Resources/cars.bin", (short) 12, (byte) 7);
                return;
            }
            carSprites.loadFrames("/mini/Resources/mini_rosa.bin", (short) 12, (byte) 28);
        }
    }

    /**
     * Works like updateHelp over 4 pages, but on the last page the left soft key opens the shop
     * link, and the left button shows only there.
     */
    private void updateShop() {
        slidePanel();
        if (pageX == pageTargetX) {
            if (pageX == -screenWidth) {
                pageIndex += pageStep;
                pageStep = 0;
                pageX = (short) (screenWidth * 2);
                pageTargetX = (short) (screenWidth / 2);
                return;
            }
            if (key == -6 && pageIndex == 3) {
                softKey = 1;
                key = 0;
                openShopLink();
                return;
            }
            if (key == -7) {
                softKey = 2;
                nextScreen = 1;
                returnMenuPage = 0;
            } else if (key == 50 && pageIndex != 0) {
                pageStep = -1;
                pageX = (short) (screenWidth / 2);
                pageTargetX = (short) -screenWidth;
                showLeftButton = 0;
            } else {
                if (key != 56 || pageIndex >= 3) {
                    return;
                }
                pageStep = 1;
                pageX = (short) (screenWidth / 2);
                pageTargetX = (short) -screenWidth;
                if (pageIndex == 2) {
                    showLeftButton = 1;
                }
            }
            key = 0;
        }
    }

    /**
     * Asks the platform to open the shop page, then quits whether or not that worked.
     */
    private static void openShopLink() {
        try {
            MainClass.instance.platformRequest("http://mobile.publisher.example/index.php?dsd=DSD_ID&idg=GAME_ID");
        } catch (Exception e) {}
        MainClass.quit();
    }

    /**
     * The right soft key returns to the menu, the left one starts the race.
     */
    private void updateLevelIntro() {
        if (key == -7) {
            softKey = 2;
            nextScreen = 1;
            returnMenuPage = 0;
            key = 0;
            return;
        }
        if (key == -6) {
            softKey = 1;
            nextScreen = 127;
            key = 0;
        }
    }

    // Random value between 0 and max inclusive
    public static int randomInt(int max) {
        int roll;
        int value;
        // Values are not equally likely: randomInt(10) divides a 0-99 roll by 9, so 0-9 take 9
        // rolls each and 10 takes rolls 90-99; randomInt(1) gives 0 and 1 evenly, and
        // randomInt(100) is uniform over 0-99 and never 100.
        if ((value = (roll = Math.abs(random.nextInt()) % 100) / (101 / (max + 1))) > max) {
            value = max;
        }
        return value;
    }

    /**
     * Busy-waits until 85 ms have passed since the last frame, updates, paints synchronously, then
     * schedules itself on the event thread; scheduling stops once MainClass.instance is null.
     */
    public final void run() {
        do {
            now = System.currentTimeMillis();
        } while (now < lastFrameTime + 85L);
        lastFrameTime = now;
        tick();
        repaint();
        serviceRepaints();
        if (MainClass.instance != null) {
            Display.getDisplay(MainClass.instance).callSerially(this);
        }
    }

    /**
     * Filled box with a 1-pixel black border and centred text.
     */
    private void drawTextBox(String text, Graphics graphics, int background, int foreground, short width, short x, short y) {
        graphics.setColor(0);
        graphics.fillRect(x - 1, y - 1, width + 2, 18);
        graphics.setColor(background);
        graphics.fillRect(x, y, width, 16);
        graphics.setColor(foreground);
        graphics.setFont(textFont);
        graphics.drawString(text, (width >> 1) + x, y + 3, 17);
    }

    /**
     * After the canvas returns, headers, HUD and the full map are repainted; frame restarts except
     * on the race and car select screens.
     */
    protected final void showNotify() {
        if (screen != 4 && screen != 8) {
            frame = 0;
        }
        headerDrawn = 0;
        hudDirty = 1;
        fullRedraw = true;
    }

    /**
     * Stops and deallocates the music player and stops the sound; if that throws, both references
     * are dropped.
     */
    private static void stopSound() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.deallocate();
            }
            if (currentSound != null) {
                currentSound.stop();
            }
            return;
        } catch (Exception e) {
            currentPlayer = null;
            currentSound = null;
            return;
        }
    }

    // Font 0 is the small font, any other value the big one
    private static int textWidth(String text, byte font) {
        // Sum of glyph advances plus 1, using the same byte-to-glyph mapping as the drawing code
        // for the chosen font.
        byte[] bytes = text.getBytes();
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            short code;
            short glyph;
            if ((code = (short) bytes[i]) < 0) {
                if (font == 0) {
                    glyph = (short) ((smallFontMap[code + 256 - 161] + 256) % 256);
                } else {
                    glyph = (short) ((bigFontMap[code + 256 - 192] + 256) % 256);
                }
            } else {
                glyph = (short) (code - 32);
            }
            if (font == 0) {
                width += smallFontWidths[glyph];
            } else {
                width += bigFontWidths[glyph];
            }
        }
        return width + 1;
    }

    /**
     * Decides the police's next manoeuvre. On a node crossing with a route match: a route row with
     * [9] set ends the chase, and the police turns round when it faces opposite the player
     * (angleDiff 96), else follows its own route after 4 ticks; otherwise it copies the route's
     * turn at once unless that side's sensor bits are set while hasFront() is true. With no match
     * it follows its own route. Between crossings it copies the player's brake in chase mode and
     * mirrors each new pending player turn.
     */
    private void updatePoliceTurns(byte moved) {
        policeRoute = findPoliceRoute();
        boolean turning = police.hasFront();
        if (moved != 0) {
            if (policeRoute != -1) {
                if (police.route[policeRoute][9] != 0) {
                    policeChase = -1;
                    if (angleDiff(police.angle, player.angle) != 96) {
                        policeCommand = 0;
                        policeCommandDelay = 4;
                        return;
                    }
                    policeCommand = 3;
                    policeCommandDelay = 2;
                } else {
                    if (police.route[policeRoute][2] == 1 && ((sensorBits >> 6 & 3) == 0 || !turning)) {
                        policeCommand = 2;
                    } else if (police.route[policeRoute][2] == 2 && ((sensorBits >> 4 & 3) == 0 || !turning)) {
                        policeCommand = 1;
                    }
                    lastPlayerTurn = -1;
                    player.nextState = -1;
                    policeCommandDelay = 0;
                }
                return;
            }
            policeCommand = 0;
            policeCommandDelay = 4;
            policeChase = -1;
        } else {
            if (policeChase == 0 && player.braking != 0) {
                police.pressBrake();
                policeBraking = 1;
            }
            if (lastPlayerTurn != player.nextState) {
                if (policeRoute != -1) {
                    if (player.nextState == 2 && ((sensorBits >> 6 & 3) == 0 || !turning)) {
                        policeCommand = 2;
                    } else if (player.nextState == 1 && ((sensorBits >> 4 & 3) == 0 || !turning)) {
                        policeCommand = 1;
                    } else if (player.nextState == 3 && turning) {
                        policeCommand = 3;
                    }
                    policeCommandDelay = 0;
                }
                lastPlayerTurn = player.nextState;
            }
        }
    }

    /**
     * Renders text into a new transparent image in the small font, in the colour currently set in
     * smallFont.palettes[0]; callers set 3 or 4 first.
     */
    private Image renderText(String text) {
        byte[] bytes = text.getBytes();
        int width = textWidth(text, (byte) 0);
        int x = 0;
        Image image = DirectUtils.createImage(width, smallFont.sizes[1], 0);
        short[] glyphPixels = new short[smallFont.sizes[0] * smallFont.sizes[1]];
        DirectGraphics graphics = DirectUtils.getDirectGraphics(image.getGraphics());
        for (int i = 0; i < text.length(); i++) {
            short code;
            short glyph;
            if ((code = (short) bytes[i]) < 0) {
                glyph = (short) ((smallFontMap[code + 256 - 161] + 256) % 256);
            } else {
                glyph = (short) (code - 32);
            }
            smallFont.decodeFrame(glyphPixels, glyph);
            graphics.drawPixels(glyphPixels, true, 0, smallFont.sizes[0], x, 0, smallFont.sizes[0], smallFont.sizes[1], 0, 4444);
            x += smallFontWidths[glyph];
        }
        return image;
    }

    /**
     * Called when the player crosses a node: each collected spawn entry tied to that node whose
     * SPAWN_SIDES code equals direction may spawn. Kind 3 entries spawn the police with chance 20
     * + 2 x difficulty + 5 x level percent, only after more than 5 shown units of the level and
     * when none is loaded; difficulty 4 at level 2 gives 38. Other entries spawn traffic from a
     * base of 40.
     */
    private void spawnAtNode(int node, byte direction) {
        for (int i = 0; i < spawnPointCount; i++) {
            int offset = spawnPoints[i * 3 + 2];
            byte spawnSide = Constants.SPAWN_SIDES[trackData[offset + 1] & 3];
            if ((trackData[offset + 1] >> 2 & 0x3f) == node && spawnSide == direction) {
                if ((trackData[offset + 2] & 7) == 3) {
                    int chance = 20 + (MainClass.instance.difficulty << 1);
                    // Elapsed shown units are the full time plus 1 minus the shown time left.
                    if (randomInt(100) < chance + 5 * level && Constants.LEVEL_TIMES[level] + 1 - (timeLeft >> 8) > 5
                            && police.loaded == 0) {
                        police.initAi(spawnPoints[i * 3], spawnPoints[i * 3 + 1], offset);
                        police.reset();
                        resetPolice();
                    }
                } else {
                    int chance = 40 + (MainClass.instance.difficulty << 1);
                    if (randomInt(100) < chance + 5 * level) {
                        // index holds the record offset, so one record never has two actors at
                        // once. A new actor takes the first free one.
                        int present = 0;
                        for (int a = 0; a < actorCount; a++) {
                            if (actors[a].index == offset) {
                                present = 1;
                                break;
                            }
                        }
                        if (present != 1) {
                            for (int a = 0; a < actorCount; a++) {
                                if (actors[a].index == 0) {
                                    actors[a].spawn(spawnPoints[i * 3], spawnPoints[i * 3 + 1], offset);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
