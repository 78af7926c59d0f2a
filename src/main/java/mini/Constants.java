package mini;

/**
 * Every constant table of the game. Sizes are {w, h} for all frames of a sheet or {w0, h0, w1, h1,
 * ...} per frame, and must match the resource files; palettes are indexes into Game.paletteColors,
 * one for a whole sheet or one per frame.
 */
public interface Constants
{
    // Splash (topgam_total.bin): logo, subtitle, and the 32 x 32 tile repeated 4 x 4.
    short[] TOTAL_SIZES = {128, 40, 48, 16, 32, 32};
    /**
     * One palette per splash frame: logo, subtitle, tile.
     */
    byte[] TOTAL_PALETTES = {0, 1, 2};
    /**
     * The tile is drawn without transparency; logo and subtitle keep theirs.
     */
    boolean[] TOTAL_ALPHA = {true, true, false};

    // Fonts: 160 big glyphs on a 16 x 10 grid, 96 small ones on 16 x 6; widths a multiple of 4.
    short[] BIG_FONT_SIZE = {8, 10};
    /**
     * 16 x 10 = 160 cells, one per big glyph.
     */
    byte[] FONT_GRID = {16, 10};
    byte[] FONT_PALETTES = {5};
    boolean[] FONT_ALPHA = {true};
    /**
     * LanguageTest measures a label as 5 px per letter plus 1, so "Help" is 21 px wide.
     */
    short[] SMALL_FONT_SIZES = {4, 7};
    /**
     * 16 x 6 = 96 cells, one per small glyph.
     */
    byte[] SMALL_FONT_GRID = {16, 6};
    // Set to 3 (selected) or 4 at run time.
    byte[] SMALL_FONT_PALETTES = {3};

    boolean[] SPRITE_FLAGS = {true};
    short[] TILE_SIZES = {8, 8};
    boolean[] TILE_FLAGS = {false};

