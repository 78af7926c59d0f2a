/*
 * Simulates one car on a tile-based track: steering, speed, terrain contact, hops, crashes into
 * other actors, and the spark and skid particles, then draws it. initPlayer or initAi must run
 * first; they allocate the pixel buffers, and reset allocates the particle slots. Each tick,
 * update turns angle toward targetAngle, picks the sprite frame, applies tilt and physics,
 * advances the particles, then clamps speed. The route table holds up to four crossing lines read
 * from Game.trackData. checkCrossings spots when the car passes one and rebuilds the table from
 * that node's links, following links into neighbouring tiles. turnLeft, turnRight, uTurn and
 * collideNearest choose a new targetAngle through setTargetAngle.
 */
package mini;

public final class Racer implements Constants
{
    /**
     * Copy of the route row last crossed, in the same ten-slot layout. placeOnMap and initSpawn
     * seed it, and checkCrossing overwrites it on each crossing.
     */
    public int[] current;
    /**
     * Decode buffer for the car sprite. draw refills it only when frame differs from cachedFrame.
     */
    public short[] pixels;
    public short[] itemPixels;
    public short[] playerPixels;
    /**
     * Four skid particles. [0] is the animation step, or -1 when the slot is free, [1]/[2] the
     * position and [3]/[4] the drift per tick.
     */
    public int[][] skidSlots;
    public byte skidTimer;
    public byte skidding;
    /**
     * Four spark particles, in the same layout as skidSlots.
     */
    public int[][] sparkSlots;
    public byte sparkTimer;
    /**
     * 0 means no sparks. 1 and 2 shift new sparks to either side, 3 puts them at the front, and 4
     * behind the car. In draw it also decides whether sparks go under or over the car.
     */
    public byte sparkKind;
    /**
     * Each row is one crossing line. [0] is the node index, [1] its map data offset, [2] its side
     * class (-1, 0, 1 or 2), [3] its direction (0..3), [4]/[5] its world position, [6] the signed
     * distance when the row was built, [7]/[8] its tile, and [9] is set only on the row added by
     * addEntry. There are only 4 rows, so routeLength must stay at or below 4.
     */
    public int[][] route = new int[4][10];
    public byte loaded;
    /**
     * 192 units make a full turn, and each of the 12 heading sectors spans 16.
     */
    public int angle;
    /**
     * Always a multiple of 16 once setTargetAngle has run. updateHeading moves angle toward it by
     * steerRate each tick.
     */
    public int targetAngle;
    public int speed;
    public int velX;
    public int velY;
    public int posX;
    public int posY;
    /**
     * Value of dot before its sign was removed.
     */
    public int signedOffset;
    public int dot;
    /**
     * Absolute distance to a crossing line. It is refreshed from the addEntry row and feeds
     * computeThreat.
     */
    public int distance; 
    /**
     * Added to angle only for the direction of travel in applyPhysics. The sprite heading is
     * unaffected.
     */
    public int tilt;
    /**
     * Sector 0..11 derived from angle. While spinning it cycles on its own.
     */
    public byte heading;
    public byte cachedFrame;
    public int flipped;
    public byte frame;
    /**
     * Hop height in the same 8-bit fixed point as posY. draw subtracts it from the sprite's y.
     */
    public int altitude;
    public int verticalVel;
    /**
     * Change applied to speed once per update, then zeroed.
     */
    public int accel;
    /**
     * Wall type 1..4 found by sampleTerrain, or 0. Minus one, it indexes TERRAIN_ANGLES and
     * TERRAIN_SPARKS.
     */
    public byte terrain;
    public byte[] terrainSamples;
    /**
     * 5 or 6 when a sample hit one of those tile types, otherwise 0.
     */
    public byte specialTerrain;
    public byte prevSpecial;
    public byte bouncesLeft;
    public int intensity;
    public byte onLeft; 
    /**
     * -1 when there is no forward row. Otherwise 1 when the row's lateral offset is non-negative
     * and 0 when negative.
     */
    public byte sideSign; 
    /**
     * Ticks left after collideNearest. While above 0, wall contact pushes the car sideways instead
     * of re-aiming it.
     */
    public byte cooldown;
    public byte braking;
    public byte brakeTicks;
    /**
     * Cleared when a line is crossed and set by reset and collideNearest. The side turns and uTurn
     * act only while it is 0.
     */
    public byte ready;
    public byte bumped;
    public byte state;
    public byte nextState;
    public byte spinTimer;
    public byte removeTimer;
    /**
     * Signed angle step per tick. A negative value turns toward lower angles and also selects the
     * left-steer frames.
     */
    public byte steerRate;
    public int probeX;
    public int probeY;
    /**
     * initPlayer sets 0 and initAi sets 3. It also picks the row pair in COLLISION_SIZES.
     */
    public byte mode;
    /**
     * Half-length vector along angle. The front and back collision points are pos+offset and
     * pos-offset.
     */
    public int offsetX; 
    public int offsetY;
    public short health;
    /**
     * Row the car is steering toward, or -1 for none.
     */
    public int routeIndex;
    public byte routeLength;
    public int paletteIndex;
    public byte spriteIndex;
    public byte cachedSpriteIndex;

    public Racer()
    {
        // Ten slots, matching a route row, so rows can be copied in and out whole.
        current = new int[10];
        pixels = null;
        itemPixels = null;
        playerPixels = null;
        terrainSamples = new byte[5];
        loaded = 0;
    }

    /**
     * Appends a row for the edge the car has just crossed, which is held in current. It writes at
     * routeLength, so a free row must remain.
     */
    private void addEntry()
    {
        route[routeLength][9] = 1;
        route[routeLength][7] = current[7];
        route[routeLength][8] = current[8];
        // Class -1 keeps this row from counting as a forward row (class 0) in hasFront,
        // computeThreat and the turn methods.
        route[routeLength][2] = -1;
        route[routeLength][0] = current[0];
        initRow(current[7] , current[8]);
        distance = route[routeLength][6];
        if(distance < 0) distance = -distance;
        routeLength++;
    }

    public final void pressBrake()
    {
        // Brake input is ignored during a hop.
        if(state != 6)
        {
            // Only a fresh press restarts the ramp. Holding the brake lets brakeTicks keep growing
            // in update.
            if(braking == 0)
                brakeTicks = 1;
            braking = 1;
        }
    }

