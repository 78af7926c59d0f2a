/*
 * Picks Continue (entry 1) twice: first with no save, where confirm screen 14 opens in mode 2,
 * then after a pink-car new game, where the level intro opens.
 */
package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueWithoutASaveSaysSoAndWithOneOpensTheSavedLevel()
    {
        Phone.toMenu();
        Phone.pick(1);
        Phone.waitForScreen(14);
        assertEquals("no saved game", 2, Game.confirmMode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.pick(2);
        Phone.waitForScreen(8);
        Phone.switchCar('4');
        Phone.toRace();
        Phone.quitRace();
        // The new game got past the car select, so this time entry 1 finds a save.
        Phone.pick(1);
        Phone.waitForScreen(3);
        // switchCar leaves theme 1, so theme 1 here came back from the save.
        assertEquals("the saved car", 1, Phone.number(Game.class, "theme"));
        assertEquals("the saved level", MainClass.instance.savedLevel, Game.level);
    }
}
