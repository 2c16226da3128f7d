/*
 * Checks the start: the title screen, the main menu on empty stores, the arrow's limits, scrolling
 * Help, Quit, and a new game's figures. Each test begins on a freshly restarted MIDlet with
 * emptied stores.
 */
package rpg;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 5: the title screen, the main menu, Help, Quit and New Game. */
public class StartTest extends Phone {
  @Test
  public void titleThenMainMenu() {
    assertEquals(0, m.menuPage);
    // The title screen draws no text.
    assertTrue(screen().isEmpty());
    mainMenu();
    shows("New Game");
    shows("Help");
    shows("Select");
    shows("Quit");
    assertFalse(screen().contains("Load Game"));
    assertFalse(screen().contains("Continue"));
  }

  @Test
  public void arrowStopsAtFirstAndLastEntry() {
    mainMenu();
    // With no game saved or running, the selection starts on New Game at 2 and stays between 2 and
    // 3.
    assertEquals(2, m.menuSelection);
    key(UP);
    assertEquals(2, m.menuSelection);
    key(DOWN);
    assertEquals(3, m.menuSelection);
    key(DOWN);
    assertEquals(3, m.menuSelection);
  }

  @Test
  public void helpScrollsAndReturns() {
    mainMenu();
    key(DOWN);
    // DOWN reaches Help at 3, and SOFT_LEFT opens it at menuPage 1.
    key(SOFT_LEFT);
    assertEquals(1, m.menuPage);
    shows("Save the kingdom of");
    shows("Gain experience");
    assertFalse(screen().contains("and gold by"));
    key(DOWN);
    shows("and gold by");
    assertFalse(screen().contains("Save the kingdom of"));
    // Forty presses are more than Help needs; scrolling stops at menuPage helpText.length - 6.
    for (int i = 0; i < 40; i++)
      key(DOWN);
    shows("All rights reserved.");
    assertEquals(m.helpText.length - 6, m.menuPage);
    key(UP);
    assertEquals(m.helpText.length - 7, m.menuPage);
    key(SOFT_RIGHT);
    assertEquals(100, m.menuPage);
    shows("New Game");
  }

  @Test
  public void quitDestroysTheMidlet() {
    mainMenu();
    // The key is never released, because Quit destroys the MIDlet.
    press(SOFT_RIGHT);
    waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != m);
  }

  @Test
  public void newGameStartsAtHome() {
    newGame();
    assertEquals(20, m.hp);
    assertEquals(20, m.maxHp);
    assertEquals(15, m.gold);
    assertEquals(1, m.potions);
    // Home is tile (3,9), which is pixel (48,162).
    assertEquals(3, tileX());
    assertEquals(9, tileY());
    shows("20/20");
    shows("Gold:15");
  }
}