    public final void updateFrame()
    {
        if(mode == 0)
        {
			// Column pair in directionFrames: 2 goes straight, 0 steers left. On cardinal headings
			// (heading divisible by 3) special terrain uses 4 or 6, for example specialTerrain 6
			// gives 4+2 = 6.
			byte sideIdx = 2;
			if(steerRate < 0) sideIdx = 0; //left
			if(specialTerrain != 0 && heading%3 == 0)
				sideIdx = (byte)(4+(specialTerrain-5)*2);
			// Frame and flip are frozen while the hop is still rising.
			if(verticalVel <= 0)
			{
				frame = (byte)Game.directionFrames[heading][sideIdx];
				flipped = Game.directionFrames[heading][sideIdx+1];
			}
			// spriteIndex and paletteIndex drive the shadow sprite drawn in draw. The palette XORs
			// the frame's flip flag with the row's own flag.
			spriteIndex = (byte)Game.directionRows[Game.directionFrames[heading][sideIdx]][0];
			paletteIndex = Game.directionFrames[heading][sideIdx+1]^Game.directionRows[Game.directionFrames[heading][sideIdx]][1];
			return;
        }
        // Mode 3 has no steering column, so only the straight or special-terrain pair is read from
        // directionFramesExtra. Other modes keep their frame.
        if(mode == 3)
        {
			byte sideIdx = 0;
			if(specialTerrain != 0 && heading%3 == 0)
				sideIdx = (byte)(2+(specialTerrain-5)*2);
			frame = (byte)Game.directionFramesExtra[heading][sideIdx];
			flipped = Game.directionFramesExtra[heading][sideIdx+1];
        }
    }

    /**
     * Ballistic hop. Gravity removes 256 per tick. On landing the car bounces again while
     * bouncesLeft is above 0, with a launch speed of speed*512/3840. For example, speed 1920 gives
     * 256, which is above 128, so it sparks and vibrates.
     */
    private void updateAirborne()
    {
        // Only state 6 integrates height.
        if(state == 6)
        {
            altitude += verticalVel;
            verticalVel -= 256;
            if(altitude <= 0)
            {
                altitude = 0;
                if(bouncesLeft == 0)
                {
                    verticalVel = 0;
                    state = 0;
                    return;
                }
                bouncesLeft--;
                // The bounce uses the current speed, so a slower car bounces lower.
                verticalVel = speed * 512 / 3840;
                if(verticalVel > 128)
                {
                    sparkKind = 4;
                    sparkTimer = 7;
                    Game.vibrate(50);
                }
            }
        }
    }

    public final void checkSide(int x , int y)
    {
        // onLeft chooses which side the bump impulse pushes toward in applyPhysics.
        onLeft = 0;
        if(lateralOffset(x,y,angle) < 0)
            onLeft = 1;
    }

    private void updateLateral()
    {
        // Stays -1 when there is no forward row, which blocks uTurn.
        sideSign = -1;
        if(routeIndex != -1 && routeLength != 0)
        {
            sideSign = 1;
            dot = lateralOffset(route[routeIndex][4],route[routeIndex][5],targetAngle);
            signedOffset=dot; 
            if(dot < 0){
                dot = -dot;
                sideSign = 0;
            }	
        }
    }

    private void applyPhysics()
    {
        // Velocity is rebuilt from speed every tick rather than accumulated, so pushes last only
        // one tick.
        velX = 0;
        velY = 0;
        // Angle of travel, tilt included, wrapped into 0..191. For example, 185 plus a tilt of 12
        // gives 197, which wraps to 5.
        int wrapped;
        if((wrapped = angle+tilt) >= 192)
            wrapped -= 192;
        else
            if(wrapped < 0)
                wrapped+=192;
        if(terrain != 0)
        {
            // Terrain direction is stored in sectors, so it is multiplied by 16 to get angle
            // units.
            int terrainAngle = TERRAIN_ANGLES[terrain-1] * 16;
            int ground = Game.angleDiff(wrapped,terrainAngle);
            // The push grows with the angle gap between travel and wall. For example, speed 1920
            // and a gap of 48 give 960.
            int push = speed * ground / 96;
            velX += push * Game.sinCos[terrainAngle << 1] >> 14;
            velY -= push * Game.sinCos[(terrainAngle << 1)+1] >> 14;
            // A gap above 64 counts as a hard hit. Right after a re-aim (cooldown running) the car
            // only gets pushed sideways, otherwise collideNearest re-aims it along the nearest
            // line.
            if(ground > 64)
            {
                if(cooldown != 0)
                    applyImpulse(640,(byte)(1-sideSign),wrapped);
                else
                    collideNearest();
                // Health and messages apply only in mode 0, with no pending flash, not in the air,
                // and with activeItem other than 1.
                if(mode == 0 && Game.hitFlash == -1 && state != 6 && Game.activeItem != 1)
                {
                    if(health < 400)
                        Game.instance.showMessage((byte)1,false);
                    else
                        Game.instance.showMessage((byte)0,false);
                    // The health cost grows with speed. At speed 1280 it is 20, and at 3840 it is
                    // 20+120 = 140.
                    health -= 20+120 * (speed - 1280) / 2560;
                    // hitFlash -1 means no impact is pending. Setting it to 0 stops repeated
                    // charges until something else resets it.
                    Game.hitFlash = 0;
                    Game.vibrate(100);
                }
            }
            // heading/3 picks one of four quadrants of the spark table. Airborne cars never spark
            // on walls.
            if(state != 6)
            {
                byte sideIdx = (byte)(heading/3);
                sparkKind = TERRAIN_SPARKS[sideIdx][terrain-1];
                if(sparkKind != 0)
                    sparkTimer = 7;
            }
            // Above 1280 a wall drags the car back. For example, a gap of 48 gives accel -640,
            // replacing the throttle or brake value set in update.
            if(speed > 1280)
                accel = -(1280 * ground / 96);
        }
        // bumped is set by hitObjects. The 1920 sideways kick also cancels any forward
        // acceleration this tick.
        if(bumped != 0)
        {
            applyImpulse(1920,onLeft,wrapped);
            if(accel > 0)
                accel = 0;
            bumped = 0;
        }
        velX += speed * Game.sinCos[wrapped << 1] >> 14;
        velY -= speed * Game.sinCos[(wrapped << 1)+1] >> 14;
        // Special terrain on cardinal headings adds a y drift of about 0.62 of speed. At speed
        // 3840 that is 3840*2521>>12 = 2363, downward for headings 0..5 and upward for 6..11.
        if(specialTerrain != 0 && heading%3 == 0)
        {
            if(heading/6 != 0)
                velY -= speed * 2521 >> 12;
            else
                velY += speed * 2521 >> 12;
        }
        posX += velX;
        // World y is compressed by half, as tiles are 512 wide but 256 tall, so y movement is
        // halved.
        posY += velY >> 1;
        // These run after the move, so the lateral offset, probe and hop all use the new position.
        updateLateral();
        computeProbe();
        updateAirborne();
    }

    private void computeProbe()
    {
        // dy uses >>7 rather than >>8, which doubles y into the same scale as x.
        int dx = (current[4] - posX) >> 8;
        int dy = (current[5] - posY)>>7;
        short sy = Game.sinCos[(angle << 1)+1];
        short sx = Game.sinCos[angle << 1];
        int proj;
        // Lateral offset of the current line from the car, using the same formula as
        // lateralOffset. It is pushed 25 units further from zero.
        if((proj = (sy * dx + sx * dy)>>14) < 0)
            proj -= 25;
        else
            proj += 25;
        // Converts the offset back to world fixed point along the car's sideways axis. The y shift
        // is one larger because of the y compression.
        probeX = posX + (proj * sy >> 6);
        probeY = posY + (proj * sx >> 7);
    }

