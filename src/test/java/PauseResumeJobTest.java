/*
 * Opens the second main menu row's text screen, then drives the lifecycle through the emulator's
 * MIDlet access. pauseApp must end the screen's frame-loop thread and freeze its lastFrame stamp;
 * startApp must move the stamp again with the same screen current and the same state. Back then
 * reaching the main menu shows input works after resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 15: the host's pauseApp stops the frame loop; startApp resumes the same screen. */
public class PauseResumeJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private static long lastFrame(GameScreen screen) throws Exception {
    // lastFrame is read by reflection as a boxed Long.
    return ((Long) Emulator.get(screen, "lastFrame")).longValue();
  }

  @Test
  public void pauseStopsTheFrameLoopAndStartResumesTheSameScreen() throws Exception {
    GameScreen screen = Emulator.start();
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    Emulator.waitState(screen, 0x800000C, 5000);
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    Thread loop = (Thread) Emulator.get(screen, "loop");

    access.pauseApp();
    // Waits at most 10 s; a loop still running afterwards fails the next assertion.
    loop.join(10000);
    assertFalse("frame loop still runs", loop.isAlive());
    long paused = lastFrame(screen);
    // The 300 ms gives a still-running loop time to change the stamp.
    Thread.sleep(300);
    assertEquals(paused, lastFrame(screen));

    access.startApp();
    Emulator.waitFor(() -> lastFrame(screen) != paused, 5000);
    assertSame(screen, Emulator.display().getCurrent());
    assertEquals(0x800000C, Emulator.state(screen));
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 10, 5000);
  }
}
