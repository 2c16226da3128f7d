/*
 * Plays fights in the emulator and also calls GameThread.checkEnemyHits directly, to pin down
 * damage and kill rewards. The playing tests walk east into the cave room (roomX 5) and let
 * fightInCave steer at monsters until a condition holds. The direct tests use touch to place one
 * monster in enemy slot 0 beside the player and then run one frame's hit check. Each direct case
 * therefore depends on touch writing all the enemy arrays before the call.
 */
package rpg;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 10 and 11: the sword, monsters, getting hurt and the end of the game. */
public class FightTest extends Phone {
  @Test
  public void theSwordKillsAMonster() {
    newGame();
    // Puts the quest one step on, so the soldier's words move it to 2.
    m.quest = 1;
    walkTo(20, 4);
    assertFalse(step(UP));
    waitFor("the soldier's words", () -> m.dialogPages > 0);
    assertEquals(2, m.quest);
    key(FIRE);
    walkTo(39, 26);
    step(RIGHT);
    waitFor("the robbers' cave", () -> m.roomX == 5);
    fightInCave(true, () -> m.exp > 0);
    // A new game starts with 15 gold, and each kill here pays as much gold as experience; for
    // example, one kind-0 kill gives exp 1 and gold 16.
    assertEquals(15 + m.exp, m.gold);
    assertTrue(m.hp > 0);
  }

  @Test
  public void aMonsterHurtsAndTheGameIsLost() {
    newGame();
    // At 2 HP, a single kind-0 hit at defence 1 is enough, since it costs 2 HP in the table below.
    m.hp = 2;
    walkTo(39, 26);
    step(RIGHT);
    waitFor("the robbers' cave", () -> m.roomX == 5);
    fightInCave(false, () -> m.hp < 2);
    waitFor("the end", () -> current() instanceof rpg_2.InfoCanvas);
    // The losing end screen has a different colour from the one the winning end shows in TalkTest.
    assertEquals(0xa02020, infoColour());
    key(SOFT_LEFT);
    waitFor("the main menu", () -> current() instanceof rpg_2.MenuCanvas);
    // Losing clears the running game, so the main menu offers no Continue.
    assertEquals(0, m.gameStarted);
  }

  /** A monster of the given kind offset pixels right of the player, then one frame's hits. */
  void touch(rpg_2.GameThread th, int kind, int offset, int attackTimer) {
    // A negative offset puts the monster left of the player and a positive one puts it right;
    // attackTimer 0 means no swing is under way.
    m.roomEnemies[0][0] = kind * 5 + 1;
    m.enemyActive[0] = 1;
    m.enemyType[0] = kind;
    m.enemyX[0] = m.playerX + offset;
    m.enemyY[0] = m.playerY;
    m.attackTimer = attackTimer;
    th.checkEnemyHits();
  }

  @Test
  public void damageFollowsTheMonsterKindAndTheDefence() {
    rpg_2.GameThread th = new rpg_2.GameThread(m);
    m.roomX = 0;
    m.roomY = 0;
    // monster kind, defence, HP lost
    int[][] hits = {{0, 1, 2}, {1, 2, 1}, {2, 1, 3}, {2, 2, 2}, {4, 1, 4}, {4, 2, 3}, {4, 3, 2}};
    for (int[] h : hits) {
      m.hp = 20;
      m.defense = h[1];
      // The latch is cleared so the first touch counts; the second touch below, with the latch
      // left set, costs nothing.
      m.hitLatch = 0;
      touch(th, h[0], -8, 0);
      assertEquals("kind " + h[0] + ", defence " + h[1], 20 - h[2], m.hp);
      touch(th, h[0], -8, 0);
      assertEquals("still touching", 20 - h[2], m.hp);
    }
    m.hp = 1;
    m.defense = 1;
    m.hitLatch = 0;
    touch(th, 0, -8, 0);
    // HP is not held at zero: a 2-HP hit on 1 HP leaves -2.
    assertEquals(-2, m.hp);
  }

  @Test
  public void aKillPaysOnceByKindAndRaisesMaxHp() {
    // No game is started here; the thread works straight on the fields of m.
    rpg_2.GameThread th = new rpg_2.GameThread(m);
    m.exp = 38;
    m.gold = 0;
    // A swing (attackTimer 12) kills a kind-0 monster 8 pixels to the right for 1 exp and 1 gold.
    touch(th, 0, 8, 12);
    assertEquals(39, m.exp);
    assertEquals(1, m.gold);
    assertEquals(20, m.maxHp);
    // A kind-4 kill pays 2 of each, and going from 39 to 41 exp raises maxHp from 20 to 21.
    touch(th, 4, 24, 12);
    assertEquals(41, m.exp);
    assertEquals(3, m.gold);
    assertEquals(21, m.maxHp);
    // At attackTimer 3, the hit reaches a monster 24 pixels to the left but not one 24 pixels to
    // the right.
    touch(th, 0, -24, 3);
    assertEquals(42, m.exp);
    touch(th, 0, 24, 3);
    assertEquals(42, m.exp);
  }
}