    private void updateTilt()
    {
        tilt = 0;
        // Tilt is ±12 angle units, three quarters of a sector, in states 4 and 5.
        if(state == 4 || state == 5)
            if(state == 4)
                tilt = 12;
            else
                if(state == 5)
                    tilt = -12;
    }

    public final byte checkCollision(int x,int y,int x2,int y2,int extra)
    {
        // Squared radius: the mode's collision size squared, plus extra.
        int limit = extra+(COLLISION_SIZES[mode << 1]*COLLISION_SIZES[mode << 1]);
        // Codes 1 and 2 test this car's front and back points against (x, y), and 3 and 4 test
        // them against (x2, y2). The first match wins.
        int dx1 = ((posX + offsetX) - x)>>8;
        int dy1 = ((posY + offsetY) - y)>>7;
        if(dx1 * dx1 + dy1 * dy1 < limit)
            return 1;
        int dx2 = ((posX - offsetX) - x)>>8;
        int dy2 = ((posY - offsetY) - y)>>7;
        if(dx2 * dx2 + dy2 * dy2 < limit)
            return 2;
        int dx3 = ((posX + offsetX) - x2)>>8;
        int dy3 = ((posY + offsetY) - y2)>>7;
        if(dx3 * dx3 + dy3 * dy3 < limit)
            return 3;
        int dx4 = ((posX - offsetX) - x2)>>8;
        int dy4 = ((posY - offsetY) - y2)>>7;
        if(dx4 * dx4 + dy4 * dy4 < limit)
            return 4;
        return 0;
    }

    /**
     * Stops at the first crossed edge, because checkCrossing rebuilds the route list when it
     * finds one.
     */
    public final byte checkCrossings()
    {
        byte hit = 0;
        // hit is ORed in, but the loop stops at the first crossing, so the result is that
        // crossing's code.
        for(int i = 0;i < routeLength;i++)
            if((hit |= checkCrossing(i)) != 0)
            {
                // Clearing ready lets the turn methods use the new rows.
                ready = 0;
                break;
            }
        return hit;
    }

    private byte checkCrossing(int i)
    {
        int hitCount = 0;
        int dx = (route[i][4]-posX)>>8;
        int dy = (route[i][5]-posY)>>7;
        // Signed distance of the car from the line, measured along the line's direction vector.
        int dot = DIRECTION_VECTORS[route[i][3] << 1] * dx + DIRECTION_VECTORS[(route[i][3] << 1)+1] * dy >> 14;
        // Only the row added by addEntry updates distance, so distance tracks the line last
        // crossed.
        if(route[i][9] != 0)
        {
            distance = dot;
            if(distance < 0)
                distance = -distance;
        }
        // A crossing is a sign change against the value stored when the row was built. For
        // example, [6] = 12 and dot -3 give -36, a crossing. A zero on either side is not a
        // crossing.
        if(dot * route[i][6] < 0)
        {
            hitCount = 1;
            // Hops and U-turns keep their state across the line.
            if(state != 6 && state != 3)
                state = 0;
            routeIndex = -1;
            for(int k = 0;k < 10;k++)
                current[k] = route[i][k];
            // Outside a U-turn the car re-aims along the crossed line's direction, turned by 6
            // sectors (a half turn) when dot is positive. It then returns 2 rather than 1.
            if(state != 3)
            {
                byte sideIdx = SPAWN_SIDES[current[3]];
                if(dot > 0)
                    if((sideIdx += 6)>= 12)
                        sideIdx -= 12;
                setTargetAngle(sideIdx);
                hitCount = 2;
            }
            // Each node has its link count in the low 5 bits of byte +4, then two bytes per link
            // from +5. In the first byte, bits 0-1 are the type and bit 2 is the side. The second
            // byte is the target.
            byte count = (byte)(Game.trackData[current[1]+4]&0x1f);
            int side = 0;
            // The side bit to follow comes from the sign recorded when the crossed row was built.
            if(current[6] < 0)
                side = 1;
            routeLength = 0;
            for(int j = 0;j < count;j++)
                if(((Game.trackData[current[1]+5+(j << 1)] >>2)&1) == side)
                {
                    // Type 3 leads into a neighbouring tile. Types 0..2 name a node in the same
                    // tile and become the new row's class.
                    if((Game.trackData[current[1]+5+(j << 1)]&3) == 3)
                        followLink(Game.trackData[current[1]+5+(j << 1)+1]);
                    else
                    {
                        route[routeLength][9] = 0;
                        route[routeLength][7] = current[7];
                        route[routeLength][8] = current[8];
                        route[routeLength][2] = (byte)(Game.trackData[current[1]+5+(j << 1)]&3);
                        if(route[routeLength][2] == 0)
                            routeIndex = routeLength;
                        route[routeLength][0] = Game.trackData[current[1]+5+(j << 1)+1];
                        initRow(current[7] , current[8]);
                        routeLength++;
                    }
                }	
            // With one row and none of class 0, that row becomes the target.
            if(routeIndex == -1 && routeLength == 1)
                routeIndex = 0;
            // Re-adds the crossed line itself, so that distance can be measured from it. A node
            // with more than three matching links would overflow the four rows.
            addEntry();
            return (byte)hitCount;
        }
        return (byte)hitCount;
    }

    public final void hitObjects(int count)
    {
        if(count == 0) return;
        if(state == 6) return;
        int x1 = posX+offsetX;
        int y1 = posY+offsetY;
        int x2 = posX-offsetX;
        int y2 = posY-offsetY;
        // Passed as extra, so the actor's test uses the sum of both squared sizes.
        int lim = COLLISION_SIZES[mode << 1]*COLLISION_SIZES[mode << 1];
        int hits = 0;
        for(int idx = 0;idx < count;idx++)
        {
            byte hit;
            // Actors whose index is 0 are skipped.
            if(Game.actors[idx].index != 0 && (hit = Game.actors[idx].checkCollision(x1,y1,x2,y2,lim)) != 0)
            {
                if(mode == 0 && Game.hitFlash == -1 && Game.activeItem != 1)
                {
                    Game.hitFlash = 0;
                    Game.vibrate(100);
                }
                sparkKind = 4;
                sparkTimer = 7;
                if(hit == 1 || hit == 2)
                    sparkKind = 3;
                // In mode 0 with activeItem 2 the car is not bumped. Instead the actor is sent off
                // along this car's targetAngle with removeTimer started.
                if(mode != 0 || Game.activeItem != 2)
                {
                    if(hit == 1 || hit == 2)
                        nudge();
                    bumped = 1;
                    checkSide(Game.actors[idx].x , Game.actors[idx].y);
                    // Base health cost of a bump, raised to 110 for the case below.
                    int penalty = 50;
                    int side;
                    // An angle difference of 0 or 6 sectors means the cars are aligned. Together
                    // with a front hit, this counts as ramming: the opponent is slowed and the
                    // health penalty rises from 50 to 110.
                    if(((side = Game.angleDiff(angle,Game.actors[idx].dirIndex)/16) == 0 || side == 6) && (hit == 1 || hit == 3))
                    {
                        Game.actors[idx].restorePos();
                        Game.actors[idx].speed = 640;
                        Game.actors[idx].stuck = 1;
                        penalty = 110;
                        if(mode == 0 && Game.activeItem != 1)
                            if(health < 400)
                                Game.instance.showMessage((byte)3,false);
                            else
                                Game.instance.showMessage((byte)2,false);
                    }
                    if(mode != 0 || (mode == 0 && Game.activeItem != 1))
                    {
                        // The health cost only applies above speed 1280. At or below it, the result
                        // is zero or negative.
                        if(Game.hitFlash == 0) health -= penalty * (speed - 1280) / 2560;
                        if(health < 0) health = 0;
                    }
                    // Halves speed, then caps it at 1280. For example, 3000 becomes 1500 and then
                    // 1280. Returning here handles only the first actor bumped this tick.
                    if((speed >>= 1) > 1280) speed = 1280;
                    return;
                }
                Game.actors[idx].removeTimer = 0;
                Game.actors[idx].dirIndex = targetAngle;
                if(Game.randomInt(10) < 2) Game.instance.showMessage((byte)(Game.randomInt(1)+18),false);
            }
        }
    }

