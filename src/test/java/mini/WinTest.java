/*
 * Starts a race and drives to the target, then checks the win, the return to screen 3 and the
 * raised level, saved level and difficulty.
 */
package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinTest
{
    @Test
    public void collectingTheTargetAndReachingTheTargetWinsLevelOne()
    {
        Phone.startRace();
        Phone.driveToTarget();
        assertEquals("the start block's target was on the way", 0, Game.targetsLeft);
        // raceState 4 is the win this test waits for.
        Phone.waitFor("the win", () -> Game.instance.raceState == 4);
        Phone.waitForScreen(3);
        assertEquals(1, Game.level);
        assertEquals("saved", 1, MainClass.instance.savedLevel);
        assertEquals("difficulty up", 2, MainClass.instance.difficulty);
    }
}
