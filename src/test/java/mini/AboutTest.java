package mini;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest
{
    @Test
    public void aboutShowsTheNameVersionAndVendorOfTheDescriptor()
    {
        Phone.toMenu();
        Phone.pick(5);
        Phone.waitForPages(13);
        assertEquals("Name: Mini Racer", Game.pageLines[0]);
        assertEquals("Version: 1.0.0", Game.pageLines[1]);
        assertEquals("Mini", Game.pageLines[3]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }
}
