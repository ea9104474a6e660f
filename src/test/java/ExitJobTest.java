import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: back in the main menu asks to exit; back returns, select ends the program. */
public class ExitJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void backReturnsAndSelectEndsTheProgram() throws Exception {
    GameScreen screen = Emulator.start();
    MIDlet midlet = MIDletBridge.getMIDletAccess().midlet;
    Thread loop = (Thread) Emulator.get(screen, "loop");
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 3, 5000);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 10, 5000);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 3, 5000);

    Emulator.press(Emulator.FIRE);
    // MIDlet.notifyDestroyed sets the MIDlet's destroyed flag and hands it back to the host.
    Emulator.waitFor(() -> ((Boolean) Emulator.get(midlet, "destroyed")).booleanValue(), 5000);
    loop.join(30000);
    assertFalse("the frame loop did not end: " + Arrays.toString(loop.getStackTrace()), loop.isAlive());
  }
}