    private byte computeThreat()
    {
        int threat = 0;
        // The limit shrinks as speed rises: 62 at speed 0, 56 at 1920 and 50 at 3840.
        int limit = 50+(12-speed * 12/3840);
        // Also sets the steering boost, for example distance 28 and limit 56 give intensity 2.
        intensity = distance * 4 / limit;
        for(int j = 0;j < routeLength;j++)
        {
            // Only forward rows from the track data count. Without one the threat is 0.
            if(route[j][2] != 0 || route[j][9] != 0) continue;
            if(distance > limit) threat = 1;
            if(distance > 62) threat = 2;
            break;
        }
        return (byte)threat;
    }

    public final void reset()
    {
        // Any cachedFrame different from frame forces draw to decode again.
        cachedFrame = 31;
        // Particle slots are reallocated and marked free with -1. updateSparks, updateSkids and
        // draw index these arrays.
        sparkSlots = new int[4][5];
        for(int i = 0;i < 4;i++) sparkSlots[i][0] = -1;
        sparkKind = 0;
        sparkTimer = 0;
        skidSlots = new int[4][5];
        for(int i = 0;i < 4;i++) skidSlots[i][0] = -1;
        skidding = 0;
        skidTimer = 0;
        verticalVel = 0;
        altitude = 0;
        accel = 0;
        state = 0;
        braking = 0;
        // -1 means no follow-up state is queued.
        nextState = -1;
        ready = 1;
        cooldown = 0;
        // -1 means inactive for both removeTimer and spinTimer.
        removeTimer = -1;
        spinTimer = -1;
    }

    public final void release()
    {
        loaded = 0;
        pixels = null;
        // Only a request. The buffers it drops are reallocated by initPlayer or initAi.
        System.gc();
    }

    public final void sampleTerrain()
    {
        // Sample 0 looks ahead at twice the offset, or at one offset during a U-turn.
        int scale = 1;
        if(state == 3) scale = 0;
        // Shifts back 4 units and rounds down to the 8-unit grid. For example, pixel 133 gives
        // 129/8*8 = 128.
        int x1 = (((posX+(offsetX << scale))>>8)-4)/8*8;
        int y1 = (((posY+(offsetY << scale))>>8)-4)/8*8;
        // Sample 0 is the point ahead, and samples 1..4 are the 2x2 cells around the car.
        terrainSamples[0] = Game.tileTypeAt(x1,y1);
        int x0 = (((posX)>>8)-4)/8*8;
        int y0 = (((posY)>>8)-4)/8*8;
        terrainSamples[1] = Game.tileTypeAt(x0,y0);
        terrainSamples[2] = Game.tileTypeAt(x0+8,y0);
        terrainSamples[3] = Game.tileTypeAt(x0,y0+8);
        terrainSamples[4] = Game.tileTypeAt(x0+8,y0+8);
        terrain = 0;
        prevSpecial = specialTerrain;
        specialTerrain = 0;
        // Later samples overwrite earlier ones, so the last wall or special sample found wins.
        for(int k = 0;k < 5;k++)
        {
            if((terrainSamples[k] == 1 || terrainSamples[k] == 2 || terrainSamples[k] == 3 || terrainSamples[k] == 4))
                terrain = terrainSamples[k];
            else
                if((terrainSamples[k] == 5 || terrainSamples[k] == 6))
                    specialTerrain = terrainSamples[k];
        }
        // Ramps: leaving special terrain on heading 6 from type 6, or heading 9 from type 5,
        // launches with speed*1024/3840. Entering type 6 on heading 0, or type 5 on heading 3,
        // launches with speed*768/3840. At speed 3840 these are 1024 and 768.
        if(mode == 0 && state != 6 && heading%3 == 0)
            if(specialTerrain == 0)
            {
                if((prevSpecial == 6 && heading == 6) || (prevSpecial == 5 && heading == 9))
                {
                    verticalVel = speed * 1024 / 3840;
                    altitude = 0;
                    bouncesLeft = 1;
                    state = 6;
                }
            }
            else if(prevSpecial == 0 && ((specialTerrain == 6 && heading == 0) || (specialTerrain == 5 && heading == 3)))
            {
                verticalVel = speed * 768 / 3840;
                altitude = 0;
                bouncesLeft = 1;
                state = 6;
            }
    }

    /**
     * Follows a link into the neighbouring tile. Type 0 or 1 moves x by +1 or -1, and 2 or 3 moves
     * y. It then adds every node there whose link points back through the opposite side, as stored
     * in backSide.
     */
    private void followLink(int type)
    {
        int backSide = 1;
        int x = current[7];
        int y = current[8];
        if(type == 0) x++;
        else if(type == 1)
        {
            x--;
            backSide = 0;
        }
        else if(type == 2)
        {
            y--;
            backSide = 3;
        }
        else if(type == 3)
        {
            y++;
            backSide = 2;
        }
        // The map wraps at 15 by 30 tiles, and the low 7 bits of a map byte give the cell id.
        int cell = Game.map[(y%30)*15 + (x%15)]&0x7f;
        short s;
        // Skips the cell header of trackData[s]*7+1 bytes to reach the node count.
        int j = (s = Game.blockOffsets[cell])+(Game.trackData[s]*7+1);
        byte count = Game.trackData[j++];
        for(int node = 0;node < count;node++)
        {
            // Each node record is 5 bytes plus two per link, which is the step taken at the end of
            // the loop.
            int m = Game.trackData[j+4]&0x1f;
            for(int slot = 0;slot < m;slot++)
                if((Game.trackData[j+5+(slot << 1)]&3) == 3 && Game.trackData[j+5+(slot << 1)+1] == backSide)
                {
                    route[routeLength][9] = 0;
                    route[routeLength][7] = x;
                    route[routeLength][8] = y;
                    route[routeLength][0] = (byte)node;
                    // Class comes from where this node sits relative to the current line.
                    route[routeLength][2] = classifyAngle(j);
                    if(route[routeLength][2] == 0)
                        routeIndex = routeLength;
                    initRow(route[routeLength][7] , route[routeLength][8]);
                    routeLength++;
                }
            j += m * 2+5;
        }
    }

