import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas: runs the frame loop (update, then paint), keeps the key state, and
 * gives the game the record store, the MIDlet's services and the painters.
 */
public abstract class BaseGameCanvas extends BaseCanvas implements Runnable {

  public static byte[] readBuffer;
  public static int readOffset;
  public static byte[] writeBuffer;
  public static int writeOffset;

  private final MIDlet midlet;
  private final TilePainter painter = new GradientPainter();
  private Thread loop;
  private long lastFrame;
  private long frameTime;
  /** Key id bits: pressed since the last poll, pressed in this frame, held down. */
  private int keysPending, keysPressed, keysDown;

  public BaseGameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  public abstract void update();

  public void run() {
    while (loop == Thread.currentThread()) {
      long now = System.currentTimeMillis();
      frameTime = now - lastFrame;
      lastFrame = now;
      update();
      if (loop != Thread.currentThread()) {
        break; // the update ended the program or paused the screen
      }
      repaint();
      serviceRepaints();
      long rest = 40 - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(rest > 1 ? rest : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  public synchronized void showNotify() {
    if (loop == null) {
      lastFrame = System.currentTimeMillis();
      loop = new Thread(this);
      loop.start();
    }
  }

  public synchronized void hideNotify() {
    loop = null;
  }

  public void shutdown(int mode) {
    hideNotify();
    if (mode == 3) {
      midlet.notifyDestroyed();
    }
  }

  /**
   * Screen 3 is the end of the program.
   */
  public void setScreen(int screen) {
    if (screen == 3) {
      shutdown(screen);
    }
  }

  public long getFrameTime() {
    return frameTime;
  }

  public int getScreenWidth() {
    return getWidth();
  }

  public int getScreenHeight() {
    return getHeight();
  }

  /**
   * Key ids: the MIDP game actions (1 up, 2 left, 5 right, 6 down, 8 fire), 16 to 25 the digit
   * keys, 27 the left and 29 the right soft key.
   */
  private int keyId(int keyCode) {
    if (keyCode >= '0' && keyCode <= '9') {
      return keyCode - 32;
    }
    if (keyCode == -6) {
      return 27;
    }
    if (keyCode == -7) {
      return 29;
    }
    try {
      return getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  protected synchronized void keyPressed(int keyCode) {
    int bit = 1 << keyId(keyCode);
    keysPending |= bit;
    keysDown |= bit;
  }

  protected synchronized void keyReleased(int keyCode) {
    keysDown &= ~(1 << keyId(keyCode));
  }

  public synchronized void pollInput() {
    keysPressed = keysPending;
    keysPending = 0;
  }

  public boolean isKeyPressed(byte key) {
    return (keysPressed & 1 << key) != 0;
  }

  public boolean isKeyDown(byte key) {
    return (keysDown & 1 << key) != 0;
  }

  public synchronized void clearKeyState(int key) {
    keysPressed &= ~(1 << key);
    keysPending &= ~(1 << key);
    keysDown &= ~(1 << key);
  }

  public boolean platformRequest(String url) {
    try {
      return midlet.platformRequest(url);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The stored bytes of record store id, or null when nothing is stored.
   */
  public byte[] loadRecord(int id) {
    try {
      RecordStore store = RecordStore.openRecordStore(String.valueOf(id), true);
      byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  public void saveRecord(int id, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore(String.valueOf(id), true);
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Reads a big-endian int at readOffset and moves past it.
   */
  public static int decodeInt() {
    int value = 0;
    for (int i = 0; i < 4; i++) {
      value = value << 8 | readBuffer[readOffset++] & 0xff;
    }
    return value;
  }

  /**
   * Writes a big-endian int at writeOffset and moves past it.
   */
  public static void encodeInt(int value) {
    for (int shift = 24; shift >= 0; shift -= 8) {
      writeBuffer[writeOffset++] = (byte) (value >> shift);
    }
  }

  /**
   * Fills the area with the current colour at the given alpha.
   */
  public void paintArea(Graphics g, int x, int y, int width, int height, int alpha) {
    painter.fillTranslucent(g, x, y, width, height, alpha);
  }

  public void fillVerticalGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor) {
    painter.fillGradient(g, x, y, width, height, fromColor, toColor, false);
  }

  public void fillHorizontalGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor) {
    painter.fillGradient(g, x, y, width, height, fromColor, toColor, true);
  }

  public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }
}
