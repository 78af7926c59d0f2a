/*
 * With only type 5 in stock, waits for a jump pickup to become active, fires it with 5, and sees
 * the car rise in state 6 and land in state 0.
 */
package mini;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ItemsTest
{
    @Test
    public void aJumpItemSpawnsAheadIsCollectedAndFiveJumps()
    {
        Phone.startRace();
        // only jump items left in stock: every pickup that spawns is one
        Arrays.fill(Game.itemStock, (byte) 0);
        Game.itemStock[5] = 9;
        Phone.waitFor("the jump item", () -> Game.activeItem == 5);
        // A collected item runs on a timer of at most 2560.
        assertTrue("timed", Game.itemTimer > 0 && Game.itemTimer <= 2560);
        Phone.press('5');
        Phone.waitFor("the jump", () -> Game.player.state == 6 && Game.player.altitude > 0);
        Phone.waitFor("the landing", () -> Game.player.state == 0);
    }
}
