/*
 * Opens the sixth main entry in language 1 and checks its line images and paging with the '8' key.
 * It also checks that the left soft key ends the MIDlet.
 */
package mini;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopTest
{
    @Test
    public void theShopShowsInLanguageOneWithFourPagesAndItsLinkQuits()
    {
        Phone.toMenu();
        Phone.chooseLanguage(1);
        Phone.pick(6);
        Phone.waitForPages(9);
        Image[] lines = (Image[]) Phone.get(Game.instance, "pageImages");
        assertEquals(8, lines.length);
        assertEquals("a shop image", 1, lines[2].getWidth());
        for (int page = 1; page < 4; page++)
        {
            // The lambda may only capture an effectively final local, so the counter is copied;
            // the three presses wait for pageIndex 1, 2 and 3 in turn.
            int next = page;
            Phone.press('8');
            Phone.waitFor("page " + page, () -> Phone.number(Game.instance, "pageIndex") == next);
        }
        Phone.press(Phone.LEFT_SOFT);
        // Quitting leaves MainClass.instance null.
        Phone.waitFor("the MIDlet to quit", () -> MainClass.instance == null);
    }
}
