/*
 * Plays talks with the game's people: dialog paging, Yes/No trades and the quest chain. Each talk
 * walks below a person with walkTo, then pushes UP so the step fails and the dialog opens. The
 * trade test follows gold, potions, defence and HP through each answer. The quest test follows
 * quest 0 to 3 and the changes each event makes to roomEnemies and objectMap.
 */
package rpg;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 8, 9 and 15: talking, the Yes/No trades and the quest. */
public class TalkTest extends Phone {
  /** Pushes into the one standing on the side of key, whose words then open. */
  void talk(int key) {
    // The person blocks the move, so the step must report no movement.
    assertFalse(step(key));
    waitFor("the dialog", () -> m.dialogPages > 0);
  }

  /** Moves the arrow to Yes or No with RIGHT, then takes it with FIRE. */
  void answer(boolean yes) {
    shows("  Yes        No");
    // choice 0 is Yes and 1 is No; one RIGHT switches between them.
    if (m.choice != (yes ? 0 : 1))
      key(RIGHT);
    assertEquals(yes ? 0 : 1, m.choice);
    key(FIRE);
  }

  /** Moves on from a message screen, then waits for the player to stand. */
  void dismiss() {
    waitFor("the message", () -> m.messageScreen > 0);
    // DOWN is held until the message closes, then let go.
    press(DOWN);
    waitFor("the message's end", () -> m.messageScreen == 0);
    release(DOWN);
    flush();
    waitFor("the player to stand", () -> still());
  }

  @Test
  public void motherSpeaksThreeLinesAPage() {
    newGame();
    walkTo(5, 2);
    talk(UP);
    assertEquals("5,2", tileX() + "," + tileY());
    // Six lines make two pages of three.
    assertEquals(2, m.dialogPages);
    shows("Mother:");
    shows("Don't play at home");
    shows("that we need money.");
    assertFalse(screen().contains("You should find a job."));
    key(FIRE);
    shows("You should find a job.");
    shows("you'll get an offer...");
    assertFalse(screen().contains("Don't play at home"));
    // A key on the last page closes the dialog.
    key(DOWN);
    assertEquals(0, m.dialogPages);
  }

  @Test
  public void tradesTakeGoldOnlyOnYes() {
    newGame();
    m.hp = 5;
    walkTo(28, 4);
    talk(UP);
    // At (28,4) a potion costs 10: gold goes from 15 to 5 and potions from 1 to 2.
    answer(true);
    dismiss();
    assertEquals(5, m.gold);
    assertEquals(2, m.potions);

    walkTo(13, 5);
    talk(UP);
    answer(true);
    assertEquals(5, m.gold);
    assertEquals(5, m.hp);
    // The heal at (13,5) costs 6, so with 5 gold a Yes changes nothing and shows no message.
    assertEquals(0, m.messageScreen);

    m.gold = 100;
    walkTo(20, 4);
    talk(UP);
    answer(false);
    // No takes nothing, and the same offer can be made again.
    assertEquals(100, m.gold);
    assertEquals(1, m.defense);
    talk(UP);
    answer(true);
    dismiss();
    // Defence costs 30: 100 gold becomes 70 and defence goes from 1 to 2.
    assertEquals(70, m.gold);
    assertEquals(2, m.defense);

    walkTo(13, 5);
    talk(UP);
    answer(true);
    dismiss();
    assertEquals(64, m.gold);
    // With enough gold the heal takes 6 and fills HP up to maxHp 20.
    assertEquals(20, m.hp);
  }

  @Test
  public void questEventsChangeTheWorldAndTheItem() {
    newGame();
    walkTo(13, 40);
    talk(UP);
    assertEquals(1, m.quest);
    key(FIRE);
    key(FIRE);
    walkTo(20, 4);
    talk(UP);
    assertEquals(2, m.quest);
    // The soldier's event marks monsters at roomEnemies[0][4], and on closing it puts object 4 at
    // (10,28).
    assertEquals(1, m.roomEnemies[0][4]);
    key(FIRE);
    assertEquals(4, m.objectMap[10][28]);
    walkTo(13, 40);
    talk(UP);
    assertEquals(3, m.quest);
    // Quest 3 clears (10,28) again.
    assertEquals(0, m.objectMap[10][28]);
    key(FIRE);
    key(FIRE);
    // Opens the game menu, where the item now reads Letter.
    key(SOFT_LEFT);
    shows("Letter");
  }

  @Test
  public void theKingsLastWordsWinTheGame() {
    newGame();
    // Quest 27 jumps to the king's last step; the king stands at (83,2).
    m.quest = 27;
    walkTo(83, 2);
    talk(UP);
    shows("King:");
    assertEquals(28, m.quest);
    key(FIRE);
    key(FIRE);
    // After two pages play goes on, and the third FIRE ends the game.
    assertTrue(current() instanceof rpg_2.GameCanvas);
    key(FIRE);
    waitFor("the end", () -> current() instanceof rpg_2.InfoCanvas);
    assertEquals(0x40a040, infoColour());
    shows("Menu");
    key(SOFT_LEFT);
    waitFor("the main menu", () -> current() instanceof rpg_2.MenuCanvas);
    // Winning also clears the running game.
    assertFalse(screen().contains("Continue"));
  }
}
