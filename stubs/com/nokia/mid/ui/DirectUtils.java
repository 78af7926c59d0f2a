/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. Images with
 * an alpha channel and DirectGraphics, drawn on MicroEmulator's own J2SE graphics.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils
{
    /** A mutable image filled with argb; unlike MIDP's own, it keeps transparency. */
    public static Image createImage(int width, int height, int argb)
    {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new DirectGraphics(graphics);
    }

    private static final class ArgbImage extends J2SEMutableImage
    {
        private final BufferedImage image;

        ArgbImage(int width, int height, int argb)
        {
            super(1, 1);
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    image.setRGB(x, y, argb);
        }

        public java.awt.Image getImage()
        {
            return image;
        }

        public Graphics getGraphics()
        {
            Graphics2D g = image.createGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public int getWidth()
        {
            return image.getWidth();
        }

        public int getHeight()
        {
            return image.getHeight();
        }
    }
}
