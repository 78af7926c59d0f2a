/*
 * Wins level index 8, the last, by driving to its target, then checks screen 5 and that 5 after
 * its fifth frame opens the menu.
 */
package mini;

import org.junit.Test;

public class EndTest
{
    @Test
    public void winningTheNinthLevelShowsTheEndThenAKeyTheMenu()
    {
        Phone.startRace();
        // as after eight levels won
        Game.level = 8;
        Phone.driveToTarget();
        Phone.waitForScreen(5);
        Phone.waitFor("the end screen", () -> Phone.number(Game.instance, "frame") > 5);
        Phone.press('5');
        Phone.waitForMenu();
    }
}
