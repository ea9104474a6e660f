import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Job 11: the in-game menu (menu 3) and the main menu while a game runs (menu 4). */
public class GameMenuJobTest {
  private GameScreen screen;

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void gameMenusOpenTheirRowsAndResume() throws Exception {
    screen = Emulator.newGame(0);
    Emulator.openGameMenu(screen);
    assertEquals(3, Emulator.intField(screen, "menuId"));
    assertEquals(5, ((ItemTable[]) Emulator.get(screen, "menuPages"))[3].names.length);
    backTo(267);

    // row 4: the main menu, where play now opens menu 4; its continue resumes the game
    Emulator.openGameMenu(screen);
    select(4, 10);
    assertEquals(0, Emulator.intField(screen, "menuId"));
    select(0, 11);
    assertEquals(4, Emulator.intField(screen, "menuId"));
    select(0, 267);

    // row 2: the help legend; row 3: the help text
    Emulator.openGameMenu(screen);
    select(2, 14);
    backTo(10);
    select(0, 11);
    select(0, 267);
    Emulator.openGameMenu(screen);
    select(3, 12);
    backTo(10);

    // menu 4: its help row, then abandon, which drops the game and offers the levels again
    select(0, 11);
    select(2, 12);
    backTo(10);
    select(0, 11);
    select(1, 11);
    Emulator.waitFor(() -> Emulator.intField(screen, "menuId") == 1, 5000);
    assertNull(Emulator.board(screen));
    // the score list (job 14) now draws without the dropped game's board
    Emulator.set(screen, "gameState", Integer.valueOf(13));
    Emulator.waitState(screen, 0x1000000D, 5000);
    screen.paint(Image.createImage(240, 320).getGraphics());
  }

  private void select(int row, int state) throws Exception {
    Emulator.press(Emulator.DOWN, row);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> (Emulator.state(screen) & 0xFFFF) == state, 5000);
  }

  private void backTo(int state) throws Exception {
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(() -> (Emulator.state(screen) & 0xFFFF) == state, 5000);
  }
}
