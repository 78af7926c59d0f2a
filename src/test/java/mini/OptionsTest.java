/*
 * Toggles vibration and sound off on the options page and checks the labels, the music and the
 * record the right soft key writes.
 */
package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void vibrationAndSoundToggleAndTheRightSoftKeySaves() throws Exception
    {
        Phone.toMenu();
        Phone.pick(3);
        Phone.waitFor("the options", () -> Phone.number(Game.instance, "menuPage") == 1);
        Phone.waitForMenu();
        int width = ((Image[]) Phone.get(Game.instance, "menuItems"))[0].getWidth();
        // The left soft key toggles the selected entry, vibration first, turning its label from On
        // to Off.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("vibration off", () -> MainClass.instance.vibrationOn == 0);
        Phone.waitForMenu();
        // Off has one letter more than On, at five pixels a letter.
        assertEquals("Off is wider than On", width + 5,
                ((Image[]) Phone.get(Game.instance, "menuItems"))[0].getWidth());
        Phone.pick(1);
        Phone.waitFor("sound off", () -> MainClass.instance.soundOn == 0);
        // With sound off, the current player is gone or no longer STARTED.
        assertTrue("the music stopped", Game.currentPlayer == null || Game.currentPlayer.getState() != Player.STARTED);
        Phone.waitForMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main page", () -> Phone.number(Game.instance, "menuPage") == 0);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("HiScore", false).getRecord(1)));
        // Record 1 of the HiScore store starts with one byte and six ints; the vibration and sound
        // flags are the next two ints, read big-endian by DataInputStream.
        record.skip(1 + 6 * 4);
        assertEquals("vibration saved", 0, record.readInt());
        assertEquals("sound saved", 0, record.readInt());
    }
}