    /**
     * Fills row routeLength from its node index [0] and the tile (x, y). A tile spans 512 by 256
     * units before the 8-bit fixed point shift. [6] records which side of the edge the car is on
     * now, for later crossing tests.
     */
    private void initRow(int x,int y)
    {
        // Same wrapped lookup as followLink, so tile coordinates must be non-negative.
        int cell = Game.map[(y%30)*15 + (x%15)]&0x7f;
        route[routeLength][1] = Game.nodeOffset(cell,route[routeLength][0]);
        int entry = route[routeLength][1];
        // Reads a big-endian 16-bit offset within the tile, with a signed high byte.
        route[routeLength][4] = Game.trackData[entry] << 8 | (Game.trackData[entry+1]&0xff);
        route[routeLength][5] = Game.trackData[entry+2] << 8 | (Game.trackData[entry+3]&0xff);
        route[routeLength][4] = (x * 512 + route[routeLength][4]) << 8;
        route[routeLength][5] = (y * 256 + route[routeLength][5]) << 8;
        // Bits 5-6 of byte +4 give the line's direction, 0..3.
        route[routeLength][3] = (byte)(Game.trackData[entry+4] >> 5&3);
        int dx = (route[routeLength][4] - posX) >> 8;
        int dy = (route[routeLength][5] - posY) >> 7;
        // Same signed distance that checkCrossing compares against later.
        route[routeLength][6] = DIRECTION_VECTORS[route[routeLength][3] << 1] * dx + DIRECTION_VECTORS[(route[routeLength][3] << 1)+1] * dy >> 14;
    }

    private byte classifyAngle(int i)
    {
        // 1 or 2 by the sign of the cross product between the current line's direction and the
        // offset from this node to the current line. 0 when the node lies nearly on that line, for
        // example a cross of -4 becomes 2, then 4 < 10 gives 0.
        int result = 1;
        int ax = Game.trackData[i]<<8 | (Game.trackData[i+1]&0xff);
        int ay = Game.trackData[i+2]<<8 | (Game.trackData[i+3]&0xff);
        int x2 = (route[routeLength][7]*512 + ax)<<8;
        int dx = (current[4] - x2)>>8;
        int y2 = (route[routeLength][8]*256 + ay)<<8;
        int dy = (current[5] - y2)>>7;
        int cross;
        if((cross = DIRECTION_VECTORS[current[3] << 1] * dy - DIRECTION_VECTORS[(current[3] << 1)+1] * dx >> 14) < 0)
        {
            result = 2;
            cross = -cross;
        }
        if(cross < 10) result = 0;
        return (byte)result;
    }

    public final void initAi(int x,int y,int dataOffset)
    {
        mode = 3;
        // Buffer sized for frame base 3, used by AI cars.
        pixels = new short[CAR_SIZES[12+(FRAME_BASES[3]<<1)]*CAR_SIZES[13+(FRAME_BASES[3]<<1)]];
        // A 5-bit field scaled to 0..3840. For example, 31 gives 3840 and 16 gives 1981.
        speed = (Game.trackData[dataOffset+2] >> 3&0x1f) * 3840 / 31;
        // reset leaves speed and position alone, so it can follow the speed setup.
        reset();
        posX = x<<8;
        posY = y<<8;
        routeLength = 0;
        // x and y are pixels, and tiles are 512 by 256.
        route[routeLength][7] = x / 512;
        route[routeLength][8] = y / 256;
        initSpawn(dataOffset);
        loaded = 1;
    }

    public final void initPlayer(int x,int y)
    {
        mode = 0;
        // The player also gets an item overlay buffer and a shadow buffer.
        pixels = new short[CAR_SIZES[0]*CAR_SIZES[1]];
        itemPixels = new short[CAR_MOD_SIZES[24]*CAR_MOD_SIZES[25]];
        // Forces the first draw to decode the shadow.
        cachedSpriteIndex = 31;
        playerPixels = new short[SHADOW_SIZES[0]*SHADOW_SIZES[1]];
        speed = 0;
        reset();
        // The large added constants keep the tile coordinates positive, so the % used on map
        // stays non-negative.
        current[7] = x+8190;
        current[8] = y+16380;
        placeOnMap();
        loaded = 1;
        // Health below 400 switches the messages to their alternate form.
        health = 1000;
    }

    private void initSpawn(int i)
    {
        // Bits 2-7 give the spawn node and bits 0-1 its side, which maps to a heading.
        route[routeLength][0] = Game.trackData[i]>>2&0x3f;
        heading = SPAWN_SIDES[Game.trackData[i]&3];
        angle = heading*16;
        targetAngle = angle;
        route[routeLength][2] = 0;
        initRow(route[routeLength][7] , route[routeLength][8]);
        route[routeLength][9] = 0;
        // The spawn row is both the target and the current line.
        for(int k = 0;k < 10;k++)
            current[k] = route[routeLength][k];
        routeIndex = 0;
        routeLength = 1;
        distance = 0;
    }

    private void placeOnMap()
    {
        int cell = Game.map[(current[8]%30)*15 + (current[7]%15)]&0x7f;
        // The start node is the cell's first flagged node, and its offset is published to Game.
        current[0] = Game.firstFlaggedNode(cell);
        int base = Game.nodeOffset(cell,current[0]);
        int px = Game.trackData[base] << 8 | (Game.trackData[base+1]&0xff);
        int py = Game.trackData[base+2] << 8 | (Game.trackData[base+3]&0xff);
        Game.startOffsetX = (short)px;
        Game.startOffsetY = (short)py;
        Game.startBlockX = current[7];
        Game.startBlockY = current[8];
        posX = (current[7] * 512 + px) << 8;
        posY = (current[8] * 256 + py) << 8;
        routeLength = 0;
        byte count = (byte)(Game.trackData[base+4]&0x1f);
        current[3] = (byte)(Game.trackData[base+4]>> 5&3);
        int j = 0;
        // Takes the first link whose low 3 bits are all zero (type 0, side 0). It builds that
        // single row, copies its position into current, and adds current as a second row. Setting
        // j to count ends the loop.
        while(j < count)
        {
            if((Game.trackData[base+5+(j << 1)]&7) != 0)
            {
                j++;
                continue;
            }
            route[routeLength][9] = 0;
            route[routeLength][7] = current[7];
            route[routeLength][8] = current[8];
            route[routeLength][2] = 0;
            route[routeLength][0] = Game.trackData[base+5+(j << 1)+1];
            initRow(route[routeLength][7] , route[routeLength][8]);
            current[4] = route[routeLength][4];
            current[5] = route[routeLength][5];
            routeIndex = 0;
            routeLength = 1;
            addEntry();
            j = count;
        }
        // addEntry set distance, and the start resets it to 0.
        distance = 0;
        heading = SPAWN_SIDES[current[3]];
        angle = heading*16;
        targetAngle = angle;
    }

