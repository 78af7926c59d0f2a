/*
 * Changes settings through the menus, quits the MIDlet, then starts a new MainClass in the same VM
 * and checks that language, vibration, sound, theme, level and the player's block position come
 * back as they were before quitting.
 */
package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedStateTest
{
    @Test
    public void theNextStartReadsBackWhatTheMenusChanged() throws Exception
    {
        Phone.toMenu();
        Phone.chooseLanguage(1);
        Phone.pick(3);
        Phone.waitForMenu();
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key on the third main entry's page turns vibration off; the wait runs
        // until MainClass shows vibrationOn as 0.
        Phone.waitFor("vibration off", () -> MainClass.instance.vibrationOn == 0);
        Phone.waitForMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main page", () -> Phone.number(Game.instance, "menuPage") == 0);
        Phone.pick(2);
        Phone.waitForScreen(8);
        Phone.switchCar('6');
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(3);
        // Kept so that, after the restart, the player's block position can be compared with the
        // one in play before quitting.
        int blockX = MainClass.instance.playerBlockX;
        MainClass.quit();
        Phone.sleep(500);
        // the next start, in a VM where Game's statics are as the class sets them
        Game.language = 0;
        // A new MainClass with its startApp called through the emulator's bridge stands for the
        // next launch, so the asserts below see only what startApp restores.
        new MainClass();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(1, Game.language);
        assertEquals(0, MainClass.instance.vibrationOn);
        assertEquals(1, MainClass.instance.soundOn);
        assertEquals(1, MainClass.instance.savedTheme);
        assertEquals(0, MainClass.instance.savedLevel);
        assertEquals(blockX, MainClass.instance.playerBlockX);
        // The restored game ends up on screen 6.
        Phone.waitFor("the restarted game", () -> Phone.screen() == 6);
    }
}
