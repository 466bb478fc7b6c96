// Stand-in for the Nokia UI API interface of the same name, written from this game's callers
// only: the two drawing calls the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Fills the polygon with an ARGB colour; alpha below 0xFF lets what is under it show. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    /** Draws the image turned counter-clockwise by rotation degrees (a multiple of 90). */
    void drawImage(Image img, int x, int y, int anchor, int rotation);
}
