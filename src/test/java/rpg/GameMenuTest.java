/*
 * Drives the in-game menu (gameMode 10), saving, leaving for the main menu, continuing, and
 * loading after a restart. The menu's bottom row is Save, Cont. and Exit at cursor 0 to 2, and UP
 * reaches the potion entry at 10. Loading works across start() because a restart keeps the record
 * stores; only Phone's per-test setup empties them. The dungeon test calls saveGame and loadGame
 * directly, with no game running.
 */
package rpg;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 12, 13, 14 and 17: the game menu, saving and loading, leaving and going on, pausing. */
public class GameMenuTest extends Phone {
  @Test
  public void gameMenuShowsTheFiguresAndUsesPotions() {
    newGame();
    m.hp = 5;
    key(SOFT_RIGHT);
    // The menu opens on Cont. at cursor 1.
    assertEquals(10, m.gameMode);
    assertEquals(1, m.menuCursor);
    shows("Save");
    shows("Cont.");
    shows("Exit");
    shows("Item: ");
    shows("None");
    shows("Use potion: ");
    shows("15");
    // The cursor stops at the row's ends: two RIGHTs from 1 give 2, and three LEFTs give 0.
    key(RIGHT);
    key(RIGHT);
    assertEquals(2, m.menuCursor);
    key(LEFT);
    key(LEFT);
    key(LEFT);
    assertEquals(0, m.menuCursor);
    key(UP);
    assertEquals(10, m.menuCursor);
    // The one potion fills HP from 5 up to maxHp 20.
    key(FIRE);
    assertEquals(20, m.hp);
    assertEquals(0, m.potions);
    m.hp = 5;
    // With no potion left, HP stays at 5.
    key(SOFT_LEFT);
    assertEquals(5, m.hp);
    key(DOWN);
    key(RIGHT);
    // Back on the row, RIGHT reaches Cont. at 1, and choosing it resumes play.
    key(FIRE);
    assertEquals(1, m.gameMode);
  }

  @Test
  public void aSavedGameLoadsAfterARestart() {
    newGame();
    // The player moves from the start tile (3,9) to (4,9), so the load has a position to prove.
    step(RIGHT);
    m.gold = 77;
    m.hp = 13;
    m.quest = 3;
    // Opens the game menu and chooses Save at cursor 0.
    key(SOFT_LEFT);
    key(LEFT);
    key(FIRE);
    shows("Game saved");
    shows("successfully!");
    // Any key clears the save message.
    key(DOWN);
    assertEquals(0, m.saveMessage);
    key(RIGHT);
    key(RIGHT);
    key(FIRE);
    waitFor("the main menu", () -> current() instanceof rpg_2.MenuCanvas);
    shows("Continue");
    shows("Load Game");
    key(UP);
    // With a game running, Continue heads the main menu at selection 0.
    key(UP);
    key(UP);
    assertEquals(0, m.menuSelection);

    // This restarts the MIDlet but leaves the saved record in place.
    start();
    mainMenu();
    shows("Load Game");
    assertFalse(screen().contains("Continue"));
    // After a restart only Load Game is offered, at selection 1, and UP cannot go above it.
    assertEquals(1, m.menuSelection);
    key(UP);
    assertEquals(1, m.menuSelection);
    key(SOFT_LEFT);
    waitFor("the game", () -> current() instanceof rpg_2.GameCanvas && m.gameMode == 1);
    assertEquals("4,9", tileX() + "," + tileY());
    assertEquals(77, m.gold);
    assertEquals(13, m.hp);
    assertEquals(3, m.quest);
    assertEquals(1, m.potions);
    assertEquals(1, m.defense);
    assertEquals(1, m.item);
    // The quest-2 change at (10,28) is gone after the load, just as after quest 3's event in play.
    assertEquals(0, m.objectMap[10][28]);
  }

  @Test
  public void exitThenContinueTheSameGame() {
    newGame();
    step(RIGHT);
    m.gold = 33;
    // quest 6 holds the gold that event 5 gave, quest 27 follows the move to the castle: a replay repeats neither
    for (int quest : new int[] {6, 27}) {
      m.quest = quest;
      key(SOFT_LEFT);
      key(RIGHT);
      key(FIRE);
      waitFor("the main menu", () -> current() instanceof rpg_2.MenuCanvas);
      shows("Continue");
      // Nothing was saved, since the stores are emptied before each test.
      assertFalse(screen().contains("Load Game"));
      key(UP);
      key(UP);
      // Without Load Game, Continue at 1 is the top entry.
      assertEquals(1, m.menuSelection);
      key(SOFT_LEFT);
      waitFor("the game", () -> current() instanceof rpg_2.GameCanvas && m.gameMode == 1);
      assertEquals("4,9", tileX() + "," + tileY());
      assertEquals(33, m.gold);
      assertEquals(0, m.messageScreen);
    }
  }

  @Test
  public void pauseOpensTheGameMenu() {
    newGame();
    // When the platform pauses the MIDlet, the game menu opens.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(10, m.gameMode);
    shows("Cont.");
  }

  @Test
  public void aSaveInsideADungeonKeepsItsEntrance() {
    // position saved, position loaded, in pixels
    int[][] saves = {{480, 540, 448, 882}, {720, 540, 960, 990}, {720, 180, 960, 234}, {160, 180, 160, 180}};
    for (int[] s : saves) {
      m.playerX = s[0];
      m.playerY = s[1];
      m.saveGame();
      m.loadGame();
      assertEquals(s[2] + "," + s[3], m.playerX + "," + m.playerY);
    }
  }
}
