/*
 * Pauses a race with the right soft key and checks that 8 and 2 move the pause selection while the
 * clock stands still, that the left soft key resumes, that hiding the canvas pauses again, that a
 * MIDlet pause and restart keep the same Game, and that quit returns to the menu.
 */
package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest
{
    static int timeLeft()
    {
        return Phone.number(Game.class, "timeLeft");
    }

    @Test
    public void aSoftKeyOrHidingPausesAndTwoAndEightPickResumeOrQuit() throws Exception
    {
        Phone.startRace();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Game.pauseState != 0);
        int time = timeLeft();
        Phone.press('8');
        assertEquals(1, Game.pauseSel);
        Phone.press('2');
        assertEquals(0, Game.pauseSel);
        assertEquals("the race stands still", time, timeLeft());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the race again", () -> timeLeft() < time);
        Display display = Display.getDisplay(MainClass.instance);
        // Showing a Form takes the game canvas off the display, as an incoming call would.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause menu", () -> Game.pauseState != 0);
        Game game = Game.instance;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        midlet.startApp();
        assertSame("a resumed MIDlet keeps the race", game, Game.instance);
        // 8 selects the second entry, quit, and the left soft key confirms it.
        Phone.press('8');
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();
    }
}
