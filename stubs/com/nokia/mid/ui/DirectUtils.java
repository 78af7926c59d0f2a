/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. Images with
 * an alpha channel and DirectGraphics, on MicroEmulator's own J2SE graphics.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /**
     * A mutable image filled with argb. MicroEmulator's mutable images are opaque, so the pixels
     * behind this one are swapped for ones with an alpha channel.
     */
    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels.setRGB(x, y, argb);
        try
        {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new DirectGraphics(graphics);
    }
}
