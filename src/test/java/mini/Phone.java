package mini;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet suite in MicroEmulator's headless host, in this JVM, and drives it with keys.
 */
final class Phone
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts mini.MainClass from the built JAD, as the phone would. */
    static void start()
    {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                "target/mini-racer.jad", "mini.MainClass"});
        waitFor("the game canvas", () -> Game.instance != null);
    }

    static void press(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(200);
    }

    static void hold(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static int screen()
    {
        return ((Number) get(Game.instance, "screen")).intValue();
    }

    /** Skips the splash and waits for the main menu to settle. */
    static void toMenu()
    {
        waitFor("the splash", () -> screen() == 6 && ((Number) get(Game.instance, "frame")).intValue() > 5);
        press('5');
        waitForMenu();
    }

    /** Waits for the menu page to be built and risen. */
    static void waitForMenu()
    {
        waitFor("the menu", () -> screen() == 1 && get(Game.instance, "menuItems") != null
                && ((Number) get(Game.instance, "menuAnim")).intValue() == 0);
    }

    static void waitForScreen(int screen)
    {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    interface Condition
    {
        boolean met();
    }

    static void waitFor(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.met())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static Object get(Object target, String name)
    {
        try
        {
            Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        } catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
