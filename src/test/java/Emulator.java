import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MCMIDlet in MicroEmulator's headless host at 240x320 and plays it with the
 * keys of the host's default device, as a player would.
 */
public final class Emulator {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private Emulator() {
  }

  /** Starts the MIDlet and answers its screen once it shows the main menu. */
  public static GameScreen start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "MCMIDlet"});
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        Object current = display().getCurrent();
        return current instanceof GameScreen && state((GameScreen) current) == 10;
      }
    }, 10000);
    return (GameScreen) display().getCurrent();
  }

  public static void stop() throws Exception {
    if (MIDletBridge.getMIDletAccess() != null) {
      MIDletBridge.getMIDletAccess().destroyApp(true);
    }
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, giving the frame loop time to see each. */
  public static void press(int keyCode) throws InterruptedException {
    display().keyPressed(keyCode);
    Thread.sleep(100);
    display().keyReleased(keyCode);
    Thread.sleep(150);
  }

  public static void press(int keyCode, int times) throws InterruptedException {
    for (int i = 0; i < times; i++) {
      press(keyCode);
    }
  }

  public static int state(GameScreen screen) throws Exception {
    return ((Integer) get(screen, "gameState")).intValue();
  }

  /** Waits until the screen reaches the state, failing after the timeout. */
  public static void waitState(final GameScreen screen, final int state, long millis) throws Exception {
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        return state(screen) == state;
      }
    }, millis);
  }

  public static Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  public static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  private static Field field(Class type, String name) throws NoSuchFieldException {
    for (Class c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitFor(Condition condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(20);
    }
  }
}
