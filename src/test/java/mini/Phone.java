package mini;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet suite in MicroEmulator's headless host, in this JVM, and drives it with keys.
 */
final class Phone
{
    /**
     * Key codes the emulator takes for the left and right soft keys; other keys go as their
     * characters.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts mini.MainClass from the built JAD, as the phone would. */
    static void start()
    {
        // --usesystemclassloader loads the MIDlet through this JVM's class loader, so the statics
        // the tests read and set are the MIDlet's own. --rms memory keeps record stores in memory,
        // not on disk.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                "target/mini-racer.jad", "mini.MainClass"});
        // Game.instance is set once the canvas exists.
        waitFor("the game canvas", () -> Game.instance != null);
    }

    static void press(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Each 200 ms pause lets the game's ticks see the key down, then up.
        sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(200);
    }

    static void hold(int keyCode)
    {
        // The key stays down until release is called.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static int screen()
    {
        return number(Game.instance, "screen");
    }

    /** Starts the MIDlet, skips the splash and waits for the main menu to settle. */
    static void toMenu()
    {
        start();
        waitFor("the splash", () -> screen() == 6 && number(Game.instance, "frame") > 5);
        press('5');
        waitForMenu();
    }

    /** Waits for the menu page to be built and risen, looking between ticks only. */
    static void waitForMenu()
    {
        waitFor("the menu", () -> {
            // Locking the Game reads the three fields between ticks, never halfway through one.
            synchronized (Game.instance)
            {
                return screen() == 1 && get(Game.instance, "menuItems") != null
                        && number(Game.instance, "menuAnim") == 0;
            }
        });
    }

    static int menuSel()
    {
        return number(Game.instance, "menuSel");
    }

    /** Moves the selection of the menu page to entry with 6, and picks it with the left soft key. */
    static void pick(int entry)
    {
        // Steps with 6 only, relying on the wrap; an entry the page lacks never matches, and the
        // loop never ends.
        while (menuSel() != entry)
        {
            press('6');
            waitFor("the menu to slide", () -> number(Game.instance, "menuAnim") == 0);
        }
        press(LEFT_SOFT);
    }

    /** A new game from the main menu: car select, level intro, then the race once it is on. */
    static void startRace()
    {
        toMenu();
        press(LEFT_SOFT);
        toRace();
    }

    /** From the car select: the left soft key, the level intro, then the race once it is on. */
    static void toRace()
    {
        waitForScreen(8);
        waitFor("the car select", () -> number(Game.class, "slideStep") == 8);
        press(LEFT_SOFT);
        waitForScreen(3);
        press(LEFT_SOFT);
        waitForScreen(4);
        waitFor("the race", () -> Game.instance.raceState == 0);
    }

    /**
     * Holds 4 (left) or 6 (right) from the crossing of the given node in the given block until the
     * car has turned to its new heading.
     */
    static void turnAt(int blockX, int blockY, int node, char key)
    {
        // current[7] and current[8] are the block, current[0] the node.
        waitFor("node " + node, () -> Game.player.current[7] == blockX && Game.player.current[8] == blockY
                && Game.player.current[0] == node);
        int from = Game.player.targetAngle;
        hold(key);
        // targetAngle must first change and angle then catch up, so the key is held through the
        // whole turn.
        waitFor("the turn", () -> Game.player.targetAngle != from && Game.player.angle == Game.player.targetAngle);
        release(key);
    }

    /** On the car select, once it has slid in: 4 or 6 switches from the blue to the pink car. */
    static void switchCar(char key)
    {
        waitFor("the car select", () -> number(Game.class, "slideStep") == 8);
        press(key);
        waitFor("the pink car", () -> number(Game.class, "theme") == 1
                && number(Game.class, "slideStep") == 8);
    }

    /** From the race: a soft key pauses, 8 picks quit to menu, the left soft key confirms. */
    static void quitRace()
    {
        press(LEFT_SOFT);
        waitFor("the pause menu", () -> Game.pauseState != 0);
        press('8');
        press(LEFT_SOFT);
        waitForMenu();
    }

    /** Options, language, then the language of the given entry; back on the main page. */
    static void chooseLanguage(int entry)
    {
        pick(3);
        waitForMenu();
        pick(2);
        waitFor("the language page", () -> number(Game.instance, "menuPage") == 2);
        waitForMenu();
        pick(entry);
        waitFor("the language", () -> Game.language == entry);
        waitForMenu();
        press(RIGHT_SOFT);
        waitFor("the main page", () -> number(Game.instance, "menuPage") == 0);
        waitForMenu();
    }

    /** Waits for a page screen (help, shop) to be built and its panel up. */
    static void waitForPages(int screen)
    {
        waitFor("screen " + screen, () -> screen() == screen && get(Game.instance, "pageImages") != null
                && number(Game.instance, "panelY") == 0);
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
        // Every wait gives up after 60 s, naming what it waited for.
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
            // A Class target reads a static field, so the receiver is null.
            Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static int number(Object target, String name)
    {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            field.set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs one of Game's own steps, as a tick would. */
    static Object call(String method)
    {
        try
        {
            // Steps are private instance methods without arguments.
            java.lang.reflect.Method step = Game.class.getDeclaredMethod(method);
            step.setAccessible(true);
            // The lock keeps the step from overlapping a tick.
            synchronized (Game.instance)
            {
                return step.invoke(Game.instance);
            }
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * From the start of level 1: the start block's target on the way, left at the junction, then
     * right or left at the next junction to node 0 of the target block.
     */
    static void driveToTarget()
    {
        int blockX = Game.player.current[7];
        int blockY = Game.player.current[8];
        turnAt(blockX, blockY, 1, '4');
        // targetSide 0 turns right at node 6, anything else turns left.
        turnAt(blockX, blockY - 1, 6, MainClass.instance.targetSide == 0 ? '6' : '4');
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
