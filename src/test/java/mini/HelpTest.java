/*
 * Opens help, checks its line images, then steps through all ten pages with 8 and back one with 2.
 */
package mini;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void helpHasTenPagesWithItemIconsTurnedWithTwoAndEight()
    {
        Phone.toMenu();
        Phone.pick(0);
        Phone.waitForPages(7);
        Image[] lines = (Image[]) Phone.get(Game.instance, "pageImages");
        // Ten pages of two lines each, as HELP_PAGE_LINES gives, make 20 images.
        assertEquals(20, lines.length);
        // IMAGE_SIZES holds {w, h} per frame, so index 68 is the width of frame 34, the first item
        // icon.
        assertEquals("an item icon", Constants.IMAGE_SIZES[68], lines[6].getWidth());
        for (int page = 1; page < 10; page++)
        {
            int next = page;
            Phone.press('8');
            Phone.waitFor("page " + page, () -> Phone.number(Game.instance, "pageIndex") == next);
        }
        // The test expects this 8 to leave the last page unchanged, so the 2 lands on page 8.
        Phone.press('8');
        Phone.press('2');
        Phone.waitFor("page 9 back to 8", () -> Phone.number(Game.instance, "pageIndex") == 8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }
}
