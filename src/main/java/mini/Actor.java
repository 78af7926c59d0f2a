/*
 * Moves one computer-driven sprite through the rooms of Game.map along track paths stored in
 * Game.trackData, and draws it. spawn reads a spawn record, allocates the frame buffer and calls
 * loadPath, which turns the room column, row and path number in mapState into a world-space anchor
 * and a side vector. Each move call steps the actor along its heading. scanAhead then checks
 * whether the anchor has been reached and follows a link to another path in the same room or,
 * through findPath, in a neighbouring room; if no link applies, the actor stops. Positions are
 * world pixels shifted left 8, and vertical differences are shifted right 7 instead of 8, so the
 * vertical part counts double in every distance test.
 */
package mini;

// Clase que define un actor que se mueve por las habitaciones del mapa.

public final class Actor implements Constants
{
    /**
     * Path state: [0] path number in the room, [1] path offset in trackData, [2] link type, [3] side
     * vector index, [4],[5] path anchor in world fixed point, [6] signed distance to the anchor
     * when the path was loaded, [7],[8] room column and row.
     */
    public int mapState[];

    /**
     * x and y are world pixels times 256, and prevX and prevY hold the position before the last
     * step so restorePos can undo it. speed is added each move call in the same fixed point,
     * scaled by a sinCos entry. probeX and probeY are the side point that move computes.
     */
    public int index,x,y,prevX,prevY,probeX,probeY,speed,targetSpeed,maxSpeed;
    /**
     * stuck set to 1 stops move from stepping, and checkCollision resets it to 0. done set to 1
     * also stops stepping; spawn sets it for a zero speed, and move sets it at a path end or on
     * tile type 5 or 6.
     */
    public byte stuck,done;

    /**
     * angle picks one of four frame rows through angle / 3, and move wraps it below 12 when
     * spinning. dirIndex is angle * 16 at spawn and indexes sine and cosine pairs in Game.sinCos.
     * offsetX and offsetY reach from the centre to one collision end, and the other end lies at
     * the centre minus them.
     */
    public byte angle;
    public int dirIndex,offsetX,offsetY;
    public int flip;

    /**
     * lastFrame is the frame already decoded into pixels, so draw decodes only when frameIndex
     * differs. spawn sets it to 31, which forces a decode on the first draw unless frameIndex is
     * also 31.
     */
    public byte frameIndex,lastFrame;
    public short pixels[];

    /**
     * removeTimer is -1 in normal motion, and any other value makes move spin the sprite instead
     * of following paths. type is the low three bits of the spawn record and selects the collision
     * size, frame table and frame buffer size.
     */
    public byte removeTimer,type;

    // Constructor
    public Actor()
    {
        // Allocated once per actor and refilled by every spawn.
        mapState=new int[10];
        index=0;
    }

    /**
     * Types 1, 2 and 4 take frame and flip from a four-row table indexed by angle / 3, so 12
     * angles share four frames, three each; angle 7 uses row 2. Any other type keeps its current
     * frame and flip.
     */
    private void updateFrame()
    {
        if (type == 1) {
            frameIndex = (byte) Game.fourWayFrames[angle / 3][0];
            flip = Game.fourWayFrames[angle / 3][1];
        } else if (type == 2) {
            frameIndex = (byte) Game.fourWayFramesExtra[angle / 3][0];
            flip = Game.fourWayFramesExtra[angle / 3][1];
        } else if (type == 4) {
            frameIndex = (byte) Game.fourWayFramesFlipped[angle / 3][0];
            flip = Game.fourWayFramesFlipped[angle / 3][1];
        }
    }

    /**
     * When the heading differs from Game.player.mode by 6 steps of 16, the cap is 640; otherwise
     * it is the spawn speed. Whenever the cap changes, speed jumps straight to it. With an
     * unchanged cap, speed rises by 70 per call and is then clamped: cap 1858 and speed 1800 give
     * 1870, which is cut to 1858.
     */
    private void updateSpeed()
    {
        // Cálculo de la velocidad.
        int a=Game.angleDiff(dirIndex,Game.player.mode)/16;
        if (a == 6) {
            if (maxSpeed!=640) {
                maxSpeed = 640;
                speed=maxSpeed;
            }
        }
        else {
            if (maxSpeed!=targetSpeed) {
                maxSpeed = targetSpeed;
                speed = maxSpeed;
            }
            else if (speed<maxSpeed)
                speed+=70;
        }
        if (speed>maxSpeed)
            speed=maxSpeed;
    }
    
