package mini;

import org.junit.Test;

public class QuitTest
{
    @Test
    public void quitAsksAndTheLeftSoftKeyQuits()
    {
        Phone.toMenu();
        Phone.pick(4);
        Phone.waitForScreen(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        // the right soft key on the main page asks too
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(14);
        Phone.press(Phone.LEFT_SOFT);
        // Quitting clears MainClass.instance.
        Phone.waitFor("the MIDlet to quit", () -> MainClass.instance == null);
    }
}
