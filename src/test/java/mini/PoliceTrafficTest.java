/*
 * Starts a race and waits for a traffic car to appear among the actors and move, then for the
 * police to be loaded and move.
 */
package mini;

import org.junit.Test;

public class PoliceTrafficTest
{
    /**
     * Returns the first actor whose index is not 0, or null when there is none.
     */
    static Actor traffic()
    {
        for (Actor actor : Game.actors)
            if (actor.index != 0)
                return actor;
        return null;
    }

    @Test
    public void trafficAndThePoliceSpawnAtTheTrackRecordsAndMove()
    {
        Phone.startRace();
        // Time pickups would wind the clock back before the police's start delay has passed.
        Game.itemStock[0] = 0;
        Phone.waitFor("traffic", () -> traffic() != null);
        Actor actor = traffic();
        int x = actor.x;
        Phone.waitFor("the traffic to drive", () -> actor.x != x);
        Phone.waitFor("the police", () -> Game.police.loaded != 0);
        int policeX = Game.police.posX;
        Phone.waitFor("the police to drive", () -> Game.police.posX != policeX);
    }
}
