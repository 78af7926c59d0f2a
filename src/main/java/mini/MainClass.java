/*
 * Starts the game as a MIDlet. The first startApp loads saved settings, tone sounds, MIDI players,
 * the palette, sprite sheets and font tables into static fields of Game, then builds the Game
 * canvas and shows it. Settings persist as one record in the store named HiScore; save writes it
 * and loadGameData reads it back in the same order. destroyApp, which quit calls, turns the
 * backlight off, and instance gives other code a static path to the running MIDlet.
 */
package mini;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements Constants
{

    /**
     * These settings are saved as ints in save order, after the Game.language byte.
     */
    public int savedLevel;

    public int savedTheme;
    public int targetSide;

    private Game gameCanvas;

    /**
     * Set by the constructor and cleared by quit, so it is null after quit.
     */
    public static MainClass instance=null;
    public static RecordStore recordStore;

    public int vibrationOn;
    
    public int playerBlockY;
    public int difficulty;
    public int playerBlockX;
    public int soundOn;

    static
    {
        System.gc();
    }

    public MainClass()
    {
        instance = this;
    }

    @Override
    public void destroyApp(boolean unconditional)
    {
        DeviceControl.setLights(0, 0);
    }

    @Override
    public void pauseApp()
    {
    }

    /**
     * Returns a realized MIDI player for /mini/Resources/<name>.mid, or null if creating or
     * realizing it throws. Every Game player filled from here may therefore be null.
     */
    private Player loadMidi(String name)
    {
        Player p;
        InputStream is=null;
        try
        {
            p=Manager.createPlayer(is=getClass().getResourceAsStream("/mini/Resources/" + name + ".mid"),"audio/midi");
            p.realize();
            return p;
        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * destroyApp runs first, so the backlight is off before the MIDlet reports itself destroyed.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance=null;
    }

    /**
     * Serialises Game.language as one byte plus eight ints, 33 bytes in all. op 1 adds a record,
     * which is how a new empty store gets record 1; any other op overwrites record 1, which must
     * already exist. On failure the store is closed and nothing is reported.
     */
    public final void save(byte op)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream );
        byte [] dataSave;

        try
        {
            dataOutputStream.writeByte(Game.language);
            dataOutputStream.writeInt(savedTheme);
            dataOutputStream.writeInt(savedLevel);
            dataOutputStream.writeInt(difficulty);
            dataOutputStream.writeInt(playerBlockX);
            dataOutputStream.writeInt(playerBlockY);
            dataOutputStream.writeInt(targetSide);
            dataOutputStream.writeInt(vibrationOn);
            dataOutputStream.writeInt(soundOn);
            dataOutputStream.close();
            dataSave = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore( "HiScore", true );
            if (op == 1)
                recordStore.addRecord( dataSave, 0, dataSave.length );
            else
                recordStore.setRecord(1, dataSave, 0, dataSave.length );
            recordStore.closeRecordStore();
        } catch ( Exception e ) {
            try { recordStore.closeRecordStore(); } catch ( Exception closed ) {}
        }
    }

    public void startApp()
    {
        // Light 0 at level 100 turns the backlight fully on, and destroyApp sets it back to 0.
        DeviceControl.setLights(0, 100);
        System.gc();

        // The application property shop, or null if it is not defined, is handed to Game.
        Game.extraMenuEntry = getAppProperty("shop");
        
        // Must run before new Game() so the canvas finds its sounds, palettes and sheets already
        // loaded. A resume after pauseApp keeps the running canvas.
        if (gameCanvas == null)
        {
            loadGameData();

            // Establishes the class for the game screen
            gameCanvas = new Game();
        }

        // Display the game screen
        Display.getDisplay(this).setCurrent(gameCanvas);

    }

    private void loadGameData()
    {
        InputStream is=null;

        byte [] data = new byte[164];
        try
        {
            // The store is created if missing, and an empty store leads to defaults that are
            // written as a new record.
            recordStore = RecordStore.openRecordStore("HiScore", true);
            if (recordStore.getNumRecords() == 0)
            {
                Game.language = -1;
                savedTheme = -1;

                savedLevel = 0;
                
                difficulty = 0;
                playerBlockX = 0;
                playerBlockY = 0;
                targetSide = 0;

                vibrationOn = 1;
                soundOn = 1;

                // Closed before save, which opens the store again itself.
                recordStore.closeRecordStore();
                save((byte)1);
            }
            else
            {
                // Reads the fields in the exact order save writes them; changing one order without
                // the other shifts every field after the change.
                byte[] saveData = recordStore.getRecord(1);
  	        DataInputStream inputData = new DataInputStream(new ByteArrayInputStream(saveData));
                Game.language = inputData.readByte();
  	        savedTheme = inputData.readInt();
                savedLevel = inputData.readInt();
                difficulty = inputData.readInt();
                playerBlockX = inputData.readInt();
                playerBlockY = inputData.readInt();
                targetSide = inputData.readInt();

                vibrationOn = inputData.readInt();
                soundOn = inputData.readInt();

                inputData.close();
	        recordStore.closeRecordStore( );
            }
        } catch ( Exception e ) {}

        try
        {
            // sound.bin holds five tone sequences back to back, read in turn as 164, 114, 43, 92
            // and 60 bytes into the level, intro, menu, lose and win sounds.
            is=getClass().getResourceAsStream("/mini/Resources/sound.bin");
            is.read(data);
            Game.levelSound = new Sound(data,Sound.FORMAT_TONE);
            data = new byte[114];
            is.read(data);
            Game.introSound = new Sound(data,Sound.FORMAT_TONE);
            data = new byte[43];
            is.read(data);
            Game.menuSound = new Sound(data,Sound.FORMAT_TONE);
            data = new byte[92];
            is.read(data);
            Game.loseSound = new Sound(data,Sound.FORMAT_TONE);
            data = new byte[60];
            is.read(data);
            Game.winSound = new Sound(data,Sound.FORMAT_TONE);
            data = null;
            is.close();
        } catch (IOException ex) {}

        Game.levelPlayer=loadMidi("present");
        Game.introPlayer=loadMidi("logo");
        Game.gamePlayer=loadMidi("loop");
        Game.menuPlayer=loadMidi("interfase");
        Game.losePlayer=loadMidi("muere");
        Game.winPlayer=loadMidi("gana");

        try
        {
            // paletas.bin starts with its byte length as an int, followed by 16-bit colours, so a
            // length of 64 gives 32 entries.
            DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/mini/Resources/paletas.bin"));
            int len=dis.readInt();
            Game.paletteColors=new short[len>>1];
            for (int i=0;i<len>>1;i++)
                Game.paletteColors[i]=dis.readShort();
            dis.close();
            dis=null;
        }
        catch(Exception e) {}

        Game.splashSprites=new SpriteSheet(null,"/mini/Resources/topgam_total.bin", (short)3, TOTAL_PALETTES, TOTAL_ALPHA, (byte) 5, TOTAL_SIZES);
        try {
            Game.bigFont=new SpriteSheet(null,"/mini/Resources/typo.bin", (short)160, FONT_PALETTES,FONT_ALPHA, (byte) 8, BIG_FONT_SIZE,FONT_GRID);
            Game.smallFont=new SpriteSheet(null,"/mini/Resources/tex_typo_small.bin", (short)96, SMALL_FONT_PALETTES,FONT_ALPHA, (byte) 8, SMALL_FONT_SIZES,SMALL_FONT_GRID);
            // tables.bin holds four byte tables read in this order: 160 big-font widths, 222
            // small-font map entries, 93 big-font map entries and 190 small-font widths.
            Game.bigFontWidths=new byte[160];
            Game.smallFontMap=new byte[222];
            Game.bigFontMap=new byte[93];
            Game.smallFontWidths=new byte[190];

            DataInputStream inputS = null;

            while (inputS == null) {
                inputS=new DataInputStream(getClass().getResourceAsStream("/mini/Resources/tables.bin"));
            }
            inputS.read(Game.bigFontWidths);
            inputS.read(Game.smallFontMap);
            inputS.read(Game.bigFontMap);
            inputS.read(Game.smallFontWidths);
            inputS.close();
        } catch (Exception e)
        {}
    }
}
