// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the call that
// ResourceUtils.createDirectImage makes, done with plain MIDP images.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // a mutable image of that size, filled with that colour (MIDP images drop the alpha)
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
