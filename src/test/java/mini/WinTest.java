package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinTest
{
    @Test
    public void collectingTheTargetAndReachingTheTargetWinsLevelOne()
    {
        Phone.startRace();
        Racer player = Game.player;
        int blockX = player.current[7];
        int blockY = player.current[8];
        // the start block's target lies on the road before the junction
        Phone.turnAt(blockX, blockY, 1, '4');
        assertEquals(0, Game.targetsLeft);
        // the target is node 0 of the block one up and one to the right, or to the left
        Phone.turnAt(blockX, blockY - 1, 6, MainClass.instance.targetSide == 0 ? '6' : '4');
        Phone.waitFor("the win", () -> Game.instance.raceState == 4);
        Phone.waitForScreen(3);
        assertEquals(1, Game.level);
        assertEquals("saved", 1, MainClass.instance.savedLevel);
        assertEquals("difficulty up", 2, MainClass.instance.difficulty);
    }
}
