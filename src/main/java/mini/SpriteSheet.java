/*
 * Holds a set of sprite frames that share one pixel format and take their colours from 16-entry
 * palettes in Game.paletteColors. Format bits 2-4 choose the storage: a value of 8 after masking
 * with 28 keeps packed bytes per frame in pixelData for decodeFrame to decode on demand, and any
 * other value decodes each frame once into an Image. Format bits 0-1 give the pixel depth: 0 for 2
 * bits, 1 for 4 bits and 2 for 8 bits. sizes, palettes and alpha each hold either one entry shared
 * by all frames or one entry per frame.
 */
package mini;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Clase que define los SpriteSheets.

public final class SpriteSheet implements Constants
{
    /**
     * Either one width and height pair for every frame or one pair per frame, chosen by a length
     * greater than 2.
     */
    public short [] sizes;
    /**
     * Palette numbers, each selecting the 16 colours that start at number * 16.
     */
    public byte palettes[];
    public boolean alpha[];
    /**
     * Frame grid of the packed 2-bit source, used only by readPacked.
     */
    public byte cols;
    public byte rows;
    public byte format;

    public Image images[];
    public byte pixelData[][];

    // Constructores (con y sin tamaño de rejilla).
    public SpriteSheet(InputStream is, String fname, short frameCount, byte pal[], boolean alp[], byte pixelformat, short [] szs, byte size[])
    {
        // A stream can be given instead of fname. It is closed here only when fname is not null,
        // so a caller's stream with a null name stays open. Exceptions are caught, leaving the
        // sheet with whatever had loaded.
        sizes=szs;
        format=pixelformat;
        palettes=pal;
        alpha=alp;

        cols=size[0];
        rows=size[1];

        try {
            if (is == null)
                is=getClass().getResourceAsStream(fname);
            // Example: format 8 masks to 8 and stays packed, while format 5 masks to 4 and loads
            // Images with 4-bit pixels.
            if ((byte)(format&(28))==8)
                readPacked(is,frameCount);
            else
                loadImages(is,frameCount,false);
            if (fname != null)
                is.close();
            is=null;
        } catch (Exception e) { }
    }

    public SpriteSheet(InputStream is, String fname, short frameCount, byte pal[], boolean alp[], byte pixelformat, short [] szs)
    {
        sizes=szs;
        format=pixelformat;
        palettes=pal;
        alpha=alp;

        // Without a grid the frames follow one another: one column of frameCount rows.
        cols=1;
        rows=(byte)frameCount;

        try {
            if (is == null)
                is=getClass().getResourceAsStream(fname);
            if ((byte)(format&(28))==8)
                readPacked(is,frameCount);
            else
                loadImages(is,frameCount,false);
            if (fname != null)
                is.close();
            is=null;
        } catch (Exception e) { }
    }

    public final void loadFrames(String fname, short frameCount, byte pal)
    {
        // Replaces the pixels of the first frameCount packed frames from another file, reusing the
        // buffers from readPacked, so their sizes must match. The palette numbers go into the
        // array handed to the constructor, which this sheet holds by reference, so that array
        // needs at least frameCount entries.
        for (int i = 0; i < frameCount; i++)
            palettes[i] = pal;
        try
        {
            InputStream is = getClass().getResourceAsStream(fname);
            for (int i = 0; i < frameCount; i++)
              new DataInputStream(is).readFully(pixelData[i]);
            is.close();
            is = null;
        } catch (Exception e) {}
    }

    public final void decodeFrame(short pixelData[],short frame)
    {
        // Writes colours into the caller's buffer, whose name hides the field. The buffer must
        // hold the pixel count rounded up to 4 for 2-bit data and to 2 otherwise. Any depth other
        // than 0 is read as two pixels per byte, high nibble first. In 2-bit data the top two bits
        // are the leftmost pixel, so byte 0xE4 gives colour indices 3, 2, 1, 0.
        int totpixels=(sizes[0]*sizes[1]),curpalBase=(palettes[0]*16);
        if (sizes.length>2)
            totpixels=(sizes[frame<<1]*sizes[(frame<<1)+1]);
        if (palettes.length>1)
            curpalBase=(palettes[frame]*16);

        if ((byte)(format&3)==0) {
            for (int lpos=0, ext=0, totres=0; lpos<(totpixels);ext++)
            {
                int dt=this.pixelData[frame][ext];
                pixelData[(totres)+3]=Game.paletteColors[curpalBase+(dt&3)];
                dt>>=2;
                pixelData[(totres)+2]=Game.paletteColors[curpalBase+(dt&3)];
                dt>>=2;
                pixelData[(totres)+1]=Game.paletteColors[curpalBase+(dt&3)];
                dt>>=2;
                pixelData[(totres)+0]=Game.paletteColors[curpalBase+(dt&3)];
                totres+=4;
                lpos+=4;
                dt=0;
            }
        }
        else {
            int lpos=0,ext=0;
            while ((lpos<<1)<totpixels)
            {
                int dt=(int)this.pixelData[frame][ext]&0xFF;
                pixelData[(lpos<<1)+0]=Game.paletteColors[(curpalBase+((int)dt>>4))];
                pixelData[(lpos<<1)+1]=Game.paletteColors[(curpalBase+((int)dt&15))];
                lpos++;
                ext++;
                dt=0;
            }
        }
    }

