/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. Draws and
 * reads 4444 ARGB pixels and transformed images on MicroEmulator's J2SE graphics, so what is drawn
 * can be read back. The emulator's classes are reached by reflection: the MIDlet's class loader
 * holds copies of them that the running emulator does not use.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /** Without transparency every pixel is opaque; format 4444 is the only one used. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format)
    {
        // format is ignored, and pixels are always read as 4444 ARGB; Nokia's class also takes
        // other formats. getPixels ignores it the same way.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (p >> 12 & 15) * 17 : 255;
                argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
            }
        draw(argb, width, height, x, y, manipulation);
    }

    /** Reads back what was drawn on this graphics' image, as 4444 ARGB. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        BufferedImage image = (BufferedImage) call(call(graphics, "getImage"), "getImage");
        AffineTransform origin = ((Graphics2D) call(graphics, "getGraphics")).getTransform();
        x += (int) origin.getTranslateX();
        y += (int) origin.getTranslateY();
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int p = image.getRGB(x + col, y + row);
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | p >> 4 & 15);
            }
    }

    /** anchor 0 is the top left corner. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        // anchor is ignored, so x and y are always the top left corner; Nokia's class places the
        // image by its anchor.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        ((BufferedImage) call(image, "getImage")).getRGB(0, 0, width, height, argb, 0, width);
        draw(argb, width, height, x, y, manipulation);
    }

    /**
     * The flips are applied first, then the rotation (90, 180 or 270 degrees counter-clockwise)
     * that is left in manipulation.
     */
    private void draw(int[] argb, int width, int height, int x, int y, int manipulation)
    {
        int turns = (manipulation & 511) / 90;
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int outWidth = turns % 2 == 0 ? width : height;
        int outHeight = turns % 2 == 0 ? height : width;
        BufferedImage out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int sx = flipX ? width - 1 - col : col;
                int sy = flipY ? height - 1 - row : row;
                int dx = sx, dy = sy;
                for (int t = 0, w = width; t < turns; t++)
                {
                    int turned = w - 1 - dx;
                    dx = dy;
                    dy = turned;
                    w = w == width ? height : width;
                }
                out.setRGB(dx, dy, argb[row * width + col]);
            }
        ((Graphics2D) call(graphics, "getGraphics")).drawImage(out, x, y, null);
    }

    private static Object call(Object target, String method)
    {
        try
        {
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
