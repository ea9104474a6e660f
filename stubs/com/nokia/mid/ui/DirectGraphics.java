/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It is the
 * project's own small replacement, written from the game's calls: translucent fills and pixel
 * drawing on MicroEmulator's Graphics, whose AWT Graphics2D does the work.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  private Graphics2D awt() {
    return ((J2SEDisplayGraphics) g).getGraphics();
  }

  public int getAlphaComponent() {
    return awt().getColor().getAlpha();
  }

  /**
   * Sets the colour with its alpha: the fills that follow are drawn translucent.
   */
  public void setARGBColor(int argb) {
    g.setColor(argb & 0xffffff);
    awt().setColor(new Color(argb, true));
  }

  /**
   * The pixel format of the drawing surface: 888 for 24-bit colour, 8888 with alpha, 565, 555
   * or 444 for fewer bits.
   */
  public int getNativePixelFormat() {
    java.awt.image.ColorModel model = awt().getDeviceConfiguration().getColorModel();
    int bits = model.getPixelSize();
    if (bits >= 24) {
      return model.hasAlpha() ? 8888 : 888;
    }
    return bits == 16 ? 565 : bits == 15 ? 555 : 444;
  }

  public void drawPixels(int[] pixels, boolean transparency, int offset, int scan, int x, int y, int width, int height,
      int manipulation, int format) {
    g.drawRGB(pixels, offset, scan, x, y, width, height, transparency);
  }

  /**
   * Widens 16-bit pixels of the given format (444, 555, 1555 or 565) to ARGB and draws them.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scan, int x, int y, int width, int height,
      int manipulation, int format) {
    int rBits = format == 444 ? 4 : 5;
    int gBits = format == 565 ? 6 : rBits;
    int[] rgb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scan + col] & 0xffff;
        int b = (p & (1 << rBits) - 1) << 8 - rBits;
        int gr = (p >> rBits & (1 << gBits) - 1) << 8 - gBits;
        int r = (p >> rBits + gBits & (1 << rBits) - 1) << 8 - rBits;
        int a = transparency && format == 1555 && (p & 0x8000) == 0 ? 0 : 0xff000000;
        rgb[row * width + col] = a | r << 16 | gr << 8 | b;
      }
    }
    g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
  }
}