    public final void nudge()
    {
        // Pushes the car back along its angle by one speed step, with y halved.
        posX -= (speed * Game.sinCos[angle << 1] >> 14);
        posY += (speed * Game.sinCos[(angle << 1)+1] >> 15);
    }

    public final void update()
    {
        // While removeTimer runs, the heading turns every tick and the car slides at 7680 along
        // its old angle. Normal physics is skipped.
        if(removeTimer != -1)
        {
            heading++;
            if(heading >= 12)
                heading -= 12;
            specialTerrain = 0;
            updateFrame();
            posX += (7680 * Game.sinCos[angle << 1] >> 14);
            posY -= (7680 * Game.sinCos[(angle << 1)+1] >> 15);
            return;
        }
        if(cooldown != 0) cooldown--;
        // Braking ramps from -120 on the first tick after a press down to -300. Otherwise the
        // throttle adds 140.
        if(braking == 1)
        {
            brakeTicks++;
            if(brakeTicks > 20) brakeTicks = 20;
            accel = -(100+brakeTicks*10);
        }
        else accel = 140;
        // Heading and frame update before physics, so travel uses this tick's angle.
        updateHeading();
        updateFrame();
        updateTilt();
        applyPhysics();
        updateSparks();
        updateSkids();
        // accel may have been replaced in applyPhysics by a wall drag or a bump.
        speed += accel;
        accel = 0;
        short minSpeed = 1280;
        // Mode 3 limits move with Game.policeBrakeForce and Game.policeTargetSpeed.
        if(mode == 3) minSpeed = (short)(1280 - Game.policeBrakeForce);
        short maxSpeed = 3840;
        if(mode == 3) maxSpeed = (short)(3840 + Game.policeTargetSpeed);
        // Clamps into the range, for example 3900 becomes 3840. The early return skips the upper
        // check, which cannot apply there.
        if(speed < minSpeed)
        {
            speed = minSpeed;
            return;
        }
        if(speed > maxSpeed) speed = maxSpeed;
    }

    private void updateSkids()
    {
        if(skidding == 0) return;
        // A running timer ends the effect and frees every slot once it reaches 0.
        if(skidTimer != 0)
        {
            skidTimer--;
            if(skidTimer == 0)
            {
                skidding = 0;
                for(int i = 0;i < 4;i++) skidSlots[i][0] = -1;
                return;
            }
        }
        int spawned = 0;
        // At most one new particle per tick goes into the first free slot. Active ones drift by a
        // quarter of the car's velocity and are freed at step 6.
        for(int i = 0;i < 4;i++)
            if(skidSlots[i][0] == -1)
            {
                if(spawned != 1)
                {
                    skidSlots[i][0] = Game.randomInt(2);
                    skidSlots[i][1] = posX - (8  * Game.sinCos[angle << 1] >> 6);
                    skidSlots[i][2] = posY + (8  * Game.sinCos[(angle << 1)+1] >> 7);
                    skidSlots[i][3] = velX >>2;
                    skidSlots[i][4] = velY >>2;
                    spawned = 1;
                }
            }
            else
            {
                skidSlots[i][1] += skidSlots[i][3];
                skidSlots[i][2] += skidSlots[i][4] >>1;
                skidSlots[i][0]++;
                if(skidSlots[i][0] == 6) skidSlots[i][0] = -1;
            }
    }

    private void updateSparks()
    {
        if(sparkKind == 0) return;
        if(sparkTimer != 0)
        {
            sparkTimer--;
            if(sparkTimer == 0)
            {
                sparkKind = 0;
                for(int i = 0;i < 4;i++) sparkSlots[i][0] = -1;
                return;
            }
        }
        int spawned = 0;
        for(int i = 0;i < 4;i++)
            if(sparkSlots[i][0] == -1)
            {
                if(spawned != 1)
                {
                    sparkSlots[i][0] = Game.randomInt(2);
                    // Base offset is 5 units behind the car. Kinds 1 and 2 add 5 to either side,
                    // and kind 3 adds 10 forward, so it lands 5 ahead.
                    int dx = -(5  * Game.sinCos[angle << 1])>>6;
                    int dy = (5  * Game.sinCos[(angle << 1)+1])>>6;
                    if(sparkKind == 1)
                    {
                        dx += -(5  * Game.sinCos[(angle << 1)+1])>>6;
                        dy += -(5  * Game.sinCos[angle << 1])>>6;
                    }
                    else if(sparkKind == 2)
                    {
                        dx += (5  * Game.sinCos[(angle << 1)+1])>>6;
                        dy += (5  * Game.sinCos[angle << 1])>>6;
                    }
                    else if(sparkKind == 3)
                    {
                        dx += (10  * Game.sinCos[angle << 1])>>6;
                        dy += -(10  * Game.sinCos[(angle << 1)+1])>>6;
                    }
                    sparkSlots[i][1] = posX + dx;
                    sparkSlots[i][2] = posY + (dy >>1);
                    sparkSlots[i][3] = velX >>2;
                    sparkSlots[i][4] = velY >>2;
                    spawned = 1;
                }
            }
            else
            {
                sparkSlots[i][1] += sparkSlots[i][3];
                sparkSlots[i][2] += sparkSlots[i][4] >>1;
                sparkSlots[i][0]++;
                if(sparkSlots[i][0] == 6) sparkSlots[i][0] = -1;
            }
    }

    private void collideNearest()
    {
        int best = 0;
        int bestDist = 0x1fffffff;
        int bestDot = 0;
        int bestIdx = -1;
        // Nearest row by squared distance, with y doubled as elsewhere.
        for(int k = 0;k < routeLength;k++)
        {
            int dx = (route[k][4]-posX)>>8;
            int dy = (route[k][5]-posY)>>7;
            int d2;
            if((d2 = dx*dx+dy*dy) < bestDist)
            {
                bestDist = d2;
                bestDot = DIRECTION_VECTORS[route[k][3]<<1]*dx + DIRECTION_VECTORS[(route[k][3]<<1)+1]*dy>>14;
                bestIdx = k;
            }
        }
        if(bestIdx != -1)
        {
            // Faces along the line's direction, turned a half turn when the car is behind it.
            byte sideIdx = SPAWN_SIDES[route[bestIdx][3]];
            if(bestDot < 0)
                if((sideIdx += 6) >= 12)
                    sideIdx -= 12;
            setTargetAngle(sideIdx);
            routeIndex = bestIdx;
            nextState = 2;
            // nextState records the side the car was steering to. A hop keeps state 6.
            if(steerRate < 0) nextState = 1;
            if(state != 6) state = nextState;
            ready = 1;
            // Raises steerRate in later setTargetAngle calls, and cooldown blocks repeat re-aims
            // for 8 ticks.
            intensity += 4;
            cooldown = 8;
        }
    }