    // cars.bin: frames 0-11 the player, then FRAME_BASES by type: 1 and 2 traffic (2 frames each),
    // 3 the police (8 frames), 4 traffic (1 frame). All frames are 16 x 16.
    byte[] FRAME_BASES = {0, 12, 14, 16, 24};
    // Actor type to the frame that sizes its pixel buffer.
    byte[] TYPE_FRAME = {12, 12, 14, 16, 24};
    /**
     * {w, h} for all 25 frames, 0-24: 50 values.
     */
    short[] CAR_SIZES = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    /**
     * {x, y} per frame, 50 values; 8, 8 is the center of a 16 x 16 frame.
     */
    byte[] FRAME_ORIGINS = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * One palette per frame, 25 in all, grouped as in FRAME_BASES: 12 player, 2 + 2 traffic, 8
     * police, 1 traffic.
     */
    byte[] CAR_PALETTES = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 9, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8, 11};

    // car_modif.bin: 12 overlay frames for each of items 1, 2, 3 and 5, all 16 x 16.
    short[] CAR_MOD_SIZES = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    /**
     * One palette for all 48 overlay frames, which take 96 size values.
     */
    byte[] CAR_MOD_PALETTES = {16};
    /**
     * Indexed by item type: types 0 and 4 have no overlay (-1), and type 5 starts at frame 36.
     */
    byte[] ITEM_FRAME_BASE = {-1, 0, 12, 24, -1, 36};

    // sombras.bin: frames 0-3 under the player car, frame 4 the round shadow.
    short[] SHADOW_SIZES = {16, 8, 16, 8, 16, 8, 16, 8, 8, 4};
    byte[] SHADOW_PALETTES = {15};
    // Draw offsets: shadow frames 0-3, then items (24, 25) and markers (26, 27).
    byte[] SPRITE_OFFSETS = {0, 4, 0, 4, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 8};

    // imag_4bit.bin, 49 frames: see resources.md. No frame is larger than frame 44.
    short[] IMAGE_SIZES = {
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, // 0-8 arrows
            4, 4, 4, 4, 4, 4, // 9-11 sparks
            16, 16, 16, 16, // 12-13 hit flash
            6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, // 14-23 digits
            44, 16, 44, 16, // 24-25 arrow background
            16, 16, 24, 24, 32, 24, 32, 8, // 26-29 explosion
            6, 6, // 30 debris
            20, 20, // 31 wreck
            16, 24, 16, 24, // 32-33 start and target markers
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, // 34-39 item icons
            16, 16, // 40 target icon
            4, 4, 4, 4, 4, 4, // 41-43 skid marks
            42, 32, 42, 32, // 44-45 HUD background
            16, 16, 16, 16, // 46-47 theme badge
            8, 8}; // 48 message icon
    /**
     * One palette per frame, 49 in all; palette 13 is used only for the backgrounds 24-25 and
     * 44-45.
     */
    byte[] IMAGE_PALETTES = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
            13, 13, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 12, 12, 12};
    // Arrow frame for each of 4 quadrants x 5 probe angles (clamped to 16), and each frame's offset.
    byte[] ARROW_FRAMES = {0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 4, 3};
    /**
     * {x, y} for each of the 9 arrow frames 0-8.
     */
    byte[] ARROW_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Decor (medias.bin) and car select (selec.bin); frame 1 is the largest of the select sheet.
    short[] MEDIA_SIZES = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    byte[] MEDIA_PALETTES = {17};
    short[] SELECT_SIZES = {56, 40, 56, 40, 40, 24, 40, 24, 36, 16, 36, 16};
    byte[] SELECT_PALETTES = {18};

    // Sparks and skid marks by age, spark sides by heading, steering by speed step.
    byte[] EFFECT_FRAMES = {0, 0, 1, 1, 2, 2};
    /**
     * One entry per heading 0-11: 1 for headings 0-2 and 9-11, -1 for 3-8.
     */
    byte[] HEADING_LAYERS = {1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1, 1};
    /**
     * Seven speed steps, index 0-6.
     */
    byte[] STEER_RATES = {6, 7, 8, 9, 10, 11, 12};

    // Cars: {radius, half length} by mode or Actor type (0 player, 1, 2, 4 traffic, 3 police).
    short[] COLLISION_SIZES = {5, 6, 5, 6, 5, 6, 5, 6, 5, 6};
    // Direction codes 0-3 (right, left, up, down) as unit vectors times 16384, y down, and headings.
    int[] DIRECTION_VECTORS = {16384, 0, -16384, 0, 0, -16384, 0, 16384};
    /**
     * Headings for direction codes 0-3, the same values as TERRAIN_ANGLES.
     */
    byte[] SPAWN_SIDES = {0, 6, 3, 9};
    // Surfaces 1-4 are walls pushing toward these headings; a mirrored tile swaps 1 and 2.
    byte[] TERRAIN_ANGLES = {0, 6, 3, 9};
    byte[][] TERRAIN_SPARKS = {{0, 0, 1, 2}, {2, 1, 0, 0}, {0, 0, 2, 1}, {1, 2, 0, 0}};
    /**
     * 32 tile types; only 1 and 2, and 5 and 6, swap, so mapping a type twice gives it back.
     */
    byte[] MIRRORED_TILE_TYPES = {0, 2, 1, 3, 4, 6, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31};

    // Menus: main page, options, languages; the entry each opens on.
    byte[] MENU_COUNTS = {7, 3, 6};
    /**
     * The main page opens on entry 2, which MenuTest expects.
     */
    byte[] MENU_START_ITEMS = {2, 0, 0};
    /**
     * Ten help pages of 2 lines each give the 20 page images HelpTest counts.
     */
    byte[] HELP_PAGE_LINES = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    byte[] SHOP_PAGE_LINES = {2, 2, 2, 2};
    // {offset, length} of the three PNG images in shop.bin.
    short[] SHOP_IMAGE_RANGES = {0, 68, 68, 68, 136, 68};
    short[] LOADING_BAR_SIZE = {60, 6};
    /**
     * Covers each of 25 cells once; read as a 5 x 5 grid it runs along wrapping diagonals,
     * starting 0, 6, 12, 18, 24.
     */
    byte[] WIPE_ORDER = {0, 6, 12, 18, 24, 1, 7, 13, 19, 20, 2, 8, 14, 15, 21, 3, 9, 10, 16, 22, 4, 5, 11, 17, 23};

    // Levels 1-9.
    // Going straight on, a car passes a target in each block, so up to distance + 1 are on the way.
    short[] LEVEL_TIMES = {60, 60, 55, 55, 50, 50, 45, 45, 40};
    /**
     * Each level table has 9 entries, indexed by level 0-8.
     */
    byte[] LEVEL_TARGET_COUNTS = {1, 2, 2, 2, 3, 3, 3, 4, 4};
    /**
     * Every count stays within its level's distance + 1, so all targets can be on the way; level 8
     * has 4 targets at distance 3.
     */
    byte[] TARGET_DISTANCES = {1, 1, 1, 2, 2, 2, 3, 3, 3};
    byte[] LEVEL_WIN_BONUS = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    byte[] LEVEL_LOSS_PENALTY = {1, 1, 1, 1, 1, 1, 1, 1, 1};

    // Pickups: spawn chance by time since the last, thresholds by row, the type by situation and
    // column (types 0 time, 1-3 and 5 timed items, 4 repair), and the stock of each type.
    byte[] PICKUP_CHANCES = {0, 5, 10, 15, 20, 30, 40, 50, 60, 80};
    /**
     * Ten chances rising from 0 to 80, then three rows of five rising thresholds.
     */
    byte[] PICKUP_THRESHOLDS = {30, 50, 70, 85, 95, 20, 40, 60, 80, 90, 20, 40, 60, 75, 90};
    /**
     * Four situations of 6 columns each.
     */
    byte[][] PICKUP_TYPES = {{0, 1, 3, 5, 2, 4}, {2, 3, 1, 0, 5, 4}, {4, 4, 1, 0, 2, 3}, {0, 0, 1, 5, 3, 4}};
    /**
     * Indexed by pickup type 0-5.
     */
    byte[] PICKUP_STOCK = {5, 3, 3, 3, 3, 3};
}
