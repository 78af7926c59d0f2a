/*
 * Drives the player from the start of a race: top speed, a left turn at node 1 of the block to the
 * right, into the block above, then a U-turn with 0 and the brake on 8.
 */
package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest
{
    @Test
    public void carSpeedsUpCrossesIntoTheNextBlockAndTurnsLeftAtTheJunction()
    {
        Phone.startRace();
        Racer player = Game.player;
        int blockX = player.current[7];
        int blockY = player.current[8];
        Phone.waitFor("top speed", () -> player.speed == 3840);
        // right, over the block edge, then left at the junction onto the road north
        Phone.turnAt(blockX + 1, blockY, 1, '4');
        assertEquals("heading up", 48, player.angle);
        Phone.waitFor("the block above", () -> player.current[8] == blockY - 1);
        assertEquals(blockX + 1, player.current[7]);
        // posY carries 8 fraction bits, so after the shift it must lie within 128 of camY.
        assertTrue("the camera follows", Math.abs((player.posY >> 8) - Game.camY) < 128);
        Phone.press('0');
        Phone.waitFor("the U-turn", () -> player.angle == 144);
        Phone.hold('8');
        Phone.waitFor("the brake", () -> player.speed < 3000);
        Phone.release('8');
    }
}
