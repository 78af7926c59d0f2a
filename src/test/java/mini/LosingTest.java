/*
 * Loses two races, first by the clock and then by health, and checks that each returns to the menu
 * and lowers the difficulty by 2.
 */
package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LosingTest
{
    @Test
    public void runningOutOfTimeOrHealthReturnsToTheMenuWithTheDifficultyDown()
    {
        Phone.startRace();
        // A timeLeft of 300 runs out quickly, ending the race in raceState 2.
        Phone.set(Game.class, "timeLeft", 300);
        Phone.waitFor("out of time", () -> Game.instance.raceState == 2);
        Phone.waitForMenu();
        assertEquals(-2, MainClass.instance.difficulty);
        Phone.pick(1);
        Phone.waitForScreen(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the race", () -> Phone.screen() == 4 && Game.instance.raceState == 0);
        Game.player.health = 0;
        Phone.waitFor("the wreck", () -> Game.crashTimer >= 0);
        // Holding the Game lock keeps ticks out while drawCrash is called directly.
        synchronized (Game.instance)
        {
            // Extra paints between two ticks carry the explosion past its last frame.
            while (Game.crashTimer <= 12)
                Phone.call("drawCrash");
        }
        Phone.waitFor("wrecked", () -> Game.instance.raceState == 3);
        Phone.waitForMenu();
        assertEquals(-4, MainClass.instance.difficulty);
    }
}
