/*
 * Opens options, then the language page, picks entry 1 (Spanish) and checks that the main menu
 * labels are rebuilt in the new language.
 */
package mini;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void theLanguagePageListsEnglishAndSpanishAndAChoiceReloadsTheLabels()
    {
        Phone.toMenu();
        Image[] labels = (Image[]) Phone.get(Game.instance, "menuLabels");
        // Label widths are five pixels per letter plus one, so "Help" is 21 and "Ayuda" 26.
        assertEquals("Help", 4 * 5 + 1, labels[0].getWidth());
        // Entry 3 of the main page is options; entry 2 there opens the language page, menuPage 2.
        Phone.pick(3);
        Phone.waitForMenu();
        Phone.pick(2);
        Phone.waitFor("the language page", () -> Phone.number(Game.instance, "menuPage") == 2);
        Phone.waitForMenu();
        assertEquals("two languages shipped", 4, ((Image[]) Phone.get(Game.instance, "menuItems")).length);
        Phone.pick(1);
        Phone.waitFor("Spanish", () -> Game.language == 1);
        Phone.waitForMenu();
        labels = (Image[]) Phone.get(Game.instance, "menuLabels");
        assertEquals("Ayuda", 5 * 5 + 1, labels[0].getWidth());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main page", () -> Phone.number(Game.instance, "menuPage") == 0);
        Phone.waitForMenu();
        assertEquals("the shop entry shows in language 1", 14, ((Image[]) Phone.get(Game.instance, "menuItems")).length);
    }
}