    public final void draw()
    {
        if(mode == 0)
        {
            // The shadow is decoded only when spriteIndex changes.
            if(cachedSpriteIndex != spriteIndex)
            {
                Game.shadows.decodeFrame(playerPixels,(short)spriteIndex);
                cachedSpriteIndex = spriteIndex;
            }
            Game.directGraphics.drawPixels(playerPixels,true,0,SHADOW_SIZES[spriteIndex << 1],((posX >> 8) - Game.camX - (SHADOW_SIZES[spriteIndex << 1] >> 1))+SPRITE_OFFSETS[spriteIndex << 1],((posY >> 8) - Game.camY - (SHADOW_SIZES[(spriteIndex << 1)+1] >> 1)) + 32+SPRITE_OFFSETS[(spriteIndex << 1)+1],SHADOW_SIZES[spriteIndex << 1],SHADOW_SIZES[(spriteIndex << 1)+1],paletteIndex,4444);
        }
        // A layer of -1 draws sparks before the car, underneath it, and 1 draws them after. Kind 1
        // mirrors the heading's layer, 3 forces over and 4 forces under.
        byte layer = HEADING_LAYERS[heading];
        if(sparkKind == 1)
            layer = (byte)-layer;
        else if(sparkKind == 3)
            layer = 1;
        else if(sparkKind == 4)
            layer = -1;
        if(layer == -1) drawSparks();
        byte shake = 0;
        if(speed != 0 && mode == 0 && Game.pauseState == 0)
            shake = (byte)Game.randomInt(1);
        // The item overlay is decoded together with the car, so both buffers always hold the same
        // frame.
        if(cachedFrame != frame)
        {
            Game.carSprites.decodeFrame(pixels,(short)frame);
            if(mode == 0 && Game.activeItem != -1 && ITEM_FRAME_BASE[Game.activeItem] != -1)
                Game.carModSprites.decodeFrame(itemPixels,(short)(byte)(ITEM_FRAME_BASE[Game.activeItem]+frame));
            cachedFrame = frame;
        }
        int ox = FRAME_ORIGINS[frame << 1];
        // Mirrors the x origin for flipped frames.
        if(flipped != 0)
            ox = (CAR_SIZES[frame << 1]-1)-ox;
        Game.directGraphics.drawPixels(pixels,true,0,CAR_SIZES[frame << 1],((posX >> 8) - Game.camX - ox),((posY >> 8) - (altitude >> 8) - Game.camY - FRAME_ORIGINS[(frame << 1)+1]) + 32+shake,CAR_SIZES[frame << 1],CAR_SIZES[(frame << 1)+1],flipped,4444);
        if(mode == 0 && Game.activeItem != -1 && ITEM_FRAME_BASE[Game.activeItem] != -1)
            if(Game.itemTimer != 0 || (Game.itemBlink != 0 && Game.itemBlink%2 == 0))
            {
                byte itemFrame = (byte)(ITEM_FRAME_BASE[Game.activeItem]+frame);
                // Aligns the overlay centre with the car frame's centre relative to the frame
                // origin.
                int ix = FRAME_ORIGINS[frame << 1]-(CAR_SIZES[frame << 1] >> 1)+(CAR_MOD_SIZES[itemFrame << 1] >> 1);
                int iy = FRAME_ORIGINS[(frame << 1)+1]-(CAR_SIZES[(frame << 1)+1] >> 1)+(CAR_MOD_SIZES[(itemFrame << 1)+1] >> 1);
                if(flipped != 0)
                    ix = (CAR_MOD_SIZES[itemFrame << 1]-1)-ix;
                Game.directGraphics.drawPixels(itemPixels,true,0,CAR_MOD_SIZES[itemFrame << 1],((posX >> 8) - Game.camX - ix),((posY >> 8) - (altitude >> 8) - Game.camY - iy) + 32+shake,CAR_MOD_SIZES[itemFrame << 1],CAR_MOD_SIZES[(itemFrame << 1)+1],flipped,4444);
            }
        if(layer == 1) drawSparks();
        drawSkids();
    }

    private void drawSkids()
    {
        if(skidding != 0)
        {
            for(int i = 0;i < 4;i++)
                if(skidSlots[i][0] != -1)
                {
                    // Each particle decodes its frame into the shared Game.pixels just before
                    // drawing it.
                    Game.hudSprites.decodeFrame(Game.pixels,(short)(byte)(EFFECT_FRAMES[skidSlots[i][0]]+41));
                    Game.directGraphics.drawPixels(Game.pixels,true,0,IMAGE_SIZES[82],((skidSlots[i][1] >> 8) - Game.camX - (IMAGE_SIZES[82] >> 1)),((skidSlots[i][2] >> 8) - Game.camY - (IMAGE_SIZES[83] >> 1)) + 32-3,IMAGE_SIZES[82],IMAGE_SIZES[83],0,4444);
                }
        }
    }

    private void drawSparks()
    {
        if(sparkKind != 0)
        {
            for(int i = 0;i < 4;i++)
                if(sparkSlots[i][0] != -1)
                {
                    Game.hudSprites.decodeFrame(Game.pixels,(short)(byte)(EFFECT_FRAMES[sparkSlots[i][0]]+9));
                    Game.directGraphics.drawPixels(Game.pixels,true,0,IMAGE_SIZES[18],((sparkSlots[i][1] >> 8) - Game.camX - (IMAGE_SIZES[18] >> 1)),((sparkSlots[i][2] >> 8) - Game.camY - (IMAGE_SIZES[19] >> 1)) + 32,IMAGE_SIZES[18],IMAGE_SIZES[19],0,4444);
                }
        }
    }

    private void updateHeading()
    {
        // Spinning cycles heading each tick and leaves angle unchanged.
        if(spinTimer != -1)
        {
            heading++;
            if(heading >= 12)
                heading -= 12;
            return;
        }
        if(targetAngle != angle)
        {
            int diff;
            if((diff = targetAngle-angle) < 0) diff = -diff;
            // Snaps to the target when it is within one step. For example, a gap of 5 with
            // steerRate -8 snaps.
            if(diff < (steerRate < 0?-steerRate:(int)steerRate))
                angle = targetAngle;
            else
            {
                angle += steerRate;
                if(angle >= 192) angle -= 192;
                else if(angle < 0)
                    angle += 192;
            }
            // Collision offsets follow angle and are recomputed only when it changes.
            offsetX = (COLLISION_SIZES[(mode << 1)+1] * Game.sinCos[angle << 1])>>6;
            offsetY = -((COLLISION_SIZES[(mode << 1)+1] * Game.sinCos[(angle << 1)+1]) >> 7);
            int wrapped;
            // Rounds to the nearest sector. For example, 187 becomes 195 after adding 8, wraps to
            // 3, and gives heading 0.
            if((wrapped = angle + 8) >= 192) wrapped -= 192;
            heading = (byte)(wrapped/16);
            // A U-turn ends once the target angle is reached.
            if(targetAngle == angle)
                if(state == 3)
                    state = 0;
        }
    }

