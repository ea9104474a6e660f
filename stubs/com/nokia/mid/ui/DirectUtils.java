/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It is the
 * project's own small replacement, written from the game's calls, for running in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
