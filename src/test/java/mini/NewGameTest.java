/*
 * Starts a new game with the pink car and checks that passing the car select saves theme 1 and
 * level 0; new game again over that save opens confirm mode 1, then the car select.
 */
package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void newGameSwitchesTheCarSavesAndStartsLevelOneAndAsksOverASave()
    {
        Phone.toMenu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(8);
        Phone.switchCar('6');
        // Switching to theme 1 points the car sheet at palette 28.
        assertEquals("the pink palette", 28, Game.carSprites.palettes[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(3);
        assertEquals("saved", 1, MainClass.instance.savedTheme);
        assertEquals(0, MainClass.instance.savedLevel);
        assertEquals(0, Game.level);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4);
        Phone.waitFor("the race", () -> Game.instance.raceState == 0);
        Phone.quitRace();
        Phone.pick(2);
        Phone.waitForScreen(14);
        assertEquals("over a save", 1, Game.confirmMode);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(8);
    }
}
