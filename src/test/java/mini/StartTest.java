/*
 * Starts the MIDlet under a locale it has no language for. It checks that splash and loading lead
 * to the main menu in language 0, with the label and item images sized for English.
 */
package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startPassesSplashAndLoadingToTheMainMenuInEnglishForAnUnknownLocale()
    {
        // Set before start so the MIDlet reads this locale, which falls back to language 0.
        System.setProperty("microedition.locale", "ja");
        Phone.start();
        Phone.waitForScreen(2);
        Phone.waitForMenu();
        assertNotNull("the loading steps ran", Game.hudSprites);
        assertEquals(0, Game.language);
        Image[] labels = (Image[]) Phone.get(Game.instance, "menuLabels");
        // 7 main entries, 3 options, the 2 available languages and 2 value labels
        assertEquals(14, labels.length);
        // Each entry has a normal and a selected image, so 6 entries give 12.
        Image[] items = (Image[]) Phone.get(Game.instance, "menuItems");
        assertEquals("6 entries, shop hidden in English, normal and selected", 12, items.length);
    }
}