    /**
     * Only sets bits and never clears them, so the caller must clear Game.sensorBits before a
     * fresh test. Example: a collision size of 10 and extra of 0 give colR 100, so an end is hit
     * when its pixel distance, with the vertical part doubled, is below 10.
     */
    public final void testSensors(int vx1,int vy1,int vx2,int vy2,int vx3,int vy3,int vx4,int vy4,int extra)
    {
        // The collision radius squared is extra plus the square of the type's first dimension.
        int colR=(extra+(COLLISION_SIZES[type<<1]*COLLISION_SIZES[type<<1]));

        // Tests both ends of the actor (position plus and minus offset) against four points. Each
        // end and point sets its own bit in Game.sensorBits, 0x01 to 0x80. The third and fourth
        // points use twice the radius.
        int dist=((x+offsetX)-vx1)>>8;
        int dist1=((y+offsetY)-vy1)>>7;

        int dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
        Game.sensorBits|=1;

        dist=((x-offsetX)-vx1)>>8;
        dist1=((y-offsetY)-vy1)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
        Game.sensorBits|=2;

        dist=((x+offsetX)-vx2)>>8;
        dist1=((y+offsetY)-vy2)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
        Game.sensorBits|=4;

        dist=((x-offsetX)-vx2)>>8;
        dist1=((y-offsetY)-vy2)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
        Game.sensorBits|=8;

        dist=((x+offsetX)-vx3)>>8;
        dist1=((y+offsetY)-vy3)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<(colR<<1))
        Game.sensorBits|=0x10;