    public final byte nextTarget()
    {
        // Pick random starting point, then sequentially search for valid target
        byte idx = (byte)Game.randomInt(routeLength-1);
        // Returns the first row not added by addEntry, searching from the random start. If there
        // is none, the loop wraps back and returns the start.
        for(int k = 0;k < routeLength;k++)
        {
            if(route[idx][9] == 0)
                return idx;
            if(++idx >= routeLength) idx -= routeLength;
        }
        return idx;
    }

    public final int lateralOffset(int x,int y,int dir)
    {
        int dx = (x - posX) >> 8;
        int dy = (y - posY) >> 7;
        // Signed offset across direction dir, with y doubled by the >>7.
        return Game.sinCos[(dir << 1)+1] * dx + Game.sinCos[dir << 1] * dy >> 14;
    }

    public final int forwardDot(int x,int y,int dir)
    {
        int dx = (x - posX) >> 8;
        int dy = (y - posY) >> 7;
        // Signed offset along direction dir, positive ahead of the car.
        return Game.sinCos[dir << 1] * dx + -Game.sinCos[(dir << 1)+1] * dy >> 14;
    }

    public final void releaseBrake()
    {
        braking = 0;
        // Committed turns, U-turns and hops keep their state. Anything else, such as a tilt,
        // returns to 0.
        if(state == 2 || state == 1 || state == 3 || state == 6) return;
        state = 0;
    }

    private void applyImpulse(int magnitude,byte backward,int dir)
    {
        if(backward == 0)
        {
            // Pushes across the direction dir rather than along it. A non-zero backward flips the
            // side.
            velX += magnitude * Game.sinCos[(dir << 1)+1] >> 14;
            velY += magnitude * Game.sinCos[dir << 1] >> 14;
            return;
        }
        velX -= magnitude * Game.sinCos[(dir << 1)+1] >> 14;
        velY -= magnitude * Game.sinCos[dir << 1] >> 14;
    }

    public final boolean hasFront()
    {
        boolean found = false;
        // True when any row has class 0.
        for(int i = 0;i < routeLength;i++)
            if(route[i][2] == 0)
                found = true;
        return found;
    }

    public final void uTurn()
    {
        if(state == 2 || state == 1 || state == 6 || state == 3 || sideSign == -1 || ready != 0) return;
        byte side;
        // Adding 96 is a half turn. For example, target 32 gives 128/16 = 8 sectors.
        if((side = (byte)((targetAngle+96)/16))>= 12) side-=12;
        setTargetAngle(side);
        state = 3;
        nextState = 3;
        // Regular rows lose the forward class. The addEntry row becomes a plain row and the new
        // target, so the car heads back to the line it just crossed.
        for(int i = 0;i < routeLength;i++)
            if(route[i][9] == 0)
                route[i][2] = -1;
            else
            {
                route[i][9] = 0;
                routeIndex = i;
            }
        // Clears the pending key so the press is not handled twice.
        Game.key = 0;
    }

    public final void turnLeft()
    {
        if(state == 3 || state == 6) return;
        int found = 0;
        // While turning right (state 2), a left press turns back 48 units, a quarter turn, toward
        // a forward row and cancels the turn.
        if(state == 2)
            for(int j = 0;j < routeLength;j++)
                if(route[j][2] == 0 && route[j][9] == 0)
                {
                    byte side;
                    if((side = (byte)((targetAngle+48)/16))>= 12) side-=12;
                    setTargetAngle(side);
                    state = 0;
                    routeIndex = j;
                    found = 1;
                    nextState = 1;
                }
        if(found == 0)
        {
            for(int j = 0;j < routeLength;j++)
            {
                // Otherwise it looks for a class 2 branch. After the first one sets state 1, later
                // rows are skipped.
                if(route[j][2] != 2 || state == 1 || ready != 0) continue;
                byte threat;
                if((threat = computeThreat()) == 2) return;
                byte side;
                if((side = (byte)((targetAngle+48)/16))>= 12) side-=12;
                setTargetAngle(side);
                state = 1;
                routeIndex = j;
                // A threat of 1 still turns, but leaves nextState unchanged.
                if(threat == 1) continue;
                nextState = 1;
            }
            // If no turn happened, state 0 or 5 becomes the left tilt, state 4.
            if(state != 0 && state != 5) return;
            state = 4;
        }
    }

    public final void turnRight()
    {
        if(state == 3 || state == 6) return;
        int found = 0;
        // Mirror of turnLeft: a right press during a left turn cancels it, and class 1 rows are
        // the right branches.
        if(state == 1)
            for(int j = 0;j < routeLength;j++)
                if(route[j][2] == 0 && route[j][9] == 0)
                {
                    byte side;
                    if((side = (byte)((targetAngle-48)/16))< 0) side+=12;
                    setTargetAngle(side);
                    state = 0;
                    routeIndex = j;
                    found = 1;
                    nextState = 2;
                }
        if(found == 0)
        {
            for(int j = 0;j < routeLength;j++)
            {
                if(route[j][2] != 1 || state == 2 || ready != 0) continue;
                byte threat;
                if((threat = computeThreat()) == 2) return;
                byte side;
                if((side = (byte)((targetAngle-48)/16))< 0) side+=12;
                setTargetAngle(side);
                state = 2;
                routeIndex = j;
                if(threat == 1) continue;
                nextState = 2;
            }
            if(state != 0 && state != 4) return;
            state = 5;
        }
    }

    private void setTargetAngle(byte side)
    {
        targetAngle = side*16;
        if(targetAngle == angle) return;
        // Speed band for the steering table: 1920 gives 2 and 3840 gives 4. The cap at 6 covers
        // faster cars.
        byte dist = (byte)((speed << 2)/3840);
        if(dist > 6) dist = 6;
        steerRate = (byte)(STEER_RATES[dist]+intensity);
        int wrapA = 0;
        // diffA is the way round with falling angle and diffB with rising angle. For example,
        // angle 16 and target 176 give 32 and 160, so the rate is negated.
        if(targetAngle > angle) wrapA=192;
        int diffA = angle-targetAngle+wrapA;
        int wrapB = 0;
        if(targetAngle <= angle) wrapB=192;
        int diffB = targetAngle-angle+wrapB;
        // An exact half turn picks its direction from sideSign at a fixed rate of 32.
        if(diffA == diffB)
        {
            steerRate = -32;
            if(sideSign == 0) steerRate = 32;
        }
        else if(diffA < diffB) steerRate = (byte)-steerRate;
    }
}