    // Método/procedimiento para decodificador los píxeles de la imagen (descodificación en runtime)
    public static void decodePixels(byte pixelData[],short buf_pixels[],int palette,int totpixels,int dataIndex,int bufIndex,byte format)
    {
        // dataIndex counts pixels and becomes a byte offset through >> 2 for 2-bit data and >> 1
        // for 4-bit data, so pixel 8 of 2-bit data starts at byte 2. bufIndex is the first output
        // slot, and depths 2 and 3 read one byte per pixel as the palette index.
        int lpos=0,ext=dataIndex,curpalBase=(palette*16);

        if ((byte)(format&3)==0){
            lpos=0;
            ext=(int)(dataIndex>>2);
            int totres=bufIndex;
            while ((lpos<<2)<totpixels)
            {
                int dt=pixelData[ext+lpos]&0xFF;
                buf_pixels[(totres)+3]=Game.paletteColors[curpalBase+(dt&3)];
                dt>>=2;
                buf_pixels[(totres)+2]=Game.paletteColors[curpalBase+(dt&3)];
                dt>>=2;
                buf_pixels[(totres)+1]=Game.paletteColors[curpalBase+(dt&3)];
                dt>>=2;
                buf_pixels[(totres++)+0]=Game.paletteColors[curpalBase+(dt&3)];
                totres+=3;
                lpos++;
            }
        }
        else if ((byte)(format&3)==1){
            lpos=0;
            ext=(int)(dataIndex>>1);
            int totres=bufIndex;
            while ((lpos<<1)<totpixels)
            {
                int dt=pixelData[ext+lpos]&0xFF;
                buf_pixels[(totres++)+0]=Game.paletteColors[curpalBase+((dt&0xFF)>>4)];
                buf_pixels[(totres++)+0]=Game.paletteColors[curpalBase+(dt&15)];
                lpos++;
            }
        }
        else
            for (lpos=0;lpos<totpixels;lpos++) buf_pixels[bufIndex+lpos] = Game.paletteColors[curpalBase+(pixelData[(lpos+dataIndex)]&0xFF)];
    }

    private void readPacked(InputStream is,short frameCount) throws Exception
    {

        // compression is the shift from pixel count to byte count: 2 for 2-bit, 1 for 4-bit and 0
        // for 8-bit data.
        pixelData=new byte[frameCount][];
        byte compression=1;

        if ((byte)(format&3)==0)
            compression=2;
        else if ((byte)(format&3)==2)
            compression=0;

        if ((byte)(format&3)==0)
        {
            int actualFrame=0;

            // For 2-bit sheets the whole grid is read at once. lN is the byte size of one frame,
            // and each source scan line runs across all cols frames of a grid row.
            int lN=((sizes[0]*sizes[1])>>(compression)), TF_SIZE = ((sizes[0]*sizes[1])>>(compression));
            byte lData[] = new byte[lN*frameCount];

            new DataInputStream(is).readFully(lData);

            for (int col=0;col<cols;col++)
            {
                for (int rw=0;rw<rows;rw++)
                {
                    int totPixels=0;   // Total number of pixels processed...
                    // Frames are numbered down each column first. Example: with cols 2, rows 1 and
                    // 8 by 2 pixels, a line is 2 bytes, so frame 0 takes bytes 0-1 and 4-5 and
                    // frame 1 takes bytes 2-3 and 6-7.
                    pixelData[actualFrame]=new byte[TF_SIZE];
                    for (int y=0;y<sizes[1];y++)
                    {
                        for (int col2=0;col2<((sizes[0])>>(compression));col2++)
                            pixelData[actualFrame][totPixels++] = lData[(cols*rw*lN)+((col+(y*cols))*(sizes[0]>>(compression)))+col2];

                    }
                    actualFrame++;
                } // rw
            }
            lData = null; System.gc();
        }
        else {
            // Other depths store frames one after another, each sized from its own sizes pair when
            // one is given.
            for (int k=0;k<frameCount;k++) {
                int totpixels=sizes[0]*sizes[1];
                if (sizes.length>2)
                    totpixels=sizes[k*2]*sizes[(k*2)+1];

                pixelData[k]=new byte[(totpixels>>(compression))];
                new DataInputStream(is).readFully(pixelData[k]);
            }
        }
    }

    private void loadImages(InputStream is,short frameCount,boolean reuseImages) throws Exception
    {

        if (!reuseImages)
            images=new Image[frameCount];
        byte compression=1;

        // The shift from pixels to bytes, as in readPacked: 2 for 2-bit, 1 for 4-bit, 0 for 8-bit.
        if ((byte)(format&3)==0)
            compression=2;
        else if ((byte)(format&3)==2)
            compression=0;

        for (int ss=0;ss<frameCount;ss++)
        {
            int iw=sizes[0],ih=sizes[1];
            if (sizes.length>2)
            {
                iw=sizes[ss*2];
                ih=sizes[ss*2+1];
            }

            // reuseImages is always false here, so images are always allocated before use.
            if (!reuseImages)
                images[ss]=DirectUtils.createImage(iw,ih,0x00000000);

            // Each frame is decoded into 16-bit colours and drawn onto an image created fully
            // transparent. 4444 is the DirectGraphics value TYPE_USHORT_4444_ARGB, and hasAlpha
            // decides whether the alpha nibble is applied.
            DirectGraphics dg=DirectUtils.getDirectGraphics(images[ss].getGraphics());
            byte palette=palettes[0];
            if (palettes.length>1)
                palette=palettes[ss];

            boolean hasAlpha=alpha[0];
            if (alpha.length>1)
                hasAlpha=alpha[ss];

            {
                byte[] comrgb = new byte[(iw)*(ih)>>(compression)];
                short rgb[] = new short[iw*ih];
                int offset = 0;

                new DataInputStream(is).readFully(comrgb);

                decodePixels(comrgb,rgb,palette,(iw*ih),offset,0,format);

                dg.drawPixels(rgb,hasAlpha,0,iw,0,0,iw,ih,0,4444);
                rgb = null;
                comrgb = null;
            }
        }

    }
}
