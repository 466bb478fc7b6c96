// Stand-in for the Nokia UI API class of the same name, written from this game's callers only.
// It draws with plain MIDP 2.0 calls: a polygon is filled into an ARGB image that is drawn over
// the target, so that alpha below 0xFF blends, and a turned image is built from its pixels.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    left = Math.min(left, xs[xOff + i]);
                    right = Math.max(right, xs[xOff + i]);
                    top = Math.min(top, ys[yOff + i]);
                    bottom = Math.max(bottom, ys[yOff + i]);
                }
                left = Math.max(left, g.getClipX());
                top = Math.max(top, g.getClipY());
                right = Math.min(right, g.getClipX() + g.getClipWidth());
                bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
                int w = right - left, h = bottom - top;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] pixels = new int[w * h];
                for (int row = 0; row < h; row++) {
                    double py = top + row + 0.5;
                    for (int col = 0; col < w; col++) {
                        double px = left + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = n - 1; i < n; j = i++) {
                            double xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
                            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            pixels[row * w + col] = argb;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
            }

            public void drawImage(Image img, int x, int y, int anchor, int rotation) {
                int w = img.getWidth(), h = img.getHeight();
                int[] src = new int[w * h];
                img.getRGB(src, 0, w, 0, 0, w, h);
                int turns = ((rotation / 90) % 4 + 4) % 4;
                for (int t = 0; t < turns; t++) {
                    int[] dst = new int[w * h];
                    // one counter-clockwise quarter turn: (cx, cy) goes to (cy, w - 1 - cx)
                    for (int cy = 0; cy < h; cy++) {
                        for (int cx = 0; cx < w; cx++) {
                            dst[(w - 1 - cx) * h + cy] = src[cy * w + cx];
                        }
                    }
                    src = dst;
                    int swap = w;
                    w = h;
                    h = swap;
                }
                g.drawImage(Image.createRGBImage(src, w, h, true), x, y, anchor);
            }
        };
    }

    /** A mutable image filled with the colour; MIDP mutable images are opaque, so alpha is dropped. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