        dist=((x-offsetX)-vx3)>>8;
        dist1=((y-offsetY)-vy3)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<(colR<<1))
        Game.sensorBits|=0x20;

        dist=((x+offsetX)-vx4)>>8;
        dist1=((y+offsetY)-vy4)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<(colR<<1))
        Game.sensorBits|=0x40;

        dist=((x-offsetX)-vx4)>>8;
        dist1=((y-offsetY)-vy4)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<(colR<<1))
        Game.sensorBits|=0x80;
    }

    // -Colisión-
    public final byte checkCollision(int vx1,int vy1,int vx2,int vy2, int extra)
    {
        // Tests the same two ends against only two points and returns the first hit in this order:
        // 1 and 2 for the first point with the plus and minus end, 3 and 4 for the second point, 0
        // for none. stuck is cleared on every call, whatever the result.
        stuck=0;
        int colR=(extra+(COLLISION_SIZES[type<<1]*COLLISION_SIZES[type<<1]));
        int dist=((x+offsetX)-vx1)>>8;
        int dist1=((y+offsetY)-vy1)>>7;
        int dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
            return 1;

        dist=((x-offsetX)-vx1)>>8;
        dist1=((y-offsetY)-vy1)>>7;
        dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
            return 2;

        dist=((x+offsetX)-vx2)>>8;
        dist1=((y+offsetY)-vy2)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
            return 3;

        dist=((x-offsetX)-vx2)>>8;
        dist1=((y-offsetY)-vy2)>>7;

        dista=(dist*dist)+(dist1*dist1);
        if (dista<colR)
            return 4;
        return 0;
    }

    // -Comprueba los enlaces del camino actual-
    private int scanAhead(int dx,int dy)
    {
        // dx and dy run from the actor to the path anchor. Projecting them on the path's side
        // vector and comparing the sign with mapState[6], which was recorded at load, shows
        // whether the anchor is reached: the same sign returns 0, while a flipped sign or zero
        // gives the overshoot in pixels.
        int dotProduct,result=0,pindex;
        dotProduct=((DIRECTION_VECTORS[mapState[3]<<1]*dx)+(DIRECTION_VECTORS[1+(mapState[3]<<1)]*dy))>>14;
        if (dotProduct*mapState[6]<=0)
        {
            result=dotProduct;
            if (dotProduct<0)
                result=-result;
        }
        else
            return 0;
        // Byte 4 of the path record holds the link count in its low five bits, and each link is
        // two bytes from offset 5: a flag byte and a target byte.
        int link=(Game.trackData[mapState[1]+4]&0x1F);
        byte lpos=0;
        // A load distance of zero or more selects links with bit 2 clear, and a negative one
        // selects links with bit 2 set, so the direction of approach picks the link set.
        if (mapState[6]<0)
            lpos=1;

        for (pindex=0;pindex<link;pindex++)
        {
            if (((Game.trackData[mapState[1]+5+(pindex<<1)]>>2)&1)==lpos)
            {
                // Link type 3 leaves the room, and its target is a side passed to findPath. If the
                // neighbouring room has no matching path, the loop goes on to later links.
                if ((Game.trackData[mapState[1]+5+(pindex<<1)]&3)==3)
                {
                    if (findPath(Game.trackData[mapState[1]+5+(pindex<<1)+1])!=0)
                    {
                        loadPath();
                        return 0;
                    }
                }
                else if ((Game.trackData[mapState[1]+5+(pindex<<1)]&3)==0)
                {                   
                    // Link type 0 switches to another path in the same room, whose number is the
                    // target byte.
                    mapState[2]=(byte)(Game.trackData[mapState[1]+5+(pindex<<1)]&3);
                    mapState[0]=Game.trackData[mapState[1]+5+(pindex<<1)+1];
                    loadPath();
                    return 0;
                }
            }
        }

        // No link was taken, so the overshoot goes back to move, which stops the actor and steps
        // it back by this many pixels.
        return result;
    }

    /**
     * Clears index and drops the frame buffer. spawn must run again before draw, because draw
     * decodes into pixels.
     */
    public final void reset()
    {
        index=0;
        pixels=null;
        System.gc();
    }

    private byte findPath(int npath)
    {
        // Sides 0 to 3 step the room column plus one, column minus one, row minus one and row plus
        // one. nside is the opposite side that the entering link in the new room must name, and
        // any other value keeps the current room with nside 1. Example: column 2, row 5 and side 0
        // look in map[5 * 15 + 3] for a type 3 link to side 1.
        int nX=mapState[7],nX1=mapState[8],nside=1;
        if (npath==0)
            nX++;
        else if (npath==1)
        {
            nX--;
            nside=0;
        }
        else if (npath==2)
        {
            nX1--;
            nside=3;
        }
        else if (npath==3)
        {
            nX1++;
            nside=2;
        }
        int pospath=0,pNum,lIndex,link;
        // The map index uses 15 columns by 30 rows, and the low 7 bits of an entry give the room
        // block.
        pNum=(Game.map[((nX1%30)*15)+(nX%15)]&127);

        short roomBase=Game.blockOffsets[pNum];
        // Each room block starts with a count of 7-byte records, which are skipped, then the path
        // count, then path records of 5 bytes plus 2 per link.
        lIndex=roomBase+((Game.trackData[roomBase]*7)+1);
        byte pathCount=Game.trackData[lIndex++];

        for (pospath=0;pospath<pathCount;pospath++)
        {
            link=Game.trackData[lIndex+4]&0x1F;
            for (pNum=0;pNum<link;pNum++)
            {
                if ((Game.trackData[lIndex+5+(pNum<<1)]&3)==3)
                {
                    if (Game.trackData[lIndex+5+(pNum<<1)+1]==nside)
                    {
                        int newX=((Game.trackData[lIndex+0]<<8) | (Game.trackData[lIndex+1]&255));
                        int newY=((Game.trackData[lIndex+2]<<8) | (Game.trackData[lIndex+3]&255));
                        // npX and npY run from the candidate anchor, whose room origin is column *
                        // 512 and row * 256, to the current anchor. Their cross product with the
                        // current side vector is the sideways gap, and a gap under 10 pixels
                        // counts as the same track line.
                        int npX=(mapState[4]-(((nX*512)+newX)<<8))>>8;
                        int npY=(mapState[5]-(((nX1*256)+newY)<<8))>>7;
                        int pproduct=((DIRECTION_VECTORS[mapState[3]<<1]*npY)-(DIRECTION_VECTORS[1+(mapState[3]<<1)]*npX))>>14;
                        if (pproduct<0)
                            pproduct=-pproduct;
                        if (pproduct<10)
                        {
                            // Only the room and path number are stored here, so the caller must
                            // then call loadPath to refresh the offset, anchor and side.
                            mapState[7]=nX;
                            mapState[8]=nX1;
                            mapState[0]=(byte)pospath;
                            return 1;
                        }
                    }
                }
            }
            lIndex+=(link<<1)+5;
        }
        return 0;
    }

    private void loadPath()
    {
        // Rebuilds the path offset, anchor and side vector from mapState[7], [8] and [0], so those
        // must be set first. Example: column 1 and local x 100 give anchor x (512 + 100) << 8 =
        // 156672.
        int room=Game.map[((mapState[8]%30)*15)+(mapState[7]%15)]&127;
        mapState[1]=Game.nodeOffset(room,mapState[0]);
        mapState[4]=(Game.trackData[mapState[1]]<<8) | (Game.trackData[mapState[1]+1]&255);
        mapState[5]=(Game.trackData[mapState[1]+2]<<8) | (Game.trackData[mapState[1]+3]&255);
        mapState[4]=((mapState[7]*512)+mapState[4])<<8;
        mapState[5]=((mapState[8]*256)+mapState[5])<<8;
        mapState[3]=(byte)((Game.trackData[mapState[1]+4]>>5)&3);
        int dx=(mapState[4]-x)>>8;
        int dy=(mapState[5]-y)>>7;
        // scanAhead later treats a sign change of this distance as reaching the anchor.
        mapState[6]=((DIRECTION_VECTORS[mapState[3]<<1]*dx)+(DIRECTION_VECTORS[(mapState[3]<<1)+1]*dy))>>14;
    }

    public final void spawn(int posx, int posy, int spawnIndex)
    {
        // Byte 0 of the spawn record holds the spawn side in bits 0-1 and the path number in bits
        // 2-7; byte 2 holds the type in bits 0-2 and a speed level from 0 to 31 in bits 3-7.
        lastFrame=(byte)31;
        type=(byte)(Game.trackData[spawnIndex+2]&7);

        pixels=new short[CAR_SIZES[TYPE_FRAME[type]<<1]*CAR_SIZES[(TYPE_FRAME[type]<<1)+1]];
        x=(posx<<8);
        y=(posy<<8);
        prevX=x;
        prevY=y;
        // Scales the level to 0..3840, so level 15 gives 15 * 3840 / 31 = 1858. Level 0 leaves the
        // actor standing.
        targetSpeed=(((Game.trackData[spawnIndex+2]>>3)&31)*(3840))/31;
        done=0;
        if (targetSpeed == 0)
            done = 1;
        stuck=0;
        // The spawn room comes from the room size of 512 by 256 pixels. x and y are already set
        // because loadPath measures from them.
        mapState[7]=posx/512;
        mapState[8]=posy/256;
        mapState[0]=Game.trackData[spawnIndex+0]>>2&63;
        loadPath();

        angle=(byte)SPAWN_SIDES[Game.trackData[spawnIndex]&3];
        dirIndex=(angle*16);
        // targetSpeed is already set, and updateSpeed copies it into maxSpeed and speed.
        updateSpeed();

        // One collision end lies the second collision size along the heading. The >> 6 turns
        // pixels times a 2^14-scaled sine into fixed point, and >> 7 halves the vertical part.
        offsetX=(COLLISION_SIZES[1+(type<<1)]*Game.sinCos[dirIndex<<1])>>6;
        offsetY=-((COLLISION_SIZES[1+(type<<1)]*Game.sinCos[1+(dirIndex<<1)])>>7);

        index=spawnIndex;
        removeTimer=-1;
    }

    public final void restorePos()
    {
        x=prevX;
        y=prevY;
    }

    public final void move()
    {
        int npX,npY,i;

        // Spin mode leaves dirIndex and removeTimer unchanged here, so the actor keeps drifting
        // along its current heading while only the drawn frame turns.
        if (removeTimer!=-1)
        {
            // While removeTimer runs, the actor spins a quarter turn per call and moves a fixed 30
            // pixels without any path checks.
            angle+=3;
            if (angle>=12)
                angle-=12;
            
            updateFrame();

            // sinCos entries are scaled by 2^14, and y uses 2^15, so the vertical step is
            // halved.
            x+=((30<<8)*Game.sinCos[dirIndex<<1])>>14;
            y-=((30<<8)*Game.sinCos[(dirIndex<<1)+1])>>15;
            return;
        }
        updateFrame();

        // The step uses the speed left by the previous call, because updateSpeed runs after it.
        if(stuck!=1)
        {
            if (done==1)
            {

            }
            else
            {
                prevX=x;
                prevY=y;

                x+=(speed*Game.sinCos[dirIndex<<1])>>14;
                y-=(speed*Game.sinCos[(dirIndex<<1)+1])>>15;
                updateSpeed();
            }
        }

        // (sinCos[2i+1], sinCos[2i]) is perpendicular to the step direction (sinCos[2i],
        // -sinCos[2i+1]). product is therefore the sideways offset from the actor to the anchor,
        // pushed 25 pixels further out, and the probe point sits that far to the side of the
        // actor.
        int dx=(mapState[4]-x)>>8;
        int dy=(mapState[5]-y)>>7;
        int product=((Game.sinCos[(dirIndex<<1)+1]*dx)+(Game.sinCos[dirIndex<<1]*dy))>>14;
        if (product<0)
            product-=25;
        else
            product+=25;

        probeX=(((product*Game.sinCos[(dirIndex<<1)+1])>>6))+x;
        probeY=((product*Game.sinCos[(dirIndex<<1)]>>7))+y;
        // A nonzero overshoot stops the actor and moves it back that many pixels along its
        // heading. prevX and prevY follow it, so restorePos cannot undo the correction.
        if ((i=scanAhead(dx,dy))!=0)
        {
            done=1;
            x-=(i*Game.sinCos[dirIndex<<1])>>6;
            y+=(i*Game.sinCos[(dirIndex<<1)+1])>>7;
            prevX=x;
            prevY=y;
        }
        else
        {
            byte tile;
            // Tile types 5 and 6 at the pixel position also stop the actor where it is.
            if ((tile=Game.tileTypeAt(x>>8,y>>8))==5 || tile == 6) {
                done=1;
                prevX=x;
                prevY=y;
            }
        }
    }

    public final void draw()
    {
        if (lastFrame!=frameIndex)
        {
            Game.carSprites.decodeFrame(pixels,(short)frameIndex);
            lastFrame=frameIndex;
        }
        // With flip set, the horizontal origin is mirrored: width 20 and origin 5 give 20 - 1 - 5
        // = 14. The sprite is placed relative to Game.camX and Game.camY, shifted down 32 pixels,
        // in DirectGraphics format 4444.
        int fdx=FRAME_ORIGINS[frameIndex<<1];
        if (flip != 0)
            fdx=((CAR_SIZES[frameIndex<<1]-1)-fdx);
        Game.directGraphics.drawPixels(pixels,true,0,CAR_SIZES[frameIndex<<1],((x>>8)-Game.camX)-fdx,((y>>8)-Game.camY)-FRAME_ORIGINS[1+(frameIndex<<1)]+32, CAR_SIZES[frameIndex<<1],CAR_SIZES[(frameIndex<<1)+1],flip,4444);
    }

    /**
     * Projects the vector from the actor to tX, tY onto the heading at sinCos index xside, using
     * the same step direction as move with the vertical part doubled. The result is in pixels:
     * positive means ahead and negative means behind.
     */
    public final int forwardDot(int tX,int tY,int xside)
    {
        int vx=(tX-x)>>8;
        int vy=(tY-y)>>7;

        return ((Game.sinCos[xside<<1]*vx)+((-Game.sinCos[1+(xside<<1)])*vy))>>14;
    }
}
