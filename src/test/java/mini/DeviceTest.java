/*
 * Checks what the game sends to the device: backlight and menu music, race music, vibration on
 * hitting a wall, and the backlight off after quitting.
 */
package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class DeviceTest
{
    @Test
    public void backlightVibrationAndMusicGoToTheDevice()
    {
        Phone.toMenu();
        assertEquals("backlight on", 100, DeviceControl.lights);
        assertSame("the menu music", Game.menuPlayer, Game.currentPlayer);
        // From the main menu the left soft key opens the car select, where toRace takes over.
        Phone.press(Phone.LEFT_SOFT);
        Phone.toRace();
        assertSame("the race music", Game.gamePlayer, Game.currentPlayer);
        // a lane change to the left runs into the wall
        Phone.hold('4');
        Phone.waitFor("the wall", () -> DeviceControl.vibraUntil != 0);
        Phone.release('4');
        MainClass.quit();
        assertEquals("backlight off", 0, DeviceControl.lights);
    }
}
