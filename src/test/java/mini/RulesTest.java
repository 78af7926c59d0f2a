/*
 * Pauses one race for the whole class and calls Game's private steps directly under the Game lock,
 * testing the pickup choice, the police route search, police and player collisions, and
 * SpriteSheet decoding. The race is shared, so tests set the fields they rely on.
 */
package mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the race jobs, run as Game's own steps on a paused race. */
public class RulesTest
{
    @BeforeClass
    public static void pausedRace()
    {
        Phone.startRace();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Game.pauseState != 0);
    }

    /** The type of the pickup that spawnItem places, or -1. */
    static int spawnedType()
    {
        Arrays.fill(Game.items, (short) 0);
        Game.itemSpawnPending = true;
        Phone.call("spawnItem");
        // Each of the 25 slots takes five shorts; a negative fifth short marks the placed pickup,
        // with its type in the low four bits.
        for (int slot = 0; slot < 25; slot++)
            if (Game.items[slot * 5 + 4] < 0)
                return Game.items[slot * 5 + 4] & 0xf;
        return -1;
    }

    @Test
    public void pickupChoiceStepsPastEmptyStockAndGivesRepairOnlyToADamagedCar()
    {
        // Only type 4 is in stock: at 300 health the car gets the repair, while at 1000 the choice
        // passes it by and lands on type 5.
        Arrays.fill(Game.itemStock, (byte) 0);
        Game.itemStock[4] = 9;
        Game.player.health = 300;
        assertEquals("repair for a damaged car", 4, spawnedType());
        Game.player.health = 1000;
        assertEquals("no repair above 500", 5, spawnedType());
        Game.player.health = 1000;
    }

    /**
     * Sets block x, block y (indexes 7, 8) and node (index 0) of a route row, as turnAt reads
     * them.
     */
    static void row(int[] row, int blockX, int blockY, int node)
    {
        row[7] = blockX;
        row[8] = blockY;
        row[0] = node;
    }

    @Test
    public void thePoliceMatchesThePlayersNodeElseTheNewestTrailNode() throws Exception
    {
        // invoke takes null, so findPoliceRoute is static; it returns a route row and sets
        // policeChase.
        java.lang.reflect.Method find = Game.class.getDeclaredMethod("findPoliceRoute");
        find.setAccessible(true);
        Racer police = Game.police, player = Game.player;
        // Police rows 0 and 1 are nodes 1 and 2 of block (5, 5); the player stands on node 2, so
        // row 1 comes back with policeChase 0.
        police.routeLength = 2;
        row(police.route[0], 5, 5, 1);
        row(police.route[1], 5, 5, 2);
        player.routeIndex = 0;
        row(player.route[0], 5, 5, 2);
        assertEquals(1, ((Number) find.invoke(null)).intValue());
        assertEquals("on the player's node", 0, Game.policeChase);

        // With the player off the route, the search goes to recentNodes: node 1 at offset 6
        // matches row 0, node 2 at 12 row 1, and offset 6 counts as newer, giving 0 and
        // policeChase 1.
        row(player.route[0], 9, 9, 0);
        Arrays.fill(Game.recentNodes, 0);
        System.arraycopy(new int[] {5, 5, 1}, 0, Game.recentNodes, 6, 3);
        System.arraycopy(new int[] {5, 5, 2}, 0, Game.recentNodes, 12, 3);
        assertEquals("the newer trail node wins", 0, ((Number) find.invoke(null)).intValue());
        assertEquals("route index plus one", 1, Game.policeChase);

        Arrays.fill(Game.recentNodes, 0);
        assertEquals(-1, ((Number) find.invoke(null)).intValue());
        assertEquals(-1, Game.policeChase);
    }

    /** Puts the police dx, dy px from the player, both heading right, and lets them collide. */
    static void collide(int dx, int dy)
    {
        Racer police = Game.police, player = Game.player;
        police.reset();
        police.mode = 3;
        police.angle = player.angle = 0;
        // COLLISION_SIZES[1] is the half length 6, shifted into the position units that dx << 8
        // also uses.
        police.offsetX = player.offsetX = Constants.COLLISION_SIZES[1] << 8;
        police.offsetY = player.offsetY = 0;
        police.posX = player.posX + (dx << 8);
        police.posY = player.posY + (dy << 8);
        player.state = police.state = 0;
        police.speed = player.speed = 3840;
        player.health = 1000;
        Game.hitFlash = -1;
        Game.activeItem = -1;
        Phone.call("updatePoliceRelative");
        Phone.call("checkPlayerCollision");
    }

    @Test
    public void aSideHitDamagesTheFrontAndRearHitsOnlySlow()
    {
        Racer police = Game.police, player = Game.player;
        collide(0, 3);
        assertEquals("side, below", 2, player.sparkKind);
        assertTrue("damage", player.health < 1000);
        collide(0, -3);
        assertEquals("side, above", 1, player.sparkKind);
        // The police 6 px ahead only slows the player, 3840 to 3360; 6 px behind slows the police
        // to 2/8, 960.
        collide(6, 0);
        assertEquals("the police ahead", 3, player.sparkKind);
        assertEquals("no damage", 1000, player.health);
        assertEquals("the player slows", 3840 * 7 / 8, player.speed);
        collide(-6, 0);
        assertEquals("the police behind", 4, player.sparkKind);
        assertEquals("the police slows", 3840 * 2 / 8, police.speed);
        collide(0, 20);
        assertEquals("apart", 1000, player.health);
    }

    @Test
    public void aSheetWithoutAGridKeepsEveryFrameAndBytePixelsDrawWholeImages()
    {
        // Frame 1 of 4 x 2 two-bit pixels is two bytes, the pair after frame 0: {3, 4}.
        SpriteSheet packed = new SpriteSheet(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}), null, (short) 2,
                new byte[] {0}, new boolean[] {false}, (byte) 8, new short[] {4, 2});
        assertArrayEquals("2-bit frames one after another", new byte[] {3, 4}, packed.pixelData[1]);
        SpriteSheet bytes = new SpriteSheet(new ByteArrayInputStream(new byte[] {1, 1, 1, 1}), null, (short) 1,
                new byte[] {0}, new boolean[] {false}, (byte) 2, new short[] {2, 2});
        int[] argb = new int[4];
        // argb[3] >>> 24 is the alpha of the bottom-right pixel; 255 shows it was drawn opaque.
        bytes.images[0].getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertEquals("the last pixel drawn", 255, argb[3] >>> 24);
    }
}
