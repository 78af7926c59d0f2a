/*
 * Checks the main menu's selection: 6 steps forward, 4 back, wrapping over six entries, and key
 * code -5 opens the selected entry.
 */
package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void fourAndSixCycleTheEntriesAndFirePicksOne()
    {
        Phone.toMenu();
        assertEquals("new game first", 2, Phone.menuSel());
        Phone.press('6');
        Phone.waitFor("the slide", () -> Phone.menuSel() == 3);
        // From entry 3, four steps back pass entry 0 and wrap round to 5.
        for (int i = 0; i < 4; i++)
        {
            Phone.press('4');
            Phone.waitFor("the slide", () -> Phone.number(Game.instance, "menuAnim") == 0);
        }
        assertEquals("six entries wrap round", 5, Phone.menuSel());
        Phone.press('6');
        Phone.waitFor("the slide", () -> Phone.menuSel() == 0);
        Phone.press(-5);
        Phone.waitForScreen(7);
    }
}
